/*
 * Defines an invisible block that carries OSRS traversal data in its state. The selection outline
 * comes from OsrsAgilityTeleports for interactive positions in the OSRS dimension, and otherwise
 * from the LINK flag. Collision is always empty. A server player inside a LINK cell is passed,
 * with the cell's PLANE, to OsrsMapTraversal.enterIntermapLink. A WATERLOGGED state reports source
 * water and keeps scheduling water ticks, so the held water behaves as it would in a vanilla
 * waterlogged block.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityTeleports;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible, walk-through marker of OSRS map traversal. PLANE is the OSRS plane (0 to 3) the cell
 * belongs to. LINK cells move a player who touches them through OsrsMapTraversal; COURSE marks the
 * links that agility courses placed. WATERLOGGED records source water the marker replaced.
 */
public final class OsrsMapTraversalBlock extends Block {
    /**
     * Read by both getShape and entityInside, so a LINK cell can be aimed at and also triggers the
     * intermap move.
     */
    public static final BooleanProperty LINK = BooleanProperty.create("link");
    public static final BooleanProperty COURSE = BooleanProperty.create("course");
    /**
     * Setting a value outside 0 to 3 on this property throws, so callers must clamp the plane
     * first.
     */
    public static final IntegerProperty PLANE = IntegerProperty.create("plane", 0, 3);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public OsrsMapTraversalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every cell placed without explicit values is a plain, dry, plane-0 cell that does
        // nothing when touched.
        registerDefaultState(stateDefinition.any()
                .setValue(LINK, false)
                .setValue(COURSE, false)
                .setValue(PLANE, 0)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * The Level check matters because the BlockGetter is not always a full level; in that case the
     * agility lookup is skipped and only LINK decides the shape.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Agility obstacles get their own outline so they can be aimed at; other links are a
        // whole cell, and plain traversal cells cannot be selected.
        if (level instanceof Level world && world.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && OsrsAgilityTeleports.isInteractivePosition(pos)) {
            return OsrsAgilityTeleports.shape(pos);
        }
        return state.getValue(LINK) ? Shapes.block() : Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The empty collision lets players walk through the cell, while the game still calls
        // entityInside for each block position overlapping an entity's box.
        return Shapes.empty();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only server players are moved; on the client no entity is a ServerPlayer, so nothing
        // happens there.
        if (state.getValue(LINK) && entity instanceof ServerPlayer player) {
            OsrsMapTraversal.enterIntermapLink(player, pos, state.getValue(PLANE));
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            // Scheduling a water tick on every neighbour change lets the held source spread into
            // cells that open up next to it.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A non-falling water source is reported only while WATERLOGGED is set, so the marker and
        // the water share one cell.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All four properties must be registered here, or setting the default state in the
        // constructor would fail.
        builder.add(LINK, COURSE, PLANE, WATERLOGGED);
    }
}
