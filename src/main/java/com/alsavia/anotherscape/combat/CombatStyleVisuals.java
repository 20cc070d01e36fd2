/*
 * Supplies one dust particle per combat style (blue magic, green ranged, red melee) and spawns a
 * burst of melee dust on a struck entity. particleFor maps a RunicEnchantingLogic style to a
 * shared constant; spawnMeleeImpact sizes the burst from the target's hitbox and sends it from the
 * server level.
 */
package com.alsavia.anotherscape.combat;

import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

public final class CombatStyleVisuals {
    public static final DustParticleOptions MAGIC =
            new DustParticleOptions(new Vector3f(0.08F, 0.34F, 1.0F), 1.25F);
    public static final DustParticleOptions RANGED =
            new DustParticleOptions(new Vector3f(0.06F, 0.82F, 0.18F), 1.25F);
    public static final DustParticleOptions MELEE =
            new DustParticleOptions(new Vector3f(1F, 0.18F, 0.035F), 1.25F);

    private CombatStyleVisuals() {
    }

    public static DustParticleOptions particleFor(RunicEnchantingLogic.CombatStyle style) {
        // With no default, this switch expression must name every style to compile.
        return switch (style) {
            case MAGIC -> MAGIC;
            case RANGED -> RANGED;
            case MELEE -> MELEE;
        };
    }

    public static void spawnMeleeImpact(ServerLevel level, Entity target) {
        // Spread follows the hitbox within fixed limits: width 0.6 gives 0.27, width 4 is capped
        // at 0.8; height 1.8 gives 0.63.
        double horizontalSpread = Math.max(0.22D, Math.min(0.80D, target.getBbWidth() * 0.45D));
        double verticalSpread = Math.max(0.28D, Math.min(1.00D, target.getBbHeight() * 0.35D));
        // Twelve particles centred at 55% of the hitbox height, with speed 0.025.
        level.sendParticles(MELEE,
                target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(),
                12, horizontalSpread, verticalSpread, horizontalSpread, 0.025D
        );
    }
}
