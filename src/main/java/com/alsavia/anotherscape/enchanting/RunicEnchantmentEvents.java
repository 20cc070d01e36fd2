/*
 * Hooks NeoForge events for anvils, enchanting tables, combat damage, ticks, experience, death
 * drops, respawns, projectiles, fishing, block breaking and tooltips, and passes each one to the
 * mod's enchantment, accessory and equipment helpers. Damage runs as a chain: each modifier gets
 * the previous one's result, so the order of calls sets the final number. Two pieces of shared
 * state link handlers. BLAST_MINING stops block breaks that this class triggers from starting
 * another blast. SOUL_BOUND_RETURNS holds items collected in the death-drop handler until the
 * death-clone handler for the same UUID takes them back.
 */
package com.alsavia.anotherscape.enchanting;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.combat.CompetitiveCombatEvents;
import com.alsavia.anotherscape.combat.EquipmentCombatBonuses;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.item.BlowpipeItem;
import com.alsavia.anotherscape.item.DefenderCombatEffects;
import com.alsavia.anotherscape.item.DemonicPactsEquipmentEffects;
import com.alsavia.anotherscape.item.MagicHeartItem;
import com.alsavia.anotherscape.item.MagicWeaponItem;
import com.alsavia.anotherscape.item.MagicWeaponRuneRepairs;
import com.alsavia.anotherscape.item.WeaponRarityTier;
import com.alsavia.anotherscape.player.GroupIronmanDropRules;
import com.alsavia.anotherscape.skill.GatheringToolBenefits;
import com.alsavia.anotherscape.skill.SkillingOutfitBonuses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class RunicEnchantmentEvents {
    /**
     * Set to true only while onBlockBreak destroys its extra blocks. Those breaks fire their own
     * break events, which return early when they see the flag. Being per thread, it only affects
     * the thread that is doing the breaking.
     */
    private static final ThreadLocal<Boolean> BLAST_MINING = ThreadLocal.withInitial(() -> false);
    /**
     * Keyed by the dead player's UUID and filled by onLivingDrops. An entry stays until a death
     * clone for that UUID removes it, so it outlasts a death that is never followed by a clone.
     */
    private static final Map<UUID, List<ItemStack>> SOUL_BOUND_RETURNS = new HashMap<>();

    private RunicEnchantmentEvents() {
    }

    /**
     * Builds the anvil result for two kinds of right-hand item: the soulbound book, and runic
     * enchantment books. Any other item returns without setting an output, so the event keeps
     * whatever result it already had.
     */
    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack target = event.getLeft();
        ItemStack book = event.getRight();
        if (book.is(ModItems.SOULBOUND_ENCHANTED_BOOK.get())) {
            // An item that cannot hold soul bound, or already has it, gets no output, so the book
            // cannot be applied twice.
            if (!AccessoryEffects.supportsSoulBound(target)
                    || AccessoryEffects.hasSoulBound(target, event.getPlayer().registryAccess())) {
                return;
            }

            // The enchantment is looked up in the registry at runtime; if it is absent, the anvil
            // offers nothing.
            final Optional<Holder.Reference<Enchantment>> soulbound = event.getPlayer().registryAccess()
                    .registryOrThrow(Registries.ENCHANTMENT)
                    .getHolder(AccessoryEffects.SOUL_BOUND);
            if (soulbound.isEmpty()) {
                return;
            }

            // The output is a copy, so the left-slot stack stays unchanged while the player only
            // previews the result.
            final ItemStack output = target.copy();
            output.enchant(soulbound.get(), 1);
            final String name = event.getName();
            // A null name keeps the copied custom name. A blank name clears it, and any other text
            // becomes the new literal name.
            if (name != null) {
                if (name.isBlank()) {
                    output.remove(DataComponents.CUSTOM_NAME);
                } else {
                    output.set(DataComponents.CUSTOM_NAME, Component.literal(name));
                }
            }
            event.setOutput(output);
            // The cost is at least 8 levels; Math.max keeps a higher cost that was already on the
            // event.
            event.setCost(Math.max(event.getCost(), 8L));
            // Only one book is consumed from the right slot.
            event.setMaterialCost(1);
            return;
        }

        if (!(book.getItem() instanceof RunicEnchantmentBookItem runicBook)) {
            return;
        }

        final RunicEnchantmentType enchantment = runicBook.enchantment();
        final int bookLevel = runicBook.enchantmentLevel();
        // Every rule on which items and book levels can combine lives in canApplyBook; a refusal
        // leaves the anvil with no output.
        if (!RunicEnchantingLogic.canApplyBook(target, enchantment, bookLevel)) {
            return;
        }

        final ItemStack output = target.copy();
        RunicEnchantingLogic.setLevel(output, enchantment, bookLevel);
        final String name = event.getName();
        if (name != null) {
            if (name.isBlank()) {
                output.remove(DataComponents.CUSTOM_NAME);
            } else {
                output.set(DataComponents.CUSTOM_NAME, Component.literal(name));
            }
        }
        event.setOutput(output);
        // The cost grows with the book level: a level 3 book costs at least 4 levels, unless the
        // event already held a higher cost.
        event.setCost(Math.max(event.getCost(), 1L + bookLevel));
        event.setMaterialCost(1);
    }

    /**
     * After an enchanting-table enchant on Guthix Balance armor, gives a Guthix Balance level
     * worked out from the vanilla enchantments the table rolled. Armor that already has a level
     * keeps it, so enchanting it again cannot overwrite it.
     */
    @SubscribeEvent
    public static void onPlayerEnchantItem(PlayerEnchantItemEvent event) {
        final ItemStack enchanted = event.getEnchantedItem();
        if (!RunicEnchantingLogic.isGuthixBalanceArmor(enchanted)) {
            return;
        }
        if (RunicEnchantingLogic.level(enchanted, RunicEnchantmentType.GUTHIX_BALANCE) > 0) {
            return;
        }

        final List<EnchantmentInstance> enchantments = event.getEnchantments();
        final int level = RunicEnchantingLogic.guthixBalanceLevelFromVanillaEnchantments(enchantments);
        RunicEnchantingLogic.setLevel(enchanted, RunicEnchantmentType.GUTHIX_BALANCE, level);
    }

    /**
     * Outgoing-damage chain. Weapon enchantments adjust the amount first, then equipment, Guthix
     * Balance, magic heart, accessory and demonic pact modifiers follow in that fixed order, each
     * one building on the amount before it.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        final DamageSource source = event.getSource();
        final ItemStack weapon = weaponFrom(source);
        float damage = event.getNewDamage();

        if (!weapon.isEmpty()) {
            // Deadeye only applies when an arrow struck directly, so a melee swing with the same
            // bow skips it.
            if (RunicEnchantmentType.DEADEYE.supports(weapon) && source.getDirectEntity() instanceof AbstractArrow) {
                damage = RunicEnchantingLogic.modifyRangedDamage(weapon, damage);
            } else if (RunicEnchantmentType.BLADE_ECHO.supports(weapon)
                    || RunicEnchantmentType.BERSERKERS_EDGE.supports(weapon)) {
                // Melee modifiers need a living attacker; without one the damage passes through
                // unchanged.
                final LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
                damage = attacker == null ? damage : RunicEnchantingLogic.modifyMeleeDamage(weapon, attacker, damage);
            }
        }

        // Damage with no living cause, such as environmental damage, skips the rest of the chain.
        if (source.getEntity() instanceof LivingEntity attacker) {
            // The combat style is worked out once and shared by the style-dependent modifiers
            // below.
            final RunicEnchantingLogic.CombatStyle style = RunicEnchantingLogic.combatStyle(source, weapon);
            damage = EquipmentCombatBonuses.modifyDirectDamage(source, attacker, event.getEntity(), weapon, damage);
            damage = RunicEnchantingLogic.modifyGuthixBalanceOutgoingDamage(attacker, style, damage);
            if (style == RunicEnchantingLogic.CombatStyle.MAGIC && attacker instanceof Player player) {
                damage = MagicHeartItem.modifyMagicDamage(player, damage);
            }
            damage = AccessoryEffects.modifyOutgoingDamage(attacker, event.getEntity(), style, damage);
            damage = DemonicPactsEquipmentEffects.modifyOutgoingDamage(attacker, event.getEntity(), weapon, style, damage);
        }

        event.setNewDamage(damage);
    }

    /**
     * On-hit effects run only after damage above zero from a living attacker. Weapon effects and
     * hit sounds need a weapon, but accessory and demonic pact effects still run unarmed,
     * receiving an empty weapon stack.
     */
    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }

        final ItemStack weapon = weaponFrom(event.getSource());
        if (!weapon.isEmpty()) {
            RunicEnchantingLogic.applyWeaponHitEffects(weapon, attacker, event.getEntity(), event.getNewDamage());
            OsrsCombatSounds.playWeaponHit(event.getSource(), attacker, event.getEntity(), weapon);
        }
        AccessoryEffects.applyPostHitEffects(attacker, event.getEntity(), event.getNewDamage());
        DemonicPactsEquipmentEffects.applyPostHitEffects(event.getSource(), attacker, event.getEntity(), weapon, event.getNewDamage());
    }

    /**
     * Incoming-damage chain. Players pass through warding, the unattributed-damage bonus,
     * accessories, demonic pacts and the End void rescue. Other entities only get the unattributed
     * and accessory steps. Guthix Balance is applied last to every entity.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        float amount = event.getAmount();
        if (event.getEntity() instanceof Player player) {
            amount = RunicEnchantingLogic.wardedDamage(player, amount);
            if (!(event.getSource().getEntity() instanceof LivingEntity)) {
                // Only damage with no living cause gets this modifier, so hits by mobs and players
                // are left to the other modifiers.
                amount = EquipmentCombatBonuses.modifyUnattributedIncomingDamage(player, event.getSource(), amount);
            }
            amount = AccessoryEffects.modifyIncomingDamage(player, event.getSource(), amount);
            amount = DemonicPactsEquipmentEffects.modifyIncomingDamage(player, amount);
            // The condition is checked before the totem, so a totem is used only when the void
            // damage would be lethal. A rescue then cancels that damage entirely.
            if (shouldRescueFromEndVoid(player, event.getSource(), amount) && consumeTotemOfTheVoid(player)) {
                amount = 0.0F;
                rescuePlayerFromEndVoid(player);
            }
        } else {
            if (!(event.getSource().getEntity() instanceof LivingEntity)) {
                amount = EquipmentCombatBonuses.modifyUnattributedIncomingDamage(event.getEntity(), event.getSource(), amount);
            }
            amount = AccessoryEffects.modifyIncomingDamage(event.getEntity(), event.getSource(), amount);
        }
        event.setAmount(RunicEnchantingLogic.modifyGuthixBalanceIncomingDamage(
                event.getEntity(),
                event.getSource(),
                amount));
    }

    /**
     * The defender effect ticks on both client and server, while armor and accessory effects tick
     * only on the server.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        final Player player = event.getEntity();
        DefenderCombatEffects.tick(player);
        if (!player.level().isClientSide()) {
            RunicEnchantingLogic.tickArmorEffects(player);
            AccessoryEffects.tickAccessories(player);
        }
    }

    /**
     * The experience gain is changed by runic enchantments first and then by accessories, which
     * receive the already changed amount.
     */
    @SubscribeEvent
    public static void onXpChange(PlayerXpEvent.XpChange event) {
        final int amount = RunicEnchantingLogic.modifyExperience(event.getEntity(), event.getAmount());
        event.setAmount(AccessoryEffects.modifyExperience(event.getEntity(), amount));
    }

    /**
     * For server players only, soul-bound items found among the death drops are stored for the
     * respawn. Items are appended to any list already held for that UUID, so they pile up if a
     * player dies again before a clone.
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        final List<ItemStack> kept = AccessoryEffects.collectSoulBoundDrops(event.getDrops(), player.level().registryAccess());
        if (!kept.isEmpty()) {
            SOUL_BOUND_RETURNS.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>()).addAll(kept);
        }
    }

    /**
     * Only clones caused by death restore items. The stored list is removed under the old player's
     * UUID, and remove gives null when nothing was stored.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getEntity() instanceof Player player)) {
            return;
        }

        final List<ItemStack> restored = SOUL_BOUND_RETURNS.remove(event.getOriginal().getUUID());
        AccessoryEffects.restoreSoulBound(player, restored);
    }

    /**
     * Blowpipe projectile logic runs only on the server.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!event.getEntity().level().isClientSide()) {
            BlowpipeItem.tickBlowpipeProjectile(event.getEntity());
        }
    }

    /**
     * Only entity hits on an AbstractArrow are cancelled; block hits and hits on other entities go
     * ahead.
     */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (BlowpipeItem.isBlowpipeProjectile(event.getProjectile())
                && event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.getEntity() instanceof AbstractArrow) {
            // Blowpipe projectiles ignore collisions with other arrows.
            event.setCanceled(true);
        }
    }

    /**
     * Lucky Catch drops an extra item on the server when the main-hand rod carries the enchantment
     * at level 1 or above.
     */
    @SubscribeEvent
    public static void onItemFished(ItemFishedEvent event) {
        final Player player = event.getEntity();
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The rod is read from the main hand only, so a rod held in the off hand never triggers
        // the bonus.
        final ItemStack rod = player.getMainHandItem();
        if (!RunicEnchantmentType.LUCKY_CATCH.supports(rod)
                || RunicEnchantingLogic.level(rod, RunicEnchantmentType.LUCKY_CATCH) <= 0) {
            return;
        }

        RunicEnchantingLogic.luckyCatchBonus(serverLevel, player, rod).ifPresent(bonus -> {
            final ItemEntity itemEntity = new ItemEntity(
                    serverLevel,
                    event.getHookEntity().getX(),
                    event.getHookEntity().getY(),
                    event.getHookEntity().getZ(),
                    bonus);
            // The bonus item is marked as owned by the fisher, following the drop ownership rules.
            GroupIronmanDropRules.markOwnedDrop(itemEntity, player);
            // The item is flung toward the player at 10% of the hook-to-player vector, plus 0.18
            // upward; a player 10 blocks away along x gives an x speed of 1.0.
            final Vec3 pull = player.position().subtract(event.getHookEntity().position()).scale(0.1D);
            itemEntity.setDeltaMovement(pull.x, pull.y + 0.18D, pull.z);
            serverLevel.addFreshEntity(itemEntity);
            // damageRodBy replaces the wear the rod will take rather than adding to it, so a bonus
            // catch costs one durability less, never below zero: a catch costing 2 costs 1.
            event.damageRodBy(Math.max(0, event.getRodDamage() - 1));
        });
    }

    /**
     * Blast Mine breaks extra blocks around the mined block. The method returns early during its
     * own extra breaks and during gathering-tool extra harvests, so neither of them sets off
     * another blast.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (BLAST_MINING.get() || GatheringToolBenefits.isExtraHarvest()) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        final ItemStack tool = player.getMainHandItem();
        final int blastMineLevel = RunicEnchantingLogic.blastMineLevel(tool);
        if (blastMineLevel <= 0 || !RunicEnchantmentType.BLAST_MINE.supports(tool)) {
            return;
        }

        final List<BlockPos> targets = blastMineTargets(event.getPos(), player, blastMineLevel);
        // The flag is set before any extra break, and finally clears it even if destroyBlock
        // throws, so later normal breaks are not ignored.
        BLAST_MINING.set(true);
        try {
            for (BlockPos target : targets) {
                final BlockState state = level.getBlockState(target);
                // Air and unbreakable blocks are skipped; an unbreakable block has a negative
                // destroy speed.
                if (state.isAir() || state.getDestroySpeed(level, target) < 0.0F) {
                    continue;
                }
                // Blocks that need a proper tool are skipped when the held tool is not correct for
                // them, so they are not broken without their drops.
                if (state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)) {
                    continue;
                }
                // destroyBlock runs the full player break, including durability loss and a break
                // event that returns early on the flag.
                player.gameMode.destroyBlock(target);
                // When the tool breaks partway, the stack becomes empty and the remaining targets
                // are left alone.
                if (tool.isEmpty()) {
                    break;
                }
            }
        } finally {
            BLAST_MINING.set(false);
        }
    }

    /**
     * Builds the tooltip in order: tier name and tier line, then durability and rune lines, then
     * all bonus lines placed just after the item's enchantment lines.
     */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        final List<Component> tooltip = event.getToolTip();
        int enchantmentStart = applyWeaponTierTooltip(event, tooltip);
        enchantmentStart = applyDurabilityAndRepairTooltip(event, tooltip, enchantmentStart);

        final List<Component> armorLines = EquipmentCombatBonuses.tooltipLines(event.getItemStack());
        final List<Component> hitRollLines = CompetitiveCombatEvents.tooltipLines(event.getItemStack());
        final List<Component> skillingLines = SkillingOutfitBonuses.tooltipLines(event.getItemStack());
        final List<Component> runicLines = RunicEnchantingLogic.tooltipLines(event.getItemStack());
        final List<Component> demonicPactsLines = DemonicPactsEquipmentEffects.tooltipLines(event.getItemStack());
        // With no bonus lines, the tier and durability changes above still stay in place.
        if (armorLines.isEmpty() && hitRollLines.isEmpty() && skillingLines.isEmpty()
                && runicLines.isEmpty() && demonicPactsLines.isEmpty()) {
            return;
        }

        final List<Component> bonusLines = new ArrayList<>(armorLines);
        bonusLines.addAll(hitRollLines);
        bonusLines.addAll(skillingLines);
        bonusLines.addAll(runicLines);
        bonusLines.addAll(demonicPactsLines);
        tooltip.addAll(enchantmentInsertIndex(event, tooltip, enchantmentStart), bonusLines);
    }

    /**
     * Inserts lines starting at insertAt and returns the index just after the last one inserted,
     * so the next caller keeps the order. Durability color: above 25% left is green, up to 25% is
     * yellow, up to 10% is red; 20/100 gives 0.2, which is yellow.
     */
    private static int applyDurabilityAndRepairTooltip(ItemTooltipEvent event, List<Component> tooltip, int insertAt) {
        final ItemStack stack = event.getItemStack();
        // The start index is kept within the list size, so add never goes out of bounds.
        int index = Math.min(insertAt, tooltip.size());
        if (stack.isDamageableItem() && WeaponRarityTier.isWeaponOrArmorItem(stack)) {
            final int maximum = stack.getMaxDamage();
            final int remaining = Math.max(0, maximum - stack.getDamageValue());
            // A maximum of zero or less gives a ratio of 0 instead of dividing by zero.
            final double ratio = maximum <= 0 ? 0.0D : (double) remaining / (double) maximum;
            final ChatFormatting color = ratio <= 0.10D
                    ? ChatFormatting.RED
                    : ratio <= 0.25D
                    ? ChatFormatting.YELLOW
                    : ChatFormatting.GREEN;
            tooltip.add(index++, Component.literal("Durability: " + remaining + "/" + maximum).withStyle(color));
        }
        if (stack.getItem() instanceof MagicWeaponItem) {
            tooltip.add(index++, Component.literal("Cast runes: " + MagicWeaponRuneRepairs.tooltip(stack))
                    .withStyle(ChatFormatting.AQUA));
            tooltip.add(index++, Component.literal("Crafting table: same runes repair 5%")
                    .withStyle(ChatFormatting.GRAY));
        }
        return index;
    }

    /**
     * Recolors the name line and adds the tier line beneath it, returning 2 as the next insert
     * point. With no tier it returns 1, just below the name, or 0 when the tooltip is empty.
     */
    private static int applyWeaponTierTooltip(ItemTooltipEvent event, List<Component> tooltip) {
        final WeaponRarityTier tier = WeaponRarityTier.forStack(event.getItemStack());
        if (tier == null || tooltip.isEmpty()) {
            return Math.min(1, tooltip.size());
        }

        tooltip.set(0, tier.colorName(tooltip.get(0)));
        tooltip.add(1, tier.tierLine());
        return 2;
    }

    /**
     * Renders the stored and applied enchantment lines into a scratch list, using the event's
     * context and flags, then finds each one in the tooltip. Each search starts from the last
     * match onward, so insertAt ends just below the last enchantment line found. Lines not found
     * are skipped, and with none found the clamped start index is returned.
     */
    private static int enchantmentInsertIndex(ItemTooltipEvent event, List<Component> tooltip, int startIndex) {
        final ItemStack stack = event.getItemStack();
        final List<Component> vanillaLines = new ArrayList<>();

        final ItemEnchantments stored = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        stored.addToTooltip(event.getContext(), vanillaLines::add, event.getFlags());

        final ItemEnchantments immediateEnchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        immediateEnchantments.addToTooltip(event.getContext(), vanillaLines::add, event.getFlags());

        int insertAt = Math.min(startIndex, tooltip.size());
        for (Component vanillaLine : vanillaLines) {
            final int found = indexOfTooltipLine(tooltip, vanillaLine, insertAt);
            if (found >= 0) {
                insertAt = found + 1;
            }
        }

        return insertAt;
    }

    /**
     * Lines are compared as plain strings, so styling does not affect matching. A negative start
     * is treated as 0, and -1 means the line was not found.
     */
    private static int indexOfTooltipLine(List<Component> tooltip, Component target, int startIndex) {
        final String targetText = target.getString();
        for (int i = Math.max(0, startIndex); i < tooltip.size(); i++) {
            if (tooltip.get(i).getString().equals(targetText)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the first non-empty stack: the damage source's weapon, then the weapon of a direct
     * arrow, then the source weapon of a direct magic projectile. It never returns null, so
     * callers test isEmpty.
     */
    private static ItemStack weaponFrom(DamageSource source) {
        ItemStack weapon = source.getWeaponItem();
        final Entity direct = source.getDirectEntity();
        if ((weapon == null || weapon.isEmpty()) && direct instanceof AbstractArrow arrow) {
            weapon = arrow.getWeaponItem();
        }
        if ((weapon == null || weapon.isEmpty()) && direct instanceof MagicProjectile projectile) {
            weapon = projectile.getSourceWeapon();
        }
        return weapon == null ? ItemStack.EMPTY : weapon;
    }

    /**
     * True only for server-side fall-out-of-world damage in the End that is positive and at least
     * the player's current health; damage below their health is left as it is.
     */
    private static boolean shouldRescueFromEndVoid(Player player, DamageSource source, float amount) {
        return player.level() instanceof ServerLevel
                && player.level().dimension() == Level.END
                && source.is(DamageTypes.FELL_OUT_OF_WORLD)
                && amount >= player.getHealth()
                && amount > 0.0F;
    }

    /**
     * Searches main inventory slots first and then the off hand, consuming only the first Totem of
     * the Void found. Armor slots are not searched.
     */
    private static boolean consumeTotemOfTheVoid(Player player) {
        for (ItemStack stack : player.getInventory().items) {
            if (consumeTotem(stack)) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (consumeTotem(stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean consumeTotem(ItemStack stack) {
        if (stack.getItem() != ModItems.TOTEM_OF_THE_VOID.get()) {
            return false;
        }
        stack.shrink(1);
        return true;
    }

    /**
     * Moves the player to the End's shared spawn, centered on the block, one block above a height
     * of at least 64. A spawn at y 50 gives y 65. Clearing velocity and fall distance stops the
     * void fall from carrying over into the landing.
     */
    private static void rescuePlayerFromEndVoid(Player player) {
        if (!(player.level() instanceof ServerLevel endLevel)) {
            return;
        }

        final BlockPos spawn = endLevel.getSharedSpawnPos();
        player.teleportTo(
                spawn.getX() + 0.5D,
                Math.max(64, spawn.getY()) + 1.0D,
                spawn.getZ() + 0.5D);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
    }

    /**
     * The nearest axis of the look direction is the view axis; first and second are the other two
     * axes, which form the plane facing the player. Looking along Y gives X and Z, along X gives Y
     * and Z, and along Z gives X and Y.
     */
    private static List<BlockPos> blastMineTargets(BlockPos origin, Player player, int level) {
        final Direction.Axis axis = Direction.getNearest(
                player.getLookAngle().x,
                player.getLookAngle().y,
                player.getLookAngle().z).getAxis();
        final Direction.Axis first = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        final Direction.Axis second = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        final List<BlockPos> targets = new ArrayList<>();

        // Level 2 and above breaks the 8 blocks of a 3x3 ring around the origin. Level 1 breaks 3
        // blocks that make a 2x2 square with the origin at its corner, on the positive side of
        // both axes.
        if (level >= 2) {
            for (int firstOffset = -1; firstOffset <= 1; firstOffset++) {
                for (int secondOffset = -1; secondOffset <= 1; secondOffset++) {
                    if (firstOffset == 0 && secondOffset == 0) {
                        continue;
                    }
                    targets.add(offset(origin, first, firstOffset, second, secondOffset));
                }
            }
        } else {
            targets.add(offset(origin, first, 1, second, 0));
            targets.add(offset(origin, first, 0, second, 1));
            targets.add(offset(origin, first, 1, second, 1));
        }

        return targets;
    }

    private static BlockPos offset(
            BlockPos origin,
            Direction.Axis first,
            int firstOffset,
            Direction.Axis second,
            int secondOffset) {
        final int x = axisOffset(Direction.Axis.X, first, firstOffset, second, secondOffset);
        final int y = axisOffset(Direction.Axis.Y, first, firstOffset, second, secondOffset);
        final int z = axisOffset(Direction.Axis.Z, first, firstOffset, second, secondOffset);
        return origin.offset(x, y, z);
    }

    /**
     * first and second are never the same axis and neither is the view axis, so each axis gets at
     * most one offset and the view-axis component is always 0.
     */
    private static int axisOffset(
            Direction.Axis axis,
            Direction.Axis first,
            int firstOffset,
            Direction.Axis second,
            int secondOffset) {
        if (axis == first) {
            return firstOffset;
        }
        if (axis == second) {
            return secondOffset;
        }
        return 0;
    }

}
