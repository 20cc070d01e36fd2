// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", false);
    public static final FlowingFluid WATER = FlowingFluid.pair("water"), FLOWING_WATER = WATER.getFlowing(), LAVA = FlowingFluid.pair("lava"), FLOWING_LAVA = LAVA.getFlowing();
}
