/*
 * Wraps vanilla crossbow shooting to add a sound. Before delegating, it records whether the
 * crossbow held charged projectiles. After the shot, on the server only, it plays the ACB_SPEC
 * sound at half volume at the shooter when that shot left the crossbow uncharged.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

/**
 * Crossbow that plays the special-attack sound when a loaded shot leaves it uncharged.
 */
public final class AcbSpecCrossbowItem extends CrossbowItem {
    private static final float ACB_SPEC_VOLUME = 0.5F;

    public AcbSpecCrossbowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack crossbow,
            float velocity, float inaccuracy, @Nullable LivingEntity target) {
        // This must be read before super.performShooting, because the vanilla shot clears the
        // charged projectiles.
        boolean wasLoaded = !crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY).isEmpty();
        super.performShooting(level, shooter, hand, crossbow, velocity, inaccuracy, target);
        // The sound plays only on the server. The null player argument sends it to every nearby
        // client, the shooter included, so it plays once per shot.
        if (wasLoaded && !level.isClientSide() && !isCharged(crossbow)) {
            level.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                    (SoundEvent) ModSounds.ACB_SPEC.get(), shooter.getSoundSource(), ACB_SPEC_VOLUME, 1.0F);
        }
    }
}
