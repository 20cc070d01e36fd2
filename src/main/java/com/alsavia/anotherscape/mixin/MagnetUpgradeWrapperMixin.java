/*
 * Filters what a Sophisticated Core magnet upgrade may pull into a backpack, before the upgrade's
 * own insert runs. Items the player may not take are refused. Coins that CoinEconomyEvents
 * collects are reported as inserted, and items marked to bypass backpack storage are refused.
 * Anything else falls through to the upgrade's normal insert.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.compat.BackpackAutomaticPickupRules;
import com.alsavia.anotherscape.economy.CoinEconomyEvents;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets this mixin apply only when that class is present, and remap is off because the
 * target is mod code outside the game's mappings.
 */
@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.upgrades.magnet.MagnetUpgradeWrapper",
        remap = false)
abstract class MagnetUpgradeWrapperMixin {
    @Inject(method = "tryToInsertItem",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void anotherscape$authorizeRemotePickup(Player player,
                                                    ItemEntity item,
                                                    CallbackInfoReturnable<Boolean> callback) {
        if (!BackpackAutomaticPickupRules.canTake(player, item)) {
            callback.setReturnValue(false);
            return;
        }
        // The null check guards only the coin step; canTake above receives the player as given.
        if (player != null && CoinEconomyEvents.collectCoinPickup(player, item)) {
            callback.setReturnValue(true);
            return;
        }
        // Reached only for permitted items that were not taken as coins.
        if (BackpackAutomaticPickupRules.mustBypassBackpackStorage(item)) {
            callback.setReturnValue(false);
        }
    }
}
