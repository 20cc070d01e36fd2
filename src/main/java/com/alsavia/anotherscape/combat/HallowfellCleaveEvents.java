/*
 * After a player's direct melee blow with the Hallowfell item lands on the server, hits up to two
 * more living entities in a short zone in front of the player. onLivingDamagePost gathers
 * candidates from a box around the attacker and filters them with isEligible and
 * HallowfellCleaveRules. It then hurts them in order of closeness to the first target, using the
 * same damage source at half the landed amount.
 */
package com.alsavia.anotherscape.combat;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Every landed Hallowfell blow also strikes the two living enemies nearest
 * the primary target inside a narrow frontal arc.
 */
public final class HallowfellCleaveEvents {
    private static final ResourceLocation HALLOWFELL = ResourceLocation.fromNamespaceAndPath(
            "anotherscape", "hallowfell");

    /**
     * True only while this thread runs the secondary-hit loop; candidate.hurt raises this same
     * event again, and without the flag each extra hit would start its own cleave.
     */
    private static final ThreadLocal<Boolean> APPLYING_CLEAVE =
            ThreadLocal.withInitial(() -> false);

    private HallowfellCleaveEvents() {
    }

    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        DamageSource source = event.getSource();
        if (APPLYING_CLEAVE.get() || event.getNewDamage() <= 0.0F
                || event.getEntity().level().isClientSide()) return;
        // Projectile and indirect hits are skipped, because the direct entity must be the
        // attacking player.
        if (!(source.getEntity() instanceof Player attacker)
                || source.getDirectEntity() != attacker) return;

        ItemStack weapon = source.getWeaponItem();
        // When the source carries no weapon stack, the main-hand item is checked instead.
        if (weapon == null || weapon.isEmpty()) weapon = attacker.getMainHandItem();
        if (weapon.isEmpty()
                || !HALLOWFELL.equals(BuiltInRegistries.ITEM.getKey(weapon.getItem()))) return;

        LivingEntity primary = event.getEntity();
        Vec3 look = attacker.getLookAngle();
        // The box only narrows the search; the real shape is decided by isInCleaveArea.
        AABB searchArea = attacker.getBoundingBox()
                .inflate(HallowfellCleaveRules.FORWARD_REACH, 1.5D,
                        HallowfellCleaveRules.FORWARD_REACH);

        List<LivingEntity> candidates = attacker.level().getEntitiesOfClass(
                LivingEntity.class, searchArea,
                candidate -> isEligible(attacker, primary, candidate, source)
                        && isInsideCleave(attacker, candidate, look));
        // Entity id breaks distance ties, so the order does not depend on how the level lists
        // entities.
        candidates.sort(Comparator
                .<LivingEntity>comparingDouble(candidate ->
                        primary.distanceToSqr(candidate))
                .thenComparingInt(Entity::getId));

        // For example, a 9-point blow gives 4.5 to each secondary target.
        float secondaryDamage = HallowfellCleaveRules.secondaryDamage(event.getNewDamage());
        APPLYING_CLEAVE.set(true);
        try {
            // Only hits that actually land count towards the secondary target cap.
            int hits = 0;
            for (LivingEntity candidate : candidates) {
                // A hurt that returns false does not use up one of the two slots, so the next
                // candidate is tried.
                if (candidate.hurt(source, secondaryDamage)
                        && ++hits >= HallowfellCleaveRules.MAX_SECONDARY_TARGETS) break;
            }
        } finally {
            APPLYING_CLEAVE.remove();
        }
    }

    private static boolean isEligible(Player attacker,
            LivingEntity primary, LivingEntity candidate, DamageSource source) {
        return candidate != attacker
                && candidate != primary
                && candidate.isAlive()
                && candidate.isAttackable()
                && !candidate.isAlliedTo(attacker)
                && !candidate.isInvulnerableTo(source)
                && attacker.hasLineOfSight(candidate)
                && (!(candidate instanceof Player player) || attacker.canHarmPlayer(player));
    }

    private static boolean isInsideCleave(Player attacker,
            LivingEntity candidate, Vec3 look) {
        // Only x and z of the feet positions are compared, so height matters only through the
        // 1.5-block search box.
        Vec3 offset = candidate.position().subtract(attacker.position());
        return HallowfellCleaveRules.isInCleaveArea(look.x, look.z, offset.x, offset.z);
    }
}
