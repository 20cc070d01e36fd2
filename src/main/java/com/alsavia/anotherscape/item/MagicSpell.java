/*
 * Table of per-weapon spell settings that MagicWeaponItem reads when it charges, prices and fires
 * a projectile. Each constant fixes the projectile item and texture, impact values, flight values,
 * an optional status effect, the charge time and a rune cost map. The cost maps are built by
 * costs() while the enum initialises, so a malformed pair list fails class initialisation instead
 * of surfacing later at cast time.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.magic.RuneType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;

public enum MagicSpell {
    /**
     * Arguments follow the constructor order: projectile item, texture, damage, speed, range,
     * arcBoost, gravity, explosionPower, heal, areaRadius, effect, effect duration, effect
     * amplifier, chargeTicks, rune costs.
     */
    AHRIMS_STAFF(MagicProjectileItems.MAGIC_PROJECTILE_RED, "standard_magic_projectile", 7.0f, 1.35f, 14, 0.24f, 0.047, 0.0f, 0.0f, 1.0,
            MobEffects.WEAKNESS, 100, 0, 9, costs(RuneType.AIR, 2, RuneType.DEATH, 1, RuneType.BLOOD, 1)),
    ANCIENT_SCEPTRE(MagicProjectileItems.MAGIC_PROJECTILE_RED, "standard_magic_projectile", 8.0f, 1.4f, 14, 0.24f, 0.046, 0.0f, 0.0f, 1.5,
            MobEffects.MOVEMENT_SLOWDOWN, 100, 1, 9, costs(RuneType.WATER, 3, RuneType.DEATH, 2, RuneType.BLOOD, 2)),
    BONE_STAFF(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE, "warped_sceptre_projectile", 6.0f, 1.3f, 11, 0.27f, 0.05, 0.0f, 0.0f, 0.0,
            MobEffects.WEAKNESS, 80, 0, 8, costs(RuneType.CHAOS, 1)),
    DAWNBRINGER(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE, "magic_projectile_orange", 24.0f, 1.4f, 18, 0.22f, 0.035, 0.0f, 0.0f, 0.0,
            null, 0, 0, 6, costs()),
    DRAGON_HUNTER_WAND(MagicProjectileItems.MAGIC_PROJECTILE_RED, "standard_magic_projectile", 9.0f, 1.35f, 12, 0.25f, 0.048, 0.0f, 0.0f, 0.0,
            MobEffects.WEAKNESS, 80, 0, 8, costs(RuneType.AIR, 2, RuneType.FIRE, 3, RuneType.WRATH, 1)),
    EYE_OF_AYAK(MagicProjectileItems.AYAK_PROJECTILE, "ayak_projectile", 8.0f, 1.55f, 14, 0.24f, 0.046, 1.1f, 0.0f, 0.0,
            MobEffects.GLOWING, 80, 0, 6, costs(RuneType.MIND, 1, RuneType.COSMIC, 2, RuneType.ASTRAL, 2)),
    PURGING_STAFF(MagicProjectileItems.MAGIC_PROJECTILE_RED, "standard_magic_projectile", 8.0f, 1.3f, 64, 0.26f, 0.05, 0.0f, 0.0f, 1.75,
            MobEffects.WEAKNESS, 100, 0, 9, costs(RuneType.FIRE, 4, RuneType.CHAOS, 1, RuneType.SOUL, 1)),
    SANGUINESTI_STAFF(MagicProjectileItems.MAGIC_PROJECTILE_RED, "sang_projectile", 7.0f, 1.4f, 64, 0.24f, 0.047, 0.0f, 1.0f, 0.0,
            null, 0, 0, 11, costs(RuneType.BLOOD, 3)),
    HOLY_SANGUINESTI_STAFF(MagicProjectileItems.MAGIC_PROJECTILE_RED, "sang_projectile", 8.0f, 1.5f, 64, 0.23f, 0.046, 0.0f, 1.5f, 0.0,
            MobEffects.GLOWING, 60, 0, 10, costs(RuneType.BLOOD, 3, RuneType.SOUL, 1)),
    LITHIC_SCEPTRE(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE, "warped_sceptre_projectile", 8.0f, 1.4f, 12, 0.25f, 0.048, 0.0f, 0.0f, 0.0,
            MobEffects.WEAKNESS, 60, 0, 8, costs(RuneType.EARTH, 3, RuneType.BODY, 1)),
    SHADOW(MagicProjectileItems.SHADOW_CLAW_PROJECTILE, "tumekens_shadow_projectile", 10.0f, 1.35f, 64, 0.18f, 0.012, 0.7f, 0.0f, 1.25,
            null, 0, 0, 14, costs(RuneType.CHAOS, 5, RuneType.SOUL, 2)),
    CORRUPTED_SHADOW(MagicProjectileItems.SHADOW_CLAW_CORRUPTED_PROJECTILE, "tumekens_shadow_projectile", 12.0f, 1.45f, 64, 0.18f, 0.012, 0.9f, 0.0f, 1.5,
            MobEffects.WITHER, 80, 0, 12, costs(RuneType.CHAOS, 5, RuneType.SOUL, 3)),
    SHADOWFLAME_QUADRANT(MagicProjectileItems.FIRE_SURGE_PROJECTILE, "fire_surge_projectile", 9.0f, 1.5f, 14, 0.24f, 0.047, 0.0f, 0.0f, 1.0,
            MobEffects.WITHER, 60, 0, 9, costs()),
    TRIDENT_OF_THE_SEAS(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE, "trident_of_the_seas_projectile", 7.0f, 1.45f, 12, 0.24f, 0.048, 0.0f, 0.0f, 0.0,
            null, 0, 0, 8, costs(RuneType.FIRE, 5, RuneType.CHAOS, 1, RuneType.DEATH, 1)),
    TRIDENT_OF_THE_SWAMP(MagicProjectileItems.MAGIC_PROJECTILE_RED, "trident_of_the_swamp_projectile", 8.0f, 1.45f, 12, 0.24f, 0.048, 0.0f, 0.0f, 0.0,
            MobEffects.POISON, 100, 0, 9, costs(RuneType.FIRE, 5, RuneType.CHAOS, 1, RuneType.DEATH, 1)),
    TWINFLAME_STAFF(MagicProjectileItems.FIRE_SURGE_PROJECTILE, "fire_surge_projectile", 8.0f, 1.55f, 13, 0.25f, 0.048, 1.0f, 0.0f, 1.0,
            MobEffects.MOVEMENT_SLOWDOWN, 60, 0, 12, costs(RuneType.AIR, 3, RuneType.FIRE, 4, RuneType.WRATH, 1)),
    WARPED_SCEPTRE(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE, "warped_sceptre_projectile", 6.0f, 1.25f, 10, 0.28f, 0.052, 0.0f, 0.0f, 2.5,
            MobEffects.MOVEMENT_SLOWDOWN, 100, 1, 8, costs(RuneType.EARTH, 5, RuneType.CHAOS, 1));

    /**
     * Kept as a supplier and resolved on every projectileItem() call, so the item is looked up
     * when a projectile is built rather than when the enum is created.
     */
    private final Supplier<? extends Item> projectileItem;
    private final String projectileTexture;
    private final float damage;
    private final float speed;
    /**
     * Passed with gravity to the projectile's configureFlight when it is spawned.
     */
    private final int rangeBlocks;
    /**
     * Added to the y component of the aim before normalising, weighted by 0.65 + 0.35 × cast scale
     * in MagicWeaponItem.arcedDirection.
     */
    private final float arcBoost;
    private final double gravity;
    /**
     * explosionPower and heal are multiplied by the cast scale when the projectile is configured;
     * areaRadius is passed unscaled.
     */
    private final float explosionPower;
    private final float heal;
    private final double areaRadius;
    /**
     * May be null with duration 0, as for DAWNBRINGER, SANGUINESTI_STAFF, SHADOW and
     * TRIDENT_OF_THE_SEAS.
     */
    private final Holder<MobEffect> effect;
    private final int effectDuration;
    private final int effectAmplifier;
    /**
     * Serves as both the full-charge time and the minimum hold in MagicWeaponItem; the shown
     * values run from 6 to 14 ticks, all under its 60-tick use limit.
     */
    private final int chargeTicks;
    /**
     * Unmodifiable map from costs(); it is empty for DAWNBRINGER and SHADOWFLAME_QUADRANT.
     */
    private final Map<RuneType, Integer> runeCosts;

    /**
     * Stores every value as given; only the rune cost map is checked, inside costs().
     */
    MagicSpell(
            Supplier<? extends Item> projectileItem,
            String projectileTexture,
            float damage,
            float speed,
            int rangeBlocks,
            float arcBoost,
            double gravity,
            float explosionPower,
            float heal,
            double areaRadius,
            Holder<MobEffect> effect,
            int effectDuration,
            int effectAmplifier,
            int chargeTicks,
            Map<RuneType, Integer> runeCosts
    ) {
        this.projectileItem = projectileItem;
        this.projectileTexture = projectileTexture;
        this.damage = damage;
        this.speed = speed;
        this.rangeBlocks = rangeBlocks;
        this.arcBoost = arcBoost;
        this.gravity = gravity;
        this.explosionPower = explosionPower;
        this.heal = heal;
        this.areaRadius = areaRadius;
        this.effect = effect;
        this.effectDuration = effectDuration;
        this.effectAmplifier = effectAmplifier;
        this.chargeTicks = chargeTicks;
        this.runeCosts = runeCosts;
    }

    public Item projectileItem() {
        return projectileItem.get();
    }

    public String projectileTexture() {
        return projectileTexture;
    }

    public float damage() {
        return damage;
    }

    public float speed() {
        return speed;
    }

    public int rangeBlocks() {
        return rangeBlocks;
    }

    public float arcBoost() {
        return arcBoost;
    }

    public double gravity() {
        return gravity;
    }

    public float explosionPower() {
        return explosionPower;
    }

    public float heal() {
        return heal;
    }

    public double areaRadius() {
        return areaRadius;
    }

    public Holder<MobEffect> effect() {
        return effect;
    }

    public int effectDuration() {
        return effectDuration;
    }

    public int effectAmplifier() {
        return effectAmplifier;
    }

    public int chargeTicks() {
        return chargeTicks;
    }

    public Map<RuneType, Integer> runeCosts() {
        return runeCosts;
    }

    /**
     * Turns alternating rune/quantity arguments into a map, e.g. costs(AIR, 2, DEATH, 1, BLOOD, 1)
     * gives {AIR=2, DEATH=1, BLOOD=1} and costs() gives an empty map. Arguments of the wrong type
     * fail their casts with ClassCastException.
     */
    private static Map<RuneType, Integer> costs(Object... values) {
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException("Rune costs require rune/quantity pairs");
        }
        EnumMap<RuneType, Integer> costs = new EnumMap<>(RuneType.class);
        for (int index = 0; index < values.length; index += 2) {
            RuneType rune = (RuneType) values[index];
            int quantity = (Integer) values[index + 1];
            // put returns the earlier value when a rune repeats, so duplicates are rejected
            // together with zero or negative quantities.
            if (quantity <= 0 || costs.put(rune, quantity) != null) {
                throw new IllegalArgumentException("Invalid rune cost for " + rune);
            }
        }
        // EnumMap iterates in RuneType declaration order, not in argument order.
        return Collections.unmodifiableMap(costs);
    }
}
