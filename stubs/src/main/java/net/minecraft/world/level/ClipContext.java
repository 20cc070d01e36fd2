// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: a ray through the stored blocks of a level, tested against their shapes.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Walks the ray from its start one grid boundary at a time and returns the first hit on a block's
 * shape joined with its fluid's shape, taking the nearest box of that shape. A ray that meets
 * nothing misses at its end.
 */
public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity)); }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext ctx) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = ctx; }
    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    /**
     * VISUAL and FALLDAMAGE_RESETTING take the outline shape here, unlike Minecraft, which gives
     * each its own shape.
     */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return block == Block.COLLIDER ? state.getCollisionShape(level, pos, collisionContext) : block == Block.OUTLINE ? state.getShape(level, pos, collisionContext) : state.getShape(level, pos, collisionContext); }
    /**
     * A matching fluid counts as a full cube in this stub, where Minecraft uses the fluid state's
     * own shape.
     */
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) { return fluid == Fluid.NONE || state.isEmpty() || fluid == Fluid.SOURCE_ONLY && !state.isSource() || fluid == Fluid.WATER && !state.is(net.minecraft.world.level.material.Fluids.WATER) && !state.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER) ? Shapes.empty() : Shapes.block(); }
    static BlockHitResult clip(BlockGetter level, ClipContext ctx) {
        Vec3 a = ctx.from, b = ctx.to, d = b.subtract(a);
        int x = (int) Math.floor(a.x), y = (int) Math.floor(a.y), z = (int) Math.floor(a.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tmx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (a.x - x) : a.x - x), tmy = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (a.y - y) : a.y - y), tmz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (a.z - z) : a.z - z);
        // The walk stops after 4096 blocks and then reports a miss, a cap that Minecraft's ray
        // does not have.
        for (int i = 0; i < 4096; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = hitIn(level, ctx, pos);
            if (hit != null) return hit;
            if (tmx > 1 && tmy > 1 && tmz > 1) break;
            if (tmx < tmy && tmx < tmz) { x += sx; tmx += tdx; } else if (tmy < tmz) { y += sy; tmy += tdy; } else { z += sz; tmz += tdz; }
        }
        Vec3 r = a.subtract(b);
        return BlockHitResult.miss(b, nearest(r.x, r.y, r.z), new BlockPos((int) Math.floor(b.x), (int) Math.floor(b.y), (int) Math.floor(b.z)));
    }
    private static BlockHitResult hitIn(BlockGetter level, ClipContext ctx, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = Shapes.or(ctx.getBlockShape(state, level, pos), ctx.getFluidShape(state.getFluidState(), level, pos));
        Vec3 best = null; AABB bestBox = null;
        for (AABB box : shape.toAabbs()) {
            AABB moved = box.move(pos);
            Optional<Vec3> p = moved.contains(ctx.from) ? Optional.of(ctx.from) : moved.clip(ctx.from, ctx.to);
            if (p.isPresent() && (best == null || p.get().distanceToSqr(ctx.from) < best.distanceToSqr(ctx.from))) { best = p.get(); bestBox = moved; }
        }
        if (best == null) return null;
        boolean inside = bestBox.contains(ctx.from);
        return new BlockHitResult(best, face(bestBox, best, ctx.to.subtract(ctx.from)), pos, inside);
    }
    private static Direction face(AABB box, Vec3 p, Vec3 d) {
        double e = 1.0E-7;
        if (Math.abs(p.x - box.minX) < e && d.x > 0) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e && d.x < 0) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e && d.y > 0) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e && d.y < 0) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < e && d.z > 0) return Direction.NORTH;
        if (Math.abs(p.z - box.maxZ) < e && d.z < 0) return Direction.SOUTH;
        return nearest(-d.x, -d.y, -d.z);
    }
    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
