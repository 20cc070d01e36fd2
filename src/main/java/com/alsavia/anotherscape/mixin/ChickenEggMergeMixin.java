/*
 * Blocks merging of two dropped item entities when GroupIronmanDropRules marks exactly one of them
 * as a naturally laid egg. Cancelling at HEAD skips the vanilla merge attempt entirely. Pairs that
 * agree, both laid or both not, merge as usual.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.player.GroupIronmanDropRules;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
abstract class ChickenEggMergeMixin {
    @Inject(method = "tryToMerge", at = @At("HEAD"), cancellable = true)
    private void anotherscape$preserveLaidEggProvenance(ItemEntity other, CallbackInfo callback) {
        if (GroupIronmanDropRules.isNaturallyLaidEgg((ItemEntity) (Object) this)
                != GroupIronmanDropRules.isNaturallyLaidEgg(other)) {
            callback.cancel();
        }
    }
}
