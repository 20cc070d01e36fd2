/*
 * Turns everyday player actions into skill experience, quest and diary progress, and bonus items
 * whose chance grows with skill level. It also adjusts combat damage, movement attributes, boat
 * speed and anvil repairs by skill level. Each public handler is a static event subscriber that
 * filters for server-side players and then calls SkillProgress and the quest, diary, slayer and
 * advancement systems. The private helpers share the logic for chance rolls, giving items, reading
 * registry ids and matching substrings. The lifecycle handlers (login, clone, death, server stop)
 * keep stored skill data and the stats applied from it in step. Attribute bonuses are recomputed
 * once a second and stored as transient modifiers under fixed ids, so each update replaces the
 * last one instead of stacking.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.combat.CombatRollModel;
import com.alsavia.anotherscape.daily.DailyQuestData;
import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.DwarfCannonballEntity;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreBrewing;
import com.alsavia.anotherscape.item.MagicWeaponItem;
import com.alsavia.anotherscape.item.MagicWeaponRuneRepairs;
import com.alsavia.anotherscape.item.WeaponRarityTier;
import com.alsavia.anotherscape.player.GroupIronmanDropRules;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.rift.PublicRiftEvents;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.brewing.PlayerBrewedPotionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class SkillGameplayEvents {
    /**
     * Fixed ids let updateModifier replace or remove the modifier it added earlier instead of
     * stacking a new one each second.
     */
    private static final ResourceLocation AGILITY_SPEED_ID = id("agility_speed");
    private static final ResourceLocation AGILITY_JUMP_ID = id("agility_jump");
    private static final ResourceLocation SAILING_SWIM_SPEED_ID = id("sailing_swim_speed");
    private static final ResourceLocation HITPOINTS_HEALTH_ID = id("hitpoints_health");
    /**
     * Agility levels for the jump bonus: below 87 there is none, from 87 jumps reach one extra
     * block of simulated height, and at 99 they reach one and a half.
     */
    private static final int AGILITY_ONE_BLOCK_JUMP_LEVEL = 87;
    private static final int AGILITY_ONE_AND_HALF_BLOCK_JUMP_LEVEL = 99;
    /**
     * Per-tick vertical model used by simulatedJumpHeight: each tick velocity becomes (velocity -
     * 0.08) * 0.98.
     */
    private static final double JUMP_GRAVITY = 0.08;
    private static final double JUMP_VERTICAL_DRAG = 0.98;

    /**
     * Only static handlers and helpers live here, so the class is never instantiated.
     */
    private SkillGameplayEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Skill data is initialized before the stored linked-account stats are reapplied, the same
        // order onPlayerClone uses.
        if (event.getEntity() instanceof ServerPlayer player) {
            SkillProgress.initialize(player);
            OsrsAccountLinkData.reapplyStoredStats(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Persistent data is copied from the old player entity to the new one for both respawn and
        // non-death clones; the death flag lets SkillProgress treat the two cases differently.
        SkillProgress.copyPersistentData(event.getOriginal(), event.getEntity(), event.isWasDeath());
        OsrsAccountLinkData.copyPersistentData(event.getOriginal(), event.getEntity());
        SlayerTaskSystem.copyPersistentData(event.getOriginal(), event.getEntity());
        // Only the server-side copy is re-initialized and has its stats reapplied, since both
        // helpers take a ServerPlayer.
        if (event.getEntity() instanceof ServerPlayer player) {
            SkillProgress.initialize(player);
            OsrsAccountLinkData.reapplyStoredStats(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangeGameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The flag is true only when the new mode is creative; every other mode syncs books as
            // non-creative.
            SkillProgress.syncBooksForGameMode(
                    player,
                    event.getNewGameMode() == GameType.CREATIVE
            );
        }
    }

    /**
     * Lowest priority lets every other death handler run first, so a death that one of them
     * cancels never takes a skill backup.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            SkillProgress.preserveForDeath(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the death backups kept by preserveForDeath and the link service's transient
        // state, so none of it carries into a later server started in the same process.
        SkillProgress.clearDeathBackups();
        OsrsAccountLinkService.clearTransientState();
    }

    /**
     * One break can match several independent branches (mining, log chopping, shovel digging,
     * mature crop), and each one awards its own experience.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockState state = event.getState();
        ItemStack tool = player.getMainHandItem();
        // Null means the loot list has not been computed yet; it is built at most once and reused
        // by the mining and farming branches.
        List<ItemStack> drops = null;
        if (isMiningBlock(state)) {
            QuestData.record(player, "mine_blocks", 1);
            TutorialIslandQuest.recordObjective(player, "mine_tutorial_ore", 1);
            DiaryData.record(player, "mine_blocks", 1);
            boolean ore = isOre(state);
            // Ore-like blocks give 12 experience and other mineable stone gives 4.
            SkillProgress.addExperience(player, "mining", ore ? 12 : 4);
            // A bonus drop needs an ore, a tool that GatheringToolBenefits accepts for the block,
            // and a successful level-based gathering roll; the bonus is one item picked from the
            // block's own loot.
            if (ore && GatheringToolBenefits.gatheringBlock(state, tool) && rollGatheringDrop(player, "mining")) {
                drops = blockDrops(level, event.getPos(), state, player, tool);
                giveRandomDrop(player, drops);
            }
        }
        // Logs only train woodcutting when broken with an axe, and the bonus is a single copy of
        // the log's own item.
        if (state.is(BlockTags.LOGS) && tool.getItem() instanceof AxeItem) {
            QuestData.record(player, "chop_logs", 1);
            DiaryData.record(player, "chop_logs", 1);
            SkillProgress.addExperience(player, "woodcutting", 8);
            if (rollGatheringDrop(player, "woodcutting")) {
                giveOrDrop(player, new ItemStack(state.getBlock().asItem()));
            }
        }
        // Any shovel-mineable block dug with a shovel gives archaeology experience plus a
        // level-scaled chance, capped at 18%, of a treasure item.
        if (state.is(BlockTags.MINEABLE_WITH_SHOVEL) && tool.getItem() instanceof ShovelItem) {
            SkillProgress.addExperience(player, "archaeology", 5);
            if (roll(player, "archaeology", 0.18)) {
                giveOrDrop(player, archaeologyTreasure(player));
                QuestData.record(player, "recover_relics", 1);
            }
        }
        // Only fully grown crops count, so breaking an immature crop gives no farming reward.
        if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
            SkillProgress.addExperience(player, "farming", 8);
            ResourceLocation cropId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            SkillingProjectData.recordHarvest(player, cropId.getPath());
            if (roll(player, "farming", 0.25)) {
                if (drops == null) {
                    drops = blockDrops(level, event.getPos(), state, player, tool);
                }
                giveRandomDrop(player, drops);
            }
            // Auto-replanting starts at farming 20 and is skipped while sneaking, so the player
            // can still clear a crop normally.
            int farming = SkillProgress.level(player, "farming");
            if (farming >= 20 && !player.isShiftKeyDown()) {
                if (drops == null) {
                    drops = blockDrops(level, event.getPos(), state, player, tool);
                }
                // The harvest uses copies, so taking a seed out of it leaves the shared drop list
                // untouched.
                List<ItemStack> harvest = new ArrayList<>();
                for (ItemStack drop : drops) {
                    harvest.add(drop.copy());
                }
                // From level 50 the seed is free. From level 20 to 49 one stack matching the crop
                // block's item must lose one count to pay for replanting.
                boolean seedPaid = farming >= 50;
                ItemStack seed = new ItemStack(state.getBlock().asItem());
                // If the crop block has no item form, the seed stack is empty, nothing can be
                // paid, and the crop breaks normally.
                if (!seedPaid && !seed.isEmpty()) {
                    for (ItemStack drop : harvest) {
                        if (drop.is(seed.getItem()) && !drop.isEmpty()) {
                            drop.shrink(1);
                            seedPaid = true;
                            break;
                        }
                    }
                }
                // Without a paid seed the handler falls through and the vanilla break goes ahead.
                if (seedPaid) {
                    // Cancelling the break stops vanilla from removing the block and spawning its
                    // drops, so the crop is reset to age 0 here and the harvest is handed out
                    // below instead.
                    event.setCanceled(true);
                    level.setBlock(event.getPos(), crop.getStateForAge(0), Block.UPDATE_ALL);
                    DailyQuestData.record(player, "crop:" + cropId.getPath(), 1, event.getPos());
                    // Empty stacks are skipped, which covers a seed stack that paying shrank to
                    // zero.
                    harvest.stream()
                            .filter(drop -> !drop.isEmpty())
                            .forEach(drop -> giveOrDrop(player, drop));
                    // The farming level is read again to choose which message to show.
                    player.displayClientMessage(Component.literal(
                            SkillProgress.level(player, "farming") >= 50
                                    ? "Farming mastery replanted the crop for free."
                                    : "Used one harvested seed to replant the crop."), true);
                }
            }
        }
    }

    /**
     * Lowest priority lets other handlers cancel first. Creative placements earn nothing, so
     * players cannot farm experience or refunds from unlimited blocks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isCreative()) {
            return;
        }
        BlockState placed = event.getPlacedBlock();
        if (placed.is(BlockTags.CROPS) || placed.is(Blocks.SUGAR_CANE) || placed.is(BlockTags.SAPLINGS)) {
            SkillProgress.addExperience(player, "farming", 8);
        }
        if (isFiremakingBlock(placed)) {
            SkillProgress.addExperience(player, "firemaking", 8);
        }
        // Construction experience is given for any placed block with an item form. Building
        // materials are matched by id substring (for example "oak_planks" contains "plank") and
        // earn 4; other blocks earn 2.
        ItemStack one = new ItemStack(placed.getBlock().asItem());
        // Blocks without an item give an empty stack, so they earn no construction experience and
        // cannot be refunded.
        if (!one.isEmpty() && !one.is(Items.AIR)) {
            String id = itemId(one);
            boolean construction = isBuildingMaterial(id);
            SkillProgress.addExperience(player, "construction", construction ? 4 : 2);
            if (construction) {
                SkillingProjectData.recordConstruction(player);
            }
            // A successful roll refunds one copy of the placed block's item.
            if (roll(player, "construction", 0.20)) {
                giveOrDrop(player, one);
            }
        }
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Counts the grid's occupied slots, not the total item count; each slot usually holds one
        // consumed item.
        Container matrix = event.getInventory();
        int ingredients = 0;
        for (int slot = 0; slot < matrix.getContainerSize(); slot++) {
            if (!matrix.getItem(slot).isEmpty()) {
                ingredients++;
            }
        }
        // For example, one log turned into 4 planks uses 1 slot, giving 1*3 + 4 = 7 crafting
        // experience.
        SkillProgress.addExperience(player, "crafting", Math.max(1L, ingredients * 3L + event.getCrafting().getCount()));
        // The refunded ingredient is a new copy; the grid itself is not changed.
        if (roll(player, "crafting", 0.25)) {
            returnRandomIngredient(player, matrix);
        }

        String resultId = itemId(event.getCrafting());
        ProductionSkillRules.Rule productionRule = ProductionSkillRules.product(resultId);
        // Smithing is awarded when a production rule names it or the result id contains a metal or
        // gear term. An iron pickaxe (5 slots) gives max(3, 10) = 10.
        if ((productionRule != null && productionRule.skill().equals("smithing"))
                || containsAny(resultId, "ingot", "metal", "sword", "axe", "pickaxe", "armor", "helm", "plate", "bar")) {
            SkillProgress.addExperience(player, "smithing", Math.max(3L, ingredients * 2L));
        }
        // Fletching uses the same formula, so a 3-slot arrow recipe gives 6.
        if (containsAny(resultId, "arrow", "bolt", "bow", "dart", "javelin", "shaft")) {
            SkillProgress.addExperience(player, "fletching", Math.max(3L, ingredients * 2L));
        }
        // The full namespaced id is used here, unlike itemId, which keeps only the lowercased
        // path.
        String runecraftingResultId = BuiltInRegistries.ITEM.getKey(event.getCrafting().getItem()).toString();
        if (RunecraftingProgression.trainsRunecrafting(runecraftingResultId)) {
            long essenceExperience = Math.max(4L, ingredients * 3L);
            // Known runes get their rule's experience for the crafted count; other items that
            // train runecrafting fall back to max(4, slots * 3).
            long experience = RunecraftingProgression.forItem(runecraftingResultId)
                    .map(rune -> rune.experienceForRunes(event.getCrafting().getCount()))
                    .orElse(essenceExperience);
            SkillProgress.addExperience(player, "runecrafting", experience);
            // This second roll can refund another ingredient on top of the crafting refund.
            if (roll(player, "runecrafting", 0.20)) {
                returnRandomIngredient(player, matrix);
            }
        }
    }

    @SubscribeEvent
    public static void onItemSmelted(PlayerEvent.ItemSmeltedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            awardSmeltedOutput(player, event.getSmelting());
        }
    }

    /**
     * Public so other smelting paths can award the same rewards. Any output with food properties
     * trains cooking and everything else trains smithing, at max(4, count * 5); one cooked item
     * gives 5.
     */
    public static void awardSmeltedOutput(ServerPlayer player, ItemStack output) {
        boolean food = output.getFoodProperties(player) != null;
        String outputId = itemId(output);
        String skill = food ? "cooking" : "smithing";
        SkillProgress.addExperience(player, skill, Math.max(4L, output.getCount() * 5L));
        if (food) {
            // max(1, ...) keeps the recorded progress at least 1 even if the output count is 0.
            QuestData.record(player, "cook_food", Math.max(1, output.getCount()));
            TutorialIslandQuest.recordObjective(player, "cook_tutorial_food", Math.max(1, output.getCount()));
            DiaryData.record(player, "cook_food", Math.max(1, output.getCount()));
        }
        // The bonus chance is capped at 20% for cooking and 15% for smithing, and a success gives
        // one more copy of the output.
        if (roll(player, skill, food ? 0.20 : 0.15)) {
            giveOrDrop(player, output.copyWithCount(1));
        }
        // Non-food outputs that count as runecrafting items also give a flat 4 runecrafting
        // experience.
        if (!food && RunecraftingProgression.trainsRunecrafting(outputId)) {
            SkillProgress.addExperience(player, "runecrafting", 4L);
        }
    }

    @SubscribeEvent
    public static void onRuneTooltip(ItemTooltipEvent event) {
        // Any stack that RunecraftingRules recognizes as a rune gets a line showing the
        // runecrafting level its rule requires.
        RunecraftingRules.rune(event.getItemStack()).ifPresent(rune -> event.getToolTip().add(
                Component.literal("Crafting: Runecrafting level " + rune.level()).withStyle(ChatFormatting.DARK_AQUA)));
    }

    @SubscribeEvent
    public static void onPotionBrewed(PlayerBrewedPotionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            HerbloreBrewing.onPotionTaken(player, event.getStack());
        }
    }

    /**
     * Canceled catches are still received so fishing experience is always paid. The tutorial
     * objective only counts catches that are not canceled and have drops.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void onItemFished(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!event.isCanceled() && !event.getDrops().isEmpty()) {
            TutorialIslandQuest.recordObjective(player, "catch_tutorial_fish", 1);
        }
        // One caught item gives max(8, 6) = 8 experience and two give 12.
        SkillProgress.addExperience(player, "fishing", Math.max(8L, event.getDrops().size() * 6L));
        if (!event.getDrops().isEmpty() && roll(player, "fishing", 0.25)) {
            // The bonus is one copy of a random caught item, spawned at the hook.
            ItemStack bonus = event.getDrops()
                    .get(player.getRandom().nextInt(event.getDrops().size()))
                    .copyWithCount(1);
            ItemEntity item = new ItemEntity(
                    player.level(),
                    event.getHookEntity().getX(),
                    event.getHookEntity().getY(),
                    event.getHookEntity().getZ(),
                    bonus
            );
            // The bonus catch is marked as owned by the fishing player.
            GroupIronmanDropRules.markOwnedDrop(item, player);
            // The item is thrown toward the player at 10% of the hook-to-player offset, plus an
            // upward lift of 0.18, similar to a normal catch.
            Vec3 pull = player.position().subtract(event.getHookEntity().position()).scale(0.10);
            item.setDeltaMovement(pull.x, pull.y + 0.18, pull.z);
            player.level().addFreshEntity(item);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Kill commands and void damage bypass every adjustment below and grant no experience.
        if (event.getSource().is(DamageTypes.GENERIC_KILL)
                || event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return;
        }
        // Training XP uses the original damage capped at the target's health;
        // non-finite values grant no XP.
        float originalAmount = event.getOriginalAmount();
        // The health cap stops overkill from inflating experience: 10 damage on a target with 4
        // health grants experience for 4.
        float health = event.getEntity().getHealth();
        float grantedXpDamage = Float.isFinite(originalAmount) && Float.isFinite(health)
                ? Math.max(0f, Math.min(originalAmount, health))
                : 0f;
        float amount = event.getAmount();
        // Defender reduction runs first, so attacker bonuses later scale the already reduced
        // amount.
        if (event.getEntity() instanceof Player defender) {
            boolean pvp = event.getSource().getEntity() instanceof Player;
            // The reduction is capped at 8% against players and 12% against everything else.
            amount *= (float) (1.0 - SkillProgress.scaledBonus(defender, "defence", pvp ? 0.08 : 0.12));
            // Defence and hitpoints experience are each round(granted damage), at least 1, and are
            // paid whether or not the attacker is a player.
            if (defender instanceof ServerPlayer serverDefender && grantedXpDamage > 0f) {
                long incomingXp = Math.max(1L, Math.round(grantedXpDamage));
                SkillProgress.addExperience(serverDefender, "defence", incomingXp);
                SkillProgress.addExperience(serverDefender, "hitpoints", incomingXp);
            }
        }
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            RunicEnchantingLogic.CombatStyle style = RunicEnchantingLogic.combatStyle(
                    event.getSource(),
                    attacker.getMainHandItem());
            // If no combat style can be determined, the hit is treated as melee.
            RunicEnchantingLogic.CombatStyle combatStyle = style == null
                    ? RunicEnchantingLogic.CombatStyle.MELEE
                    : style;
            String skill = switch (combatStyle) {
                // Melee experience goes to whichever skill the player's melee training choice
                // selects.
                case MELEE -> SkillProgress.meleeTrainingSkill(attacker).skillId();
                case RANGED -> "ranged";
                case MAGIC -> "magic";
            };
            boolean pvp = event.getEntity() instanceof Player;
            double maximumBonus = pvp ? 0.12 : 0.20;
            // The melee bonus averages the attack and strength bonuses; ranged and magic each use
            // their own skill. The cap is 12% against players and 20% otherwise.
            double bonus = switch (combatStyle) {
                case MELEE ->
                        (SkillProgress.scaledBonus(attacker, "attack", maximumBonus)
                                + SkillProgress.scaledBonus(attacker, "strength", maximumBonus)) / 2.0;
                case RANGED, MAGIC ->
                        SkillProgress.scaledBonus(attacker, skill, maximumBonus);
            };
            // Rarity is read from the weapon that fired the projectile, so switching items in
            // flight does not change it.
            if (combatStyle == RunicEnchantingLogic.CombatStyle.RANGED
                    || combatStyle == RunicEnchantingLogic.CombatStyle.MAGIC) {
                ItemStack projectileWeapon = projectileWeapon(
                        event.getSource().getDirectEntity(),
                        attacker);
                WeaponRarityTier rarity = WeaponRarityTier.forStack(projectileWeapon);
                if (rarity != null) {
                    // Rarity tiers scale ranged and magic damage; in PvP only
                    // part of the extra multiplier applies.
                    float gearMultiplier = rarity.rangedMagicDamageMultiplier();
                    // For example, a 1.5 multiplier gives 1.5 against mobs and 1 + 0.5 * 0.6 = 1.3
                    // against players.
                    amount *= pvp
                            ? 1f + (gearMultiplier - 1f) * 0.60f
                            : gearMultiplier;
                }
            }
            ResourceLocation targetId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
            // The slayer bonus, capped at 20%, adds to the style bonus but only against this mod's
            // hostile monsters that are not passive or service NPCs.
            if (event.getEntity() instanceof Monster
                    && "anotherscape".equals(targetId.getNamespace())
                    && !isPassiveService(targetId)) {
                bonus += SkillProgress.scaledBonus(attacker, "slayer", 0.20);
            }
            // All the bonuses are applied as one factor: a combined bonus of 0.25 multiplies the
            // damage by 1.25.
            amount *= (float) (1.0 + bonus);
            amount *= SlayerTaskSystem.taskDamageMultiplier(attacker, event.getEntity());
            // Cannonball hits give no combat experience.
            if (grantedXpDamage > 0f
                    && !(event.getSource().getDirectEntity() instanceof DwarfCannonballEntity)) {
                float targetXpMultiplier = "anotherscape".equals(targetId.getNamespace())
                        && "gemstone_crab".equals(targetId.getPath())
                        ? 0.875F
                        : 1F;
                // Experience is twice the granted damage. 4 damage gives 8, or round(7.0) = 7
                // against the gemstone crab; hitpoints then gets a third of that, at least 1 (8
                // gives 2).
                long xp = Math.max(1L, Math.round(grantedXpDamage * 2F * targetXpMultiplier));
                SkillProgress.addExperience(attacker, skill, xp);
                SkillProgress.addExperience(attacker, "hitpoints", Math.max(1L, xp / 3L));
            }
        }
        // The final amount is clamped so it never goes below zero.
        event.setAmount(Math.max(0f, amount));
    }

    /**
     * Prefers the weapon recorded on a magic projectile or arrow and falls back to the attacker's
     * main hand when none is recorded.
     */
    private static ItemStack projectileWeapon(
            Entity directEntity, ServerPlayer attacker) {
        if (directEntity instanceof MagicProjectile projectile) {
            ItemStack source = projectile.getSourceWeapon();
            if (!source.isEmpty()) {
                return source;
            }
        }
        if (directEntity instanceof AbstractArrow arrow) {
            ItemStack source = arrow.getWeaponItem();
            if (source != null && !source.isEmpty()) {
                return source;
            }
        }
        return attacker.getMainHandItem();
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only kills credited to a server player count; the credited entity can be a projectile's
        // owner, not just a melee attacker.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getEntity() instanceof Monster) {
            QuestData.record(player, "kill_monster", 1);
        }
        if (TutorialIslandQuest.isTutorialRat(event.getEntity())) {
            TutorialIslandQuest.recordObjective(player, "kill_tutorial_rat", 1);
        }
        // The dragon head is only granted while this quest's kill objective is current, so other
        // dragon kills give no head.
        if (event.getEntity() instanceof EnderDragon
                && QuestData.activeQuest(player) == QuestType.THE_ENDER_PROBLEM
                && "kill_ender_dragon".equals(QuestData.currentObjectiveId(player))) {
            QuestData.record(player, "kill_ender_dragon", 1);
            giveOrDrop(player, new ItemStack(Items.DRAGON_HEAD));
            player.sendSystemMessage(Component.literal("You claim the Ender Dragon's head. Bring it to Oziach in Edgeville.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        // Slayer experience covers this mod's hostile monsters, except passive or service NPCs and
        // rift event entities.
        if ("anotherscape".equals(entityId.getNamespace())
                && event.getEntity() instanceof Monster
                && !isPassiveService(entityId)
                && !PublicRiftEvents.isRiftEntity(event.getEntity())) {
            // Experience is half the victim's max health, at least 8: 40 max health gives 20 and
            // 10 gives 8.
            long normalSlayerXp = Math.max(8L, Math.round(event.getEntity().getMaxHealth() / 2.0F));
            // The normal amount is only awarded here when the task system reports that it did not
            // handle the kill.
            if (!SlayerTaskSystem.handleAssignedKill(
                    player,
                    event.getEntity(),
                    normalSlayerXp)) {
                SkillProgress.addExperience(player, "slayer", normalSlayerXp);
            }
        }
    }

    @SubscribeEvent
    public static void onXpChange(PlayerXpEvent.XpChange event) {
        Player player = event.getEntity();
        int original = event.getAmount();
        // Zero and negative changes, such as spending levels, are left alone.
        if (original <= 0) {
            return;
        }
        double bonus = SkillProgress.scaledBonus(player, "prayer", 0.25);
        // The prayer bonus is floored: 10 vanilla experience with a 0.2 bonus becomes 12.
        event.setAmount(original + (int) Math.floor(original * bonus));
        if (player instanceof ServerPlayer serverPlayer) {
            // Prayer experience is a quarter of the original amount, at least 1, so 10 gives 2;
            // only the server side records it.
            SkillProgress.addExperience(serverPlayer, "prayer", Math.max(1L, original / 4));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ProspectorHelmetLamp.tick(player);
        SkillingOutfitBonuses.tickSetEffects(player);
        // Attribute bonuses are refreshed once a second (every 20 ticks), and agility experience
        // is paid at the same rate for sprinting on the ground.
        if (player.tickCount % 20 == 0) {
            applyAttributeBonuses(player);
            // A squared horizontal speed above 0.0025 means moving faster than 0.05 blocks per
            // tick, so pushing against a wall without moving earns nothing.
            if (player.isSprinting() && player.onGround() && !player.isPassenger() && !player.isInWater()
                    && player.getDeltaMovement().horizontalDistanceSqr() > 0.0025) {
                SkillProgress.addExperience(player, "agility", 1);
            }
        }
        // Every 200 ticks (10 seconds) being in water or riding a boat trains sailing and adds to
        // the distance quest, and skill books are resynced.
        if (player.tickCount % 200 == 0) {
            if (player.isInWater() || player.getVehicle() instanceof Boat) {
                SkillProgress.addExperience(player, "sailing", 3);
                QuestData.record(player, "sail_distance", 1);
            }
            SkillProgress.syncBooks(player);
        }
        // Only the passenger steering the boat speeds it up, and this runs every tick.
        if (player.getVehicle() instanceof Boat boat
                && boat.getControllingPassenger() == player) {
            double bonus = SkillProgress.scaledBonus(player, "sailing", 1.0);
            Vec3 movement = boat.getDeltaMovement();
            double horizontal = movement.horizontalDistance();
            // Gently accelerate the boat while it is below the sailing-scaled speed cap.
            double maximum = 0.40 * (1.0 + bonus);
            // Boats that are almost still are skipped, so the speed-up never starts motion. With a
            // 0.5 bonus the cap is 0.6 and speed grows by 0.6% each tick.
            if (horizontal > 0.001 && horizontal < maximum) {
                double acceleration = 1.0 + 0.012 * bonus;
                boat.setDeltaMovement(
                        movement.x * acceleration,
                        movement.y,
                        movement.z * acceleration
                );
            }
        }
    }

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack gear = event.getLeft();
        ItemStack component = event.getRight();
        // Only damaged items that can take damage are handled, and both anvil slots must be
        // filled.
        if (gear.isEmpty() || component.isEmpty() || !gear.isDamageableItem() || gear.getDamageValue() <= 0) {
            return;
        }
        // Magic weapons paired with runes or a copy of themselves are repaired elsewhere;
        // cancelling leaves the anvil with no output for these pairs.
        if (gear.getItem() instanceof MagicWeaponItem
                && (MagicWeaponRuneRepairs.accepts(gear, component)
                || component.is(gear.getItem()))) {
            event.setCanceled(true);
            return;
        }
        ResourceLocation gearId = BuiltInRegistries.ITEM.getKey(gear.getItem());
        // Vanilla and other mods' gear keep normal anvil behaviour.
        if (!"anotherscape".equals(gearId.getNamespace())) {
            return;
        }
        GearStyle style = gearStyle(gear);
        if (!isRepairComponent(gear, component, style)) {
            // If the component is not this mod's repair material but the item would accept it as a
            // vanilla repair, that repair is blocked.
            if (gear.getItem().isValidRepairItem(gear, component)) {
                event.setCanceled(true);
            }
            return;
        }
        // Each component restores a quarter of max durability, rounded up for the count needed.
        // With max 1000 and damage 600, 3 are needed; with 2 in the slot the damage drops to 100.
        int repairPerComponent = Math.max(1, gear.getMaxDamage() / 4);
        int needed = Math.max(1, (gear.getDamageValue() + repairPerComponent - 1) / repairPerComponent);
        int used = Math.min(needed, component.getCount());
        ItemStack repaired = gear.copy();
        repaired.setDamageValue(Math.max(0, gear.getDamageValue() - repairPerComponent * used));
        event.setOutput(repaired);
        event.setMaterialCost(used);
        int smithing = SkillProgress.level(event.getPlayer(), "smithing");
        // The level cost is 5 minus smithing/25, at least 1: 5 below level 25, 3 at level 50, 2 at
        // level 99.
        event.setCost(Math.max(1, 5 - smithing / 25));
    }

    /**
     * Speed and swim speed use the bonus fraction as a multiplier on the base value, while jump
     * strength and max health add flat amounts.
     */
    private static void applyAttributeBonuses(ServerPlayer player) {
        updateModifier(
                player.getAttribute(Attributes.MOVEMENT_SPEED),
                AGILITY_SPEED_ID,
                SkillProgress.scaledBonus(player, "agility", 1.0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        AttributeInstance jumpStrength = player.getAttribute(Attributes.JUMP_STRENGTH);
        updateModifier(
                jumpStrength,
                AGILITY_JUMP_ID,
                agilityJumpStrengthBonus(jumpStrength, SkillProgress.level(player, "agility")),
                AttributeModifier.Operation.ADD_VALUE
        );
        updateModifier(
                player.getAttribute(NeoForgeMod.SWIM_SPEED),
                SAILING_SWIM_SPEED_ID,
                SkillProgress.scaledBonus(player, "sailing", 1.0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        updateModifier(
                player.getAttribute(Attributes.MAX_HEALTH),
                HITPOINTS_HEALTH_ID,
                CombatRollModel.hitpointsSkillBonus(SkillProgress.level(player, "hitpoints")),
                AttributeModifier.Operation.ADD_VALUE
        );
        // A smaller max health, for example after a modifier is removed, must not leave current
        // health above the new cap.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Searches for the extra jump strength that raises the simulated jump height by 1 or 1.5
     * blocks above the height from the base strength.
     */
    private static double agilityJumpStrengthBonus(
            AttributeInstance jumpStrength,
            int agilityLevel) {
        if (jumpStrength == null || agilityLevel < AGILITY_ONE_BLOCK_JUMP_LEVEL) {
            return 0.0;
        }
        double extraHeight = agilityLevel >= AGILITY_ONE_AND_HALF_BLOCK_JUMP_LEVEL
                ? 1.5
                : 1.0;
        double baseStrength = Math.max(0.0, jumpStrength.getBaseValue());
        double targetHeight = simulatedJumpHeight(baseStrength) + extraHeight;
        double low = baseStrength;
        // The upper bound starts at least at 1 and grows by 1.5x until it reaches the target
        // height or passes 4, so an unreachable target stops near that limit.
        double high = Math.max(1.0, baseStrength);
        while (simulatedJumpHeight(high) < targetHeight && high < 4.0) {
            high *= 1.5;
        }
        // Forty halving steps narrow the range to a negligible width. High always stays on the
        // side that reaches the target, so it is returned.
        for (int iteration = 0; iteration < 40; iteration++) {
            double middle = (low + high) * 0.5;
            if (simulatedJumpHeight(middle) < targetHeight) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return Math.max(0.0, high - baseStrength);
    }

    /**
     * Adds each tick's upward velocity until it is no longer positive or 64 ticks pass. Starting
     * at 0.42, the height after one tick is 0.42 and the next velocity is 0.34 * 0.98 = 0.3332.
     */
    private static double simulatedJumpHeight(double initialVelocity) {
        double height = 0.0;
        double velocity = initialVelocity;
        for (int tick = 0; tick < 64 && velocity > 0.0; tick++) {
            height += velocity;
            velocity = (velocity - JUMP_GRAVITY) * JUMP_VERTICAL_DRAG;
        }
        return height;
    }

    private static void updateModifier(
            AttributeInstance attribute,
            ResourceLocation id,
            double amount,
            AttributeModifier.Operation operation
    ) {
        if (attribute == null) {
            return;
        }
        // Near-zero amounts remove the modifier, so players without the bonus carry no modifier.
        if (amount <= 0.00001) {
            attribute.removeModifier(id);
            return;
        }
        // These bonuses are recalculated regularly, so they are kept as
        // transient modifiers that are not saved with the player.
        attribute.addOrUpdateTransientModifier(
                new AttributeModifier(id, amount, operation)
        );
    }

    private static List<ItemStack> blockDrops(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            ServerPlayer player,
            ItemStack tool
    ) {
        // Loot is rolled fresh for the given tool and block entity; the results are only used for
        // bonus copies and never remove vanilla drops.
        return Block.getDrops(state, level, pos, level.getBlockEntity(pos), player, tool);
    }

    private static void giveRandomDrop(ServerPlayer player, List<ItemStack> drops) {
        if (drops == null || drops.isEmpty()) {
            return;
        }
        // One random entry gives a single copy, however large the stack.
        ItemStack drop = drops.get(player.getRandom().nextInt(drops.size()));
        if (!drop.isEmpty()) {
            giveOrDrop(player, drop.copyWithCount(1));
        }
    }

    private static ItemStack archaeologyTreasure(ServerPlayer player) {
        int level = SkillProgress.level(player, "archaeology");
        // One roll from 0 to 99 is checked from the rarest tier down. At level 85 a roll of 5
        // misses diamond (not below 2) and gives an emerald.
        int roll = player.getRandom().nextInt(100);
        if (level >= 80 && roll < 2) {
            return new ItemStack(Items.DIAMOND);
        }
        if (level >= 60 && roll < 8) {
            return new ItemStack(Items.EMERALD);
        }
        if (level >= 40 && roll < 20) {
            return new ItemStack(Items.GOLD_NUGGET, 1 + player.getRandom().nextInt(3));
        }
        // The fallback is 1 to 2 iron nuggets for rolls below 55 and flint otherwise.
        return new ItemStack(roll < 55 ? Items.IRON_NUGGET : Items.FLINT, 1 + player.getRandom().nextInt(2));
    }

    private static void returnRandomIngredient(ServerPlayer player, Container matrix) {
        List<ItemStack> eligible = new ArrayList<>();
        for (int slot = 0; slot < matrix.getContainerSize(); slot++) {
            ItemStack stack = matrix.getItem(slot);
            // Damageable items and ingredients with a crafting remainder are never refunded.
            if (!stack.isEmpty() && !stack.isDamageableItem() && !stack.hasCraftingRemainingItem()) {
                eligible.add(stack);
            }
        }
        if (!eligible.isEmpty()) {
            giveOrDrop(player, eligible.get(player.getRandom().nextInt(eligible.size())).copyWithCount(1));
        }
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // A copy is inserted so the caller's stack is not shrunk by inventory insertion; whatever
        // is left over is dropped at the player.
        ItemStack copy = stack.copy();
        if (!player.getInventory().add(copy) && !copy.isEmpty()) {
            player.drop(copy, false);
        }
        // The change is broadcast so the client's open menu shows the new items at once.
        player.containerMenu.broadcastChanges();
    }

    /**
     * Uses the gathering-tool chance curve instead of SkillProgress.chance, but like roll it
     * records the skilling advancement on success.
     */
    private static boolean rollGatheringDrop(ServerPlayer player, String skill) {
        boolean success = player.getRandom().nextDouble()
                < GatheringToolRules.bonusDropChance(SkillProgress.level(player, skill));
        if (success) {
            AnotherScapeAdvancements.recordSkillingProc(player, skill);
        }
        return success;
    }

    private static boolean roll(ServerPlayer player, String skill, double maximumChance) {
        boolean success = player.getRandom().nextDouble()
                < SkillProgress.chance(player, skill, maximumChance);
        if (success) {
            AnotherScapeAdvancements.recordSkillingProc(player, skill);
        }
        return success;
    }

    private static boolean isMiningBlock(BlockState state) {
        return state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER);
    }

    private static boolean isOre(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Matching is by id substring, so for example "deepslate_iron_ore" counts as an ore.
        return id.contains("ore") || containsAny(id, "amethyst", "gem", "mineral", "crystal");
    }

    private static boolean isFiremakingBlock(BlockState state) {
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE);
    }

    private static String itemId(ItemStack stack) {
        // Empty stacks return "", which matches no term in containsAny.
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);
    }

    private static boolean isBuildingMaterial(String id) {
        return containsAny(id, "plank", "brick", "stone", "cobble", "deepslate", "glass", "wall", "stair", "slab",
                "log", "wood", "concrete", "terracotta", "quartz", "tile", "pillar",
                "beam", "frame", "door", "fence");
    }

    /**
     * Plain case-sensitive substring test; the ids passed in are already lowercased.
     */
    private static boolean containsAny(String value, String... terms) {
        for (String term : terms) {
            if (value.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides which of this mod's components repairs a piece of gear.
     */
    private enum GearStyle {
        MELEE,
        RANGED,
        MAGIC
    }

    /**
     * Item class checks come first, then id substrings. Magic names are checked before ranged
     * ones, so an id containing both "staff" and "crystal" is magic.
     */
    private static GearStyle gearStyle(ItemStack gear) {
        String id = itemId(gear);
        if (gear.getItem() instanceof MagicWeaponItem) {
            return GearStyle.MAGIC;
        }
        if (gear.getItem() instanceof ProjectileWeaponItem) {
            return GearStyle.RANGED;
        }
        if (gear.getItem() instanceof SwordItem || gear.getItem() instanceof AxeItem
                || gear.getItem() instanceof PickaxeItem) {
            return GearStyle.MELEE;
        }
        if (containsAny(id, "ancestral", "virtus", "staff", "wand", "tome", "shadow", "sanguinesti", "trident",
                "elidinis_ward", "arcane_spirit_shield", "ancient_wyvern_shield",
                "spectral_spirit_shield", "malediction_ward")) {
            return GearStyle.MAGIC;
        }
        if (containsAny(id, "armadyl", "masori", "crystal", "bow", "crossbow", "blowpipe", "ranged", "quiver",
                "assembler", "dragonfire_ward", "twisted_buckler", "odium_ward")) {
            return GearStyle.RANGED;
        }
        return GearStyle.MELEE;
    }

    /**
     * Vial of blood repairs only scythes and the two sanguinesti staffs. Weapons and tools with a
     * metal prefix need that tier's ingredient, for example "rune_" gear needs a diamond.
     */
    private static boolean isRepairComponent(ItemStack gear, ItemStack component, GearStyle style) {
        ResourceLocation componentKey = BuiltInRegistries.ITEM.getKey(component.getItem());
        String gearId = itemId(gear);
        if (componentKey.equals(id("vial_of_blood"))
                && (gearId.contains("scythe") || gearId.equals("sanguinesti_staff")
                || gearId.equals("holy_sanguinesti_staff"))) {
            return true;
        }
        if (isWeaponOrTool(gear, gearId)) {
            if (gearId.contains("3rd_age") || gearId.startsWith("dragon_")) {
                return componentKey.equals(id("chromium_ingot"));
            }
            if (gearId.startsWith("iron_")) {
                return component.is(Items.IRON_INGOT);
            }
            if (gearId.startsWith("mithril_")) {
                return component.is(Items.GOLD_INGOT);
            }
            if (gearId.startsWith("adamant_")) {
                return component.is(Items.EMERALD);
            }
            if (gearId.startsWith("rune_")) {
                return component.is(Items.DIAMOND);
            }
        }
        // Everything else needs this mod's component for its style: bandosian components for
        // melee, armadylean plate for ranged, chromium ingot for magic.
        if (!"anotherscape".equals(componentKey.getNamespace())) {
            return false;
        }
        String id = componentKey.getPath();
        return switch (style) {
            case MELEE -> id.equals("bandosian_components");
            case RANGED -> id.equals("armadylean_plate");
            case MAGIC -> id.equals("chromium_ingot");
        };
    }

    private static boolean isWeaponOrTool(ItemStack gear, String id) {
        return gear.getItem() instanceof SwordItem || gear.getItem() instanceof AxeItem
                || gear.getItem() instanceof PickaxeItem
                || gear.getItem() instanceof ProjectileWeaponItem
                || gear.getItem() instanceof MagicWeaponItem
                || containsAny(id, "2h_sword", "battleaxe", "blowpipe", "bow", "crossbow", "dagger",
                "halberd", "mace", "scimitar", "sceptre", "spear", "staff", "sword",
                "trident", "wand", "warhammer");
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("anotherscape", path);
    }

    /**
     * The banker and exchange clerk paths are matched in any namespace; these entities are
     * excluded from slayer bonuses and slayer experience.
     */
    private static boolean isPassiveService(ResourceLocation entityId) {
        return OsrsGeneratedContent.isPassiveNpc(entityId)
                || "banker".equals(entityId.getPath())
                || "exchange_clerk".equals(entityId.getPath());
    }
}
