// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid kind (empty, water, lava).
package net.minecraft.world.level.material;

public class Fluid {
    final String name;
    final boolean source;
    private final FluidState defaultState;
    Fluid(String name, boolean source) { this.name = name; this.source = source; this.defaultState = new FluidState(this); }
    public FluidState defaultFluidState() { return defaultState; }
    @Override public String toString() { return (source ? "" : "flowing_") + name; }
}
