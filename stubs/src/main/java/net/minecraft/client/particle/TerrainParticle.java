// Stand-in for Minecraft's net.minecraft.client.particle.TerrainParticle: a block-break particle of a block state.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends Particle {
    private final BlockState state;
    private final BlockPos pos;
    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, BlockState state, BlockPos pos) {
        super(level, x, y, z, xd, yd, zd);
        this.state = state; this.pos = pos;
    }
    /**
     * Returns this and changes nothing, where Minecraft picks the sprite from the block model of
     * the given state and position.
     */
    public TerrainParticle updateSprite(BlockState state, BlockPos pos) { return this; }
    public BlockState getState() { return state; }
    public BlockPos getPos() { return pos; }
}
