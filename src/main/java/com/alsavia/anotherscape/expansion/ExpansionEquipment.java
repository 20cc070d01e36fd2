/*
 * Applies the effects of expansion gear through NeoForge event handlers and a per-player tick
 * method. Damage events first block main-hand weapons below an Attack level, then scale damage by
 * target size or species, and then multiply it by the Void set bonus. Break events speed up
 * charged crystal tools and draw their charges, and let the 3rd age axe fell trees almost at once.
 * Some kills can add a rare weapon drop owned by the killer. The tick method grants ring and
 * lantern effects and runs the salvage magnet, which spends charges.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.player.GroupIronmanDropRules;
import com.alsavia.anotherscape.skill.SkillCapeAccessEvents;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class ExpansionEquipment {
    private ExpansionEquipment() {}
    /**
     * Matches the exact expansion ids of the three crystal tools; other crystal items do not
     * count.
     */
    public static boolean isCrystal(ItemStack s) { return List.of("crystal_axe","crystal_pickaxe","crystal_harpoon").contains(ExpansionData.id(s)); }
    /**
     * The offhand is checked alongside the accessory slots, so an item can be worn either way.
     */
    public static boolean equipped(ServerPlayer p, String id) { return ExpansionData.is(p.getOffhandItem(), id) || AccessoryEffects.hasEquipped(p, id); }

    /*
     * Player hits: Attack level gates on main-hand weapons, weapon damage bonuses, then the Void multiplier.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Pre e) {
        // Only player-caused hits with positive damage are handled; other sources keep their
        // damage unchanged.
        if (!(e.getSource().getEntity() instanceof ServerPlayer p) || e.getNewDamage() <= 0) return;
        // The direct entity is the player only for a hand swing, so projectile or other indirect
        // hits skip the Attack gate and the weapon bonuses but still get the Void multiplier.
        boolean melee = e.getSource().getDirectEntity() == p;
        String weapon = ExpansionData.id(p.getMainHandItem());
        float damage = e.getNewDamage();
        // Requirement by main-hand id: 60 for colossal_blade, 55 for any leaf_bladed_ weapon, 40
        // for brine_sabre, and 0 for anything else.
        int requiredAttack = weapon.equals("colossal_blade") ? 60 : weapon.startsWith("leaf_bladed_") ? 55 : weapon.equals("brine_sabre") ? 40 : 0;
        if (melee && SkillProgress.level(p, "attack") < requiredAttack) {
            e.setNewDamage(0);
            p.displayClientMessage(Component.literal("Requires Attack " + requiredAttack + "."), true);
            // Returning here also skips the Void multiplier, so a blocked swing stays at zero.
            return;
        }
        String npc = BuiltInRegistries.ENTITY_TYPE.getKey(e.getEntity().getType()).getPath();
        // Players are excluded, so the size bonus applies only to non-player targets.
        if (melee && weapon.equals("colossal_blade") && !(e.getEntity() instanceof net.minecraft.world.entity.player.Player))
            damage *= 1F + Math.min(0.25F, Math.max(0, e.getEntity().getBbWidth() - 1F) * 0.15F);
        // The target must match an id in ExpansionRules.LEAF_TARGETS exactly, and the bonuses
        // stack with each other, so the order of multiplication does not change the result.
        if (melee && weapon.startsWith("leaf_bladed_") && ExpansionRules.leafTarget(npc)) damage *= 1.25F;
        RunicEnchantingLogic.CombatStyle voidStyle = RunicEnchantingLogic.combatStyle(e.getSource(), ItemStack.EMPTY);
        // The style is worked out from the damage source, and voidMultiplier turns a null style
        // into a null name.
        damage *= voidMultiplier(p, voidStyle);
        e.setNewDamage(damage);
    }

    /**
     * Void Knight bonus: the set counts as complete with top + robe + gloves (accessory slot or offhand);
     * the helm and combat style decide the multiplier.
     */
    public static float voidMultiplier(net.minecraft.world.entity.LivingEntity player, RunicEnchantingLogic.CombatStyle style) {
        // The helm is not part of this check. Its id is passed on separately, so the style bonus
        // it gives is left to PestControlRules.
        boolean knightSet = ExpansionData.is(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST), "void_knight_top")
                && ExpansionData.is(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.LEGS), "void_knight_robe")
                && (AccessoryEffects.hasEquipped(player, "void_knight_gloves") || ExpansionData.is(player.getOffhandItem(), "void_knight_gloves"));
        return PestControlRules.voidMultiplier(
                ExpansionData.id(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD)),
                style == null ? null : style.name(), knightSet);
    }
    /**
     * Charged crystal tools mine 25% faster. A tool with zero charges keeps its normal speed.
     */
    @SubscribeEvent public static void breakSpeed(PlayerEvent.BreakSpeed e) { ItemStack s = e.getEntity().getMainHandItem(); if (isCrystal(s) && CrystalToolItem.charges(s) > 0) e.setNewSpeed(e.getNewSpeed() * 1.25F); }
    /**
     * LOWEST priority lets this run after other break-speed listeners, and Math.max keeps any
     * higher speed they set. Speed is hardness × 100, so a log of hardness 2.0 gets 200. Blocks
     * with hardness 0 or below are left alone, and the position falls back to BlockPos.ZERO when
     * the event has none.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void instantTreeChop(PlayerEvent.BreakSpeed e) { if (!ExpansionData.is(e.getEntity().getMainHandItem(), "3rd_age_axe")) return; var state = e.getState(); boolean chunkyLog = state.is(BlockTags.LOGS); boolean osrsTree = state.getBlock() instanceof OsrsResourceBlock && state.getValue(OsrsResourceBlock.KIND).isTree(); if (!chunkyLog && !osrsTree) return; float hardness = state.getDestroySpeed(e.getEntity().level(), e.getPosition().orElse(net.minecraft.core.BlockPos.ZERO)); if (hardness > 0) e.setNewSpeed(Math.max(e.getNewSpeed(), hardness * 100F)); }

    /**
     * LOWEST priority together with the cancel check means a charge is drawn only for breaks that
     * still stand after other listeners have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void mined(BlockEvent.BreakEvent e) {
        if (e.isCanceled()) return;
        BlockState brokenState = e.getState();
        // OSRS resource blocks are skipped, so mining them never draws a crystal charge here.
        if (brokenState.is(ModBlocks.OSRS_RESOURCE.get())) return;
        if (e.getPlayer() instanceof ServerPlayer p) {
            boolean crystal = isCrystal(p.getMainHandItem());
            // Blocks that break instantly (hardness 0) do not draw a charge.
            if (crystal && brokenState.getDestroySpeed(p.level(), e.getPos()) > 0) CrystalToolItem.consume(p.getMainHandItem());
        }
    }

    /**
     * Rare weapon drops from player kills, owned by the killer.
     */
    @SubscribeEvent public static void loot(LivingDropsEvent e) {
        // Creative kills and entities tagged as ephemeral adventure mobs never roll a drop.
        if (!(e.getSource().getEntity() instanceof ServerPlayer p) || p.isCreative() || e.getEntity().getTags().contains("anotherscape_adventure_ephemeral")) return;
        String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getEntity().getType()).getPath();
        // brine_rat is checked first by exact id, while "turoth" and "kurask" match anywhere in
        // the id, so variants such as spiked_turoth also qualify. A kurask picks the sword or the
        // battleaxe with even odds.
        String item = id.equals("brine_rat") ? "brine_sabre" : id.contains("turoth") ? "leaf_bladed_spear" : id.contains("kurask") ? (p.getRandom().nextBoolean() ? "leaf_bladed_sword" : "leaf_bladed_battleaxe") : "";
        // The chance is 1 in 128 for brine_rat and 1 in 256 otherwise, so each kurask weapon comes
        // out at 1 in 512. The drop is marked with the killer before it is added.
        if (!item.isEmpty() && p.getRandom().nextInt(id.equals("brine_rat") ? 128 : 256) == 0){ ItemEntity s = new ItemEntity(p.serverLevel(),e.getEntity().getX(),e.getEntity().getY(),e.getEntity().getZ(),ExpansionData.stack(item,1)); GroupIronmanDropRules.markOwnedDrop(s, p); e.getDrops().add(s); }
    }

    public static void tick(ServerPlayer p) {
        if (equipped(p,"ring_of_endurance") && p.isSprinting() && !p.hasEffect(MobEffects.MOVEMENT_SPEED)) p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
        // Night vision for 260 ticks, granted only to sepulchre participants who carry a lantern,
        // and added again only once it has run out.
        if (SepulchreActivity.isParticipant(p) && ExpansionData.count(p, "hallowed_lantern") > 0 && !p.hasEffect(MobEffects.NIGHT_VISION)) p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false));
        // Salvage Magnet: pulls nearby pickable items in; each item picked up costs one stored charge.
        boolean hasMagnet = ExpansionData.is(p.getMainHandItem(), "salvage_magnet") || ExpansionData.is(p.getOffhandItem(), "salvage_magnet");
        if (hasMagnet) {
            // The radius grows the player's box by 6 on every side. TARGET_DELTA_X2 is compared
            // with squared distance, so items within 2 blocks are picked up. PULL is the speed, in
            // blocks per tick, given to items farther away.
            final int MAGNET_RADIUS = 6; final int TARGET_DELTA_X2 = 4; final double PULL = 0.35D;
            // When both hands hold a magnet, the main-hand stack supplies and stores the charges.
            ItemStack magnetStack = ExpansionData.is(p.getMainHandItem(), "salvage_magnet") ? p.getMainHandItem() : p.getOffhandItem();
            if (p.isSpectator() || !p.isAlive()) return;
            // A stack without the MagnetCharges tag reads as 0 and stops at the next check.
            int charges = magnetStack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag().getInt("MagnetCharges");
            if (charges <= 0) return;
            // Items still under pickup delay are left out, as they are for normal pickup.
            for (ItemEntity e : p.serverLevel().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(MAGNET_RADIUS), (ItemEntity other) -> other.isAlive() && !other.hasPickUpDelay())) {
                if (charges <= 0) break;
                // Items reserved for a different player's UUID are neither pulled nor picked up.
                if (e.getTarget() != null && !e.getTarget().equals(p.getUUID())) continue;
                if (!GroupIronmanDropRules.canPickup(p, e)) continue;
                if (!SkillCapeAccessEvents.canPickup(p, e)) continue;
                if (!p.hasLineOfSight(e)) continue;
                // Training reward items are touched only by their owner.
                if (e.getItem().getItem() instanceof TrainingRewardItem && !TrainingRewardItem.ownedBy(e.getItem(), p)) continue;
                int beforeCount = e.getItem().getCount();
                // One charge is spent only if the touch took something: the entity died or its
                // count dropped. A partial pickup into a nearly full inventory still costs a full
                // charge.
                if (e.distanceToSqr(p) < TARGET_DELTA_X2) { e.playerTouch(p); if (!e.isAlive() || e.getItem().getCount() < beforeCount) charges--; }
                else e.setDeltaMovement(p.position().add(0, 0.5, 0).subtract(e.position()).normalize().scale(PULL));
            }
            // A final copy is needed because the lambda below cannot capture the loop counter. The
            // count is written back even when no charge was spent.
            int remaining = charges;
            net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, magnetStack, tag -> tag.putInt("MagnetCharges", remaining));
        }
    }

    @SubscribeEvent public static void tooltip(ItemTooltipEvent e) {
        String id = ExpansionData.id(e.getItemStack());
        if (ExpansionData.is(e.getItemStack(), "3rd_age_axe")) e.getToolTip().add(Component.literal("Chops trees in one hit."));
        if (isCrystal(e.getItemStack())) e.getToolTip().add(Component.literal("Charged tools gather 25% faster (harpoon: Fishing 71). Charges: " + CrystalToolItem.charges(e.getItemStack())));
        if (id.startsWith("smiths_") || id.startsWith("carpenters_")) e.getToolTip().add(Component.literal("+0.5% skill XP per piece; full set +2.5%."));
        if (id.equals("colossal_blade")) e.getToolTip().add(Component.literal("Attack 60. Up to +25% damage against large creatures."));
        if (id.startsWith("leaf_bladed_")) e.getToolTip().add(Component.literal("Attack 55. +25% damage against Turoths and Kurasks."));
        if (id.equals("brine_sabre")) e.getToolTip().add(Component.literal("Attack 40. Brine Surge special requires being underwater."));
        // The void_ prefix also matches the top, robe and gloves, which fall to the default line
        // listing all helm bonuses.
        if (id.startsWith("void_")) {
            e.getToolTip().add(Component.literal("Set: Void helm + top + robe + gloves (glove slot or offhand)."));
            e.getToolTip().add(Component.literal(switch (id) {
                case "void_melee_helm" -> "Full set: +10% melee damage.";
                case "void_ranger_helm" -> "Full set: +10% ranged damage.";
                case "void_mage_helm" -> "Full set: +30% magic damage (Minecraft adaptation).";
                default -> "Helm bonuses: melee +10%, ranged +10%, magic +30% damage.";
            }));
        }
    }
}
