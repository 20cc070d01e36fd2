// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: a fluid with source and flowing forms.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private FlowingFluid other;
    FlowingFluid(String name, boolean source) { super(name, source); }
    static FlowingFluid pair(String name) { FlowingFluid s = new FlowingFluid(name, true), f = new FlowingFluid(name, false); s.other = f; f.other = s; return s; }
    /**
     * Lava always waits 30 ticks here, while Minecraft's lava uses 10 in ultra-warm dimensions.
     */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return name.equals("lava") ? 30 : 5; }
    public FlowingFluid getSource() { return source ? this : other; }
    public FlowingFluid getFlowing() { return source ? other : this; }
    public FluidState getSource(boolean falling) { return getSource().defaultFluidState(); }
}
