/*
 * Gives a player ownership of the items a boat drops when that player's hit breaks it. The
 * redirect replaces VehicleEntity.hurt's call to destroy. For a Boat hit by a ServerPlayer, drops
 * spawned during destroy are captured into a local list, tagged through GroupIronmanDropRules,
 * then released. Every other vehicle or damage source goes straight to destroy.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.player.GroupIronmanDropRules;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.VehicleEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(VehicleEntity.class)
abstract class BoatDropOwnershipMixin {
    @Shadow
    protected abstract void destroy(DamageSource source);

    @Redirect(
            method = "hurt",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/vehicle/VehicleEntity;destroy(Lnet/minecraft/world/damagesource/DamageSource;)V"))
    private void anotherscape$ownBrokenBoat(VehicleEntity vehicle, DamageSource source) {
        if ((Object) vehicle instanceof Boat && source.getEntity() instanceof ServerPlayer player) {
            Collection<ItemEntity> drops = new ArrayList<>();
            // captureDrops swaps in the local list and returns the capture list that was active
            // before, which has to be put back afterwards.
            Collection<ItemEntity> previous = vehicle.captureDrops(drops);
            try {
                destroy(source);
            } finally {
                // Restoring in finally keeps the capture state right even if destroy throws; drops
                // collected up to that point are still tagged and released.
                vehicle.captureDrops(previous);
                for (ItemEntity drop : drops) {
                    GroupIronmanDropRules.markOwnedDrop(drop, player);
                    // When an outer capture was already running, the drops join its list and that
                    // caller spawns them; otherwise they are added to the world here.
                    if (previous != null) {
                        previous.add(drop);
                    } else {
                        vehicle.level().addFreshEntity(drop);
                    }
                }
            }
            return;
        }

        destroy(source);
    }
}
