// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: the kind of a fluid (water, lava).
package net.neoforged.neoforge.fluids;

public class FluidType {
    private final String name;
    public FluidType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
