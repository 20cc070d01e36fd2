// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes: the vanilla placement rules.
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    SpawnPlacementType IN_WATER = (level, pos, type) -> !level.getFluidState(pos).isEmpty();
    /**
     * This accepts any fluid, water too; the game demands lava.
     */
    SpawnPlacementType IN_LAVA = (level, pos, type) -> !level.getFluidState(pos).isEmpty();
    SpawnPlacementType ON_GROUND = (level, pos, type) -> !level.getBlockState(pos.below()).isAir() && level.getBlockState(pos).isAir();
}
