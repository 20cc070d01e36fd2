/*
 * In the OSRS map dimension, ocean monument pieces use the top of the box being filled as their
 * waterline instead of the world sea level. Every y in that box then lies below the value
 * generateWaterBox compares against. Other dimensions keep the level's own sea level.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces$OceanMonumentPiece")
abstract class OceanMonumentWaterlineMixin {
    @Redirect(method = "generateWaterBox",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/WorldGenLevel;getSeaLevel()I"))
    private int anotherscape$waterline(WorldGenLevel receiver,
                                       WorldGenLevel level,
                                       BoundingBox box,
                                       int x1,
                                       int y1,
                                       int z1,
                                       int x2,
                                       int y2,
                                       int z2) {
        // A box with maxY 48 gives 49, one above its highest block. The extra parameters are
        // generateWaterBox's arguments captured by the redirect, and only box is used.
        return level.getLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                ? box.maxY() + 1
                : receiver.getSeaLevel();
    }
}
