/*
 * Replaces the far depth plane returned by GameRenderer.getDepthFar while the client is in the
 * OSRS map dimension. Vanilla computes its value first, and that value goes into
 * OsrsDistantView.farPlane together with the effective render distance.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.client.map.OsrsDistantView;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
abstract class OsrsDistantProjectionMixin {
    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void anotherscape$includeDistantScene(CallbackInfoReturnable<Float> callback) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, or in any other dimension, the hook returns early and the vanilla
        // far plane stands unchanged.
        if (minecraft.level == null || !minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return;
        callback.setReturnValue(OsrsDistantView.farPlane(true, minecraft.options.getEffectiveRenderDistance(), callback.getReturnValueF()));
    }
}
