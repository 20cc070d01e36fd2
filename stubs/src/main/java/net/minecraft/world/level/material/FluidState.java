// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid fluid;
    FluidState(Fluid fluid) { this.fluid = fluid; }
    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return !isEmpty() && fluid.source; }
    /**
     * Every flowing state reports 7 here, while Minecraft reads a flowing fluid's amount from the
     * level property of its state.
     */
    public int getAmount() { return isEmpty() ? 0 : fluid.source ? 8 : 7; }
    public float getOwnHeight() { return getAmount() / 9.0F; }
    public float getHeight(BlockGetter level, BlockPos pos) { return getOwnHeight(); }
    public boolean is(Fluid f) { return f == fluid; }
    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && tag.location().getPath().equals(fluid.name); }
    public boolean is(Holder<Fluid> h) { return h.value() == fluid; }
    public BlockState createLegacyBlock() { return fluid.name.equals("water") ? Blocks.WATER.defaultBlockState() : fluid.name.equals("lava") ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState(); }
    @Override public String toString() { return "FluidState{" + fluid + "}"; }
}
