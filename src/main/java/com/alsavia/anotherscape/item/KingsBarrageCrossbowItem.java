/*
 * Crossbow that fires each loaded projectile twice. On the server, just before vanilla shooting,
 * the charged projectiles are swapped for a doubled list in which each projectile is followed by
 * an intangible copy, and the original load is put back afterwards if the crossbow is still
 * charged. shootProjectile moves shots that arrive with a zero angle out to either side.
 */
package com.alsavia.anotherscape.item;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

public final class KingsBarrageCrossbowItem extends CrossbowItem {
    private static final float BASE_HALF_SPREAD_DEGREES = 2.5F;

    public KingsBarrageCrossbowItem(Properties properties) {
        super(properties);
    }

    @Override
    public void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack crossbow,
                                float velocity, float inaccuracy, @Nullable LivingEntity target) {
        ChargedProjectiles original = crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES,
                ChargedProjectiles.EMPTY);
        // The doubling happens only on the server and only when something is loaded; the client
        // path stays as it is in vanilla.
        boolean expanded = level instanceof ServerLevel && !original.isEmpty();
        if (expanded) {
            crossbow.set(DataComponents.CHARGED_PROJECTILES, doubleVolley(original));
        }
        // The finally block makes the restore check run even if the vanilla shot throws.
        try {
            super.performShooting(level, shooter, hand, crossbow, velocity, inaccuracy, target);
        } finally {
            if (expanded && isCharged(crossbow)) {
                // Put the original load back if the doubled volley is still on the crossbow.
                crossbow.set(DataComponents.CHARGED_PROJECTILES, original);
            }
        }
    }

    @Override
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int projectileIndex, float velocity,
                                    float inaccuracy, float angle, @Nullable LivingEntity target) {
        float volleyAngle = angle;
        // Only index 0 goes to the negative side, and every other zero-angle shot goes to the
        // positive side. For example, one bolt doubled into indices 0 and 1 flies at -2.5 and +2.5
        // degrees.
        if (angle == 0.0F) {
            // Split the centred shot to either side.
            volleyAngle = projectileIndex == 0 ? -BASE_HALF_SPREAD_DEGREES : BASE_HALF_SPREAD_DEGREES;
        }
        super.shootProjectile(shooter, projectile, projectileIndex, velocity, inaccuracy, volleyAngle, target);
    }

    private static ChargedProjectiles doubleVolley(ChargedProjectiles original) {
        List<ItemStack> loaded = original.getItems();
        // Each original is followed by its bonus copy, so a load of a becomes a, a-copy and the
        // list size doubles.
        List<ItemStack> doubled = new ArrayList<>(loaded.size() * 2);
        for (ItemStack projectile : loaded) {
            // The stacks are copied so the new component shares nothing with the original load
            // that may be put back later.
            doubled.add(projectile.copy());
            ItemStack bonusProjectile = projectile.copy();
            // Bonus copies cannot be picked up.
            bonusProjectile.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
            doubled.add(bonusProjectile);
        }
        return ChargedProjectiles.of(doubled);
    }
}
