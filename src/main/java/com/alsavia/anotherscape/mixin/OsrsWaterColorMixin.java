/*
 * Lets OsrsWaterColors override the averaged biome water tint for each block position. The hook
 * runs before vanilla blending, and when it supplies a color it cancels the blend entirely.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.client.map.OsrsWaterColors;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BiomeColors.class)
abstract class OsrsWaterColorMixin {
    @Inject(method = "getAverageWaterColor", at = @At("HEAD"), cancellable = true)
    private static void anotherscape$swampWater(BlockAndTintGetter level, BlockPos pos, CallbackInfoReturnable<Integer> callback) {
        int color = OsrsWaterColors.color(pos);
        // A negative result means no override for this position. Any value of zero or more,
        // including 0, replaces the vanilla average.
        if (color >= 0) callback.setReturnValue(color);
    }
}
