/*
 * Hooks the backpack mod's pickup handler, which is marked @Pseudo and unmapped so loading still
 * works when the mod is absent. Before the handler runs, BackpackAutomaticPickupRules decides
 * whether the backpack may take the item at all.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.compat.BackpackAutomaticPickupRules;

import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.common.CommonEventHandler", remap = false)
abstract class SophisticatedBackpacksPickupMixin {
    @Inject(method = "onItemPickup", at = @At("HEAD"), cancellable = true, remap = false)
    private void anotherscape$authorizePickupUpgrade(ItemEntityPickupEvent.Pre event, CallbackInfo callback) {
        // Skip the backpack pickup when the player may not take the item or it must bypass backpack storage.
        if (!BackpackAutomaticPickupRules.canTake(event.getPlayer(), event.getItemEntity())
                || BackpackAutomaticPickupRules.mustBypassBackpackStorage(event.getItemEntity())) {
            // Cancelling skips only the backpack handler. The pickup event object itself is left
            // unchanged.
            callback.cancel();
        }
    }
}
