/*
 * Invisible map collision cells carry their box in the BOUNDS state as three decimal digits, each
 * picking a quarter-block span per axis, and expose an outline only where some feature needs the
 * player to target them. Right-clicks go first to features keyed by world position (webs,
 * skilling-boss entrances, raid spots, boats) and otherwise toggle a door. A door is the
 * flood-filled group of connected unmoved DOOR cells; opening marks every cell OPEN and fills the
 * space each cell swings into with MOVED panel cells, and closing removes those panels before
 * marking the cells closed. Panels are placed only into air or merged into existing panels, so
 * other blocks are left as they are.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.arena.CoxRaidFlow;
import com.alsavia.anotherscape.arena.GwdDungeonSystem;
import com.alsavia.anotherscape.arena.RaidRewards;
import com.alsavia.anotherscape.arena.ToaRaidFlow;
import com.alsavia.anotherscape.arena.TobRaidFlow;
import com.alsavia.anotherscape.compat.WaystoneCompat;
import com.alsavia.anotherscape.item.ClueFurnitureSearch;
import com.alsavia.anotherscape.minigame.BarrowsEncounter;
import com.alsavia.anotherscape.minigame.SkillingBossEvents;
import com.alsavia.anotherscape.world.osrs.HamHideoutPlatform;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityShortcuts;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityTeleports;
import com.alsavia.anotherscape.world.osrs.OsrsDoorSwing;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelNetwork;
import com.alsavia.anotherscape.world.osrs.OsrsWebs;
import com.alsavia.anotherscape.world.osrs.TemporossArena;
import com.alsavia.anotherscape.world.osrs.TemporossEntrance;
import com.alsavia.anotherscape.world.osrs.WintertodtArena;
import com.alsavia.anotherscape.world.osrs.WintertodtEntrance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An OPEN door cell has no collision while its MOVED panels stand in for it, and MOVED panels
 * never give an outline, so players walk into the swung door but cannot click it.
 */
public final class OsrsMapCollisionBlock extends Block implements SimpleWaterloggedBlock {
    /**
     * Digit 3 indexes the span 0..4 quarters on each axis, so 333 is a full block.
     */
    public static final int FULL_BOUNDS = 3 * 100 + 3 * 10 + 3;
    /**
     * Ones digit is x, tens y, hundreds z; each digit 0-9 indexes INTERVAL_MIN and INTERVAL_MAX,
     * so every value in the range maps to a valid shape.
     */
    public static final IntegerProperty BOUNDS = IntegerProperty.create("bounds", 0, 999);
    /**
     * Marks a cell as part of a door leaf, or, together with MOVED, as a swung panel placed by the
     * open logic.
     */
    public static final BooleanProperty DOOR = BooleanProperty.create("door");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    /**
     * True only on panel cells generated while a door is open; these are left out of door flood
     * fills and are the only cells the close logic removes.
     */
    public static final BooleanProperty MOVED = BooleanProperty.create("moved");
    /**
     * Picks which leaf a cell belongs to and which way its swing is rotated; panel cells copy it
     * from the box that produced them.
     */
    public static final BooleanProperty OPEN_POSITIVE = BooleanProperty.create("open_positive");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    // Bounds digits (x, y*10, z*100) index these quarter-block intervals.
    private static final int[] INTERVAL_MIN = {0, 0, 0, 0, 1, 1, 1, 2, 2, 3};
    /**
     * Together with INTERVAL_MIN this lists all ten pairs with 0 <= min < max <= 4, so any valid
     * quarter span has exactly one index.
     */
    private static final int[] INTERVAL_MAX = {1, 2, 3, 4, 2, 3, 4, 3, 4, 4};
    /**
     * Built once for all 1000 BOUNDS values so shape lookups are plain array reads.
     */
    private static final VoxelShape[] COLLISION_SHAPES = createCollisionShapes();

    /**
     * New cells default to a full closed, unmoved, dry block.
     */
    public OsrsMapCollisionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(BOUNDS, FULL_BOUNDS)
                .setValue(DOOR, false)
                .setValue(OPEN, false)
                .setValue(MOVED, false)
                .setValue(OPEN_POSITIVE, false)
                .setValue(WATERLOGGED, false));
    }

    /**
     * The block has no settings beyond its state properties, so a unit codec serialising nothing
     * is enough.
     */
    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    /**
     * Nothing is drawn; the block only affects collision, targeting and interaction.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * A waterlogged cell reports a still water source so it looks and behaves like water around
     * the invisible collision.
     */
    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos
    ) {
        // Scheduling a water tick on any neighbour change lets water next to a waterlogged cell
        // keep spreading as it would in a plain water block.
        if (state.getValue(WATERLOGGED)) {
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    /**
     * This outline shape decides whether the cell can be targeted; it is empty unless one of the
     * checks below asks for it. Every non-empty branch needs MOVED false, so swung panel cells are
     * never targetable.
     */
    @Override
    public VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // The web check runs before the ToB barrier check, so a web at a barrier door position
        // stays targetable.
        if (!state.getValue(MOVED) && OsrsWebs.isTarget(level, pos)) {
            return collisionShape(state);
        }
        // ToB barrier doors stay untargetable so a click passes through them.
        if (state.getValue(DOOR) && TobRaidFlow.isBarrierPosition(pos)) {
            return Shapes.empty();
        }
        // Only an entity-based collision context can tell what the player holds; other contexts
        // skip this branch.
        if (!state.getValue(MOVED)
                && context instanceof EntityCollisionContext entityContext
                && WaystoneCompat.isHoldingWaystone(entityContext)) {
            return collisionShape(state);
        }
        if (!state.getValue(MOVED) && ClueFurnitureSearch.shouldExposeCollision(level, pos, context)) {
            return collisionShape(state);
        }
        // The level here may be any BlockGetter; only a full Level can report its dimension, so
        // other getters fall through to later checks.
        if (!state.getValue(MOVED)
                && level instanceof Level world
                && world.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && OsrsAgilityTeleports.isInteractivePosition(pos)) {
            // Agility teleport spots use a shape supplied by OsrsAgilityTeleports rather than the
            // cell's BOUNDS shape.
            return OsrsAgilityTeleports.shape(pos);
        }
        if (!state.getValue(MOVED)
                && level instanceof Level world
                && world.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && OsrsAgilityShortcuts.isInteractivePosition(pos)) {
            return collisionShape(state);
        }
        // Doors and the listed raid, Barrows, Tempoross and Wintertodt positions are targetable
        // with their stored box.
        if (!state.getValue(MOVED)
                && (state.getValue(DOOR)
                || ToaRaidFlow.isInteractivePosition(pos)
                || CoxRaidFlow.isInteractivePosition(pos)
                || TobRaidFlow.isInteractivePosition(pos)
                || RaidRewards.isInteractivePosition(pos)
                || BarrowsEncounter.isInteractivePosition(pos)
                || isTemporossLoadingCrate(level, pos)
                || isTemporossRewardPool(level, pos)
                || isTemporossEntrance(level, pos)
                || isWintertodtStation(level, pos))) {
            return collisionShape(state);
        }
        return Shapes.empty();
    }

    /**
     * Physical collision, unlike the outline, defaults to the stored box, so MOVED panel cells
     * block movement while being untargetable.
     */
    @Override
    protected VoxelShape getCollisionShape(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
    ) {
        // ToB barrier door cells never collide here.
        if (state.getValue(DOOR) && TobRaidFlow.isBarrierPosition(pos)) {
            return Shapes.empty();
        }
        // An open leaf cell stops colliding; its blocking role moves to the MOVED panels placed
        // along its swing. For example a door cell with DOOR, OPEN true and MOVED false returns
        // empty, while its panel with MOVED true returns its BOUNDS box.
        if (state.getValue(DOOR) && state.getValue(OPEN) && !state.getValue(MOVED)) {
            return Shapes.empty();
        }
        return collisionShape(state);
    }

    /**
     * Climbable only for plain unmoved, non-door cells that are Ham hideout steps in the map
     * dimension.
     */
    @Override
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) {
        return !state.getValue(DOOR)
                && !state.getValue(MOVED)
                && level instanceof Level world
                && world.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && HamHideoutPlatform.isClimbableStep(pos);
    }

    /**
     * Checks run in a fixed order: the first feature that claims the position handles the click
     * and later ones, including the door toggle, are skipped.
     */
    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // Slashing a web consumes the click before any other check.
        if (OsrsWebs.slash(level, pos, player)) {
            return InteractionResult.SUCCESS;
        }
        if (isTemporossEntrance(level, pos)) {
            // Both sides return SUCCESS, but only the server with a real server player starts the
            // ladder event.
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
                SkillingBossEvents.useTemporossLadder(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        }
        if (isWintertodtEntrance(state, level, pos)) {
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
                // The entrance door is closed before the player is moved, so it is not left open
                // with its swing panels in place.
                restoreClosedDoor(level, pos, state);
                SkillingBossEvents.enterWintertodt(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        }
        // PASS lets the click go through a ToB barrier door untouched.
        if (state.getValue(DOOR) && TobRaidFlow.isBarrierPosition(pos)) {
            return InteractionResult.PASS;
        }
        // Raid and Barrows positions only consume the click here.
        if (!state.getValue(MOVED)
                && (ToaRaidFlow.isInteractivePosition(pos)
                || CoxRaidFlow.isInteractivePosition(pos)
                || TobRaidFlow.isInteractivePosition(pos)
                || RaidRewards.isInteractivePosition(pos)
                || BarrowsEncounter.isInteractivePosition(pos))) {
            return InteractionResult.SUCCESS;
        }
        // Boat collision is tried only for non-door cells; a false result falls through to the
        // door checks below.
        if (!state.getValue(DOOR)
                && !state.getValue(MOVED)
                && player instanceof ServerPlayer serverPlayer
                && OsrsQuickTravelNetwork.interactBoatCollision(serverPlayer, pos)) {
            return InteractionResult.SUCCESS;
        }
        // From here on only unmoved door cells remain; anything else, including swung panels,
        // passes the click on.
        if (!state.getValue(DOOR) || state.getValue(MOVED)) {
            return InteractionResult.PASS;
        }

        // The client reports success without changing blocks; the server does the toggle.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // A door that GwdDungeonSystem denies still consumes the click but does not change state.
        if (level instanceof ServerLevel serverLevel
                && player instanceof ServerPlayer doorPlayer
                && !GwdDungeonSystem.canUseBossDoor(serverLevel, pos, doorPlayer)) {
            return InteractionResult.SUCCESS;
        }

        // The clicked cell's OPEN value decides the direction for the whole door, so all connected
        // cells end up in the same state.
        boolean open = !state.getValue(OPEN);
        // The flood fill starts at the clicked cell; an empty result means the start was not an
        // unmoved door cell at read time.
        List<DoorCell> doorCells = collectDoorCells(level, pos, state);
        if (doorCells.isEmpty()) {
            return InteractionResult.PASS;
        }
        // Cells are marked open before panels are placed; the panel boxes come from the captured
        // DoorCell snapshots, not from the blocks just written.
        if (open) {
            for (DoorCell cell : doorCells) {
                level.setBlock(cell.pos(), cell.state().setValue(OPEN, true), Block.UPDATE_ALL);
            }
            placeOpenCollision(level, doorCells);
        } else {
            // When closing, panels are removed first, using the same snapshot-based boxes as
            // opening, and the leaf cells are then marked closed.
            clearOpenCollision(level, doorCells);
            for (DoorCell cell : doorCells) {
                level.setBlock(cell.pos(), cell.state().setValue(OPEN, false), Block.UPDATE_ALL);
            }
        }
        // Pitch is randomised between 0.9 and 1.0; the null player means the sound is sent to
        // every nearby player, including the one who clicked.
        level.playSound(
                null,
                pos,
                open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                SoundSource.BLOCKS,
                1.0F,
                0.9F + level.getRandom().nextFloat() * 0.1F
        );
        level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        return InteractionResult.SUCCESS;
    }

    /**
     * A left-click also tries to slash a web; the result is ignored because attack returns
     * nothing.
     */
    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        OsrsWebs.slash(level, pos, player);
    }

    /**
     * Unlike the other entrance helpers this one needs an unmoved door cell, since it runs the
     * door close logic.
     */
    private static boolean isWintertodtEntrance(BlockState state, Level level, BlockPos pos) {
        return state.getValue(DOOR)
                && !state.getValue(MOVED)
                && level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && WintertodtEntrance.containsMinecraftBlock(pos.getX(), pos.getZ());
    }

    /**
     * The BlockGetter argument may not be a Level, in which case every helper of this form returns
     * false.
     */
    private static boolean isTemporossEntrance(BlockGetter level, BlockPos pos) {
        return level instanceof Level world
                && world.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && TemporossEntrance.containsMinecraftBlock(pos.getX(), pos.getZ());
    }

    /**
     * A negative index from TemporossArena means the column is not a loading crate.
     */
    private static boolean isTemporossLoadingCrate(BlockGetter level, BlockPos pos) {
        return level instanceof Level world
                && world.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && TemporossArena.loadingCrateIndex(pos.getX(), pos.getZ()) >= 0;
    }

    private static boolean isTemporossRewardPool(BlockGetter level, BlockPos pos) {
        return level instanceof Level world
                && world.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && TemporossArena.isRewardPool(pos.getX(), pos.getZ());
    }

    private static boolean isWintertodtStation(BlockGetter level, BlockPos pos) {
        return level instanceof Level world
                && world.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && WintertodtArena.isStation(pos.getX(), pos.getZ());
    }

    /**
     * Clears the door's swing panels and closes only the cells that are open, sparing cells
     * already closed a needless block update.
     */
    private void restoreClosedDoor(Level level, BlockPos pos, BlockState state) {
        List<DoorCell> cells = collectDoorCells(level, pos, state);
        clearOpenCollision(level, cells);
        for (DoorCell cell : cells) {
            if (cell.state().getValue(OPEN)) {
                level.setBlock(cell.pos(), cell.state().setValue(OPEN, false), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * BOUNDS holds 0..999, which is exactly the length of COLLISION_SHAPES.
     */
    private static VoxelShape collisionShape(BlockState state) {
        return COLLISION_SHAPES[state.getValue(BOUNDS)];
    }

    /**
     * Breadth-first fill over all 26 neighbours, gathering unmoved DOOR cells of this block
     * together with their states at read time. Panels (MOVED) and other blocks are visited but
     * neither kept nor expanded, so two leaves touching only at a corner still form one door.
     */
    private List<DoorCell> collectDoorCells(Level level, BlockPos start, BlockState startState) {
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        List<DoorCell> result = new ArrayList<>();
        pending.add(start.immutable());
        // The visited set counts every position checked, not only door cells, so the 1024 cap
        // bounds the work even for large doors.
        while (!pending.isEmpty() && visited.size() < 1024) {
            BlockPos candidate = pending.removeFirst();
            // A position can be queued by several neighbours; only its first dequeue is processed.
            if (!visited.add(candidate)) {
                continue;
            }
            BlockState candidateState = level.getBlockState(candidate);
            if (!candidateState.is(this)
                    || !candidateState.getValue(DOOR)
                    || candidateState.getValue(MOVED)) {
                continue;
            }
            result.add(new DoorCell(candidate.immutable(), candidateState));
            // Each accepted cell queues its 26 surrounding positions; the zero offset is skipped
            // because the cell is already visited.
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x != 0 || y != 0 || z != 0) {
                            pending.add(candidate.offset(x, y, z));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The leaf cells themselves are passed as sources so no panel is ever written over the door.
     */
    private void placeOpenCollision(Level level, List<DoorCell> cells) {
        Set<BlockPos> sources = new HashSet<>();
        for (DoorCell cell : cells) {
            sources.add(cell.pos());
        }

        for (DoorCollisionBox box : rotatedDoorBoxes(cells)) {
            placeOpenCollisionBox(level, sources, box);
        }
    }

    /**
     * Removes every open MOVED panel inside each swung box, whichever door placed it; other blocks
     * and the door's own cells stay. The boxes match those used for opening only if the cells'
     * BOUNDS and OPEN_POSITIVE have not changed since.
     */
    private void clearOpenCollision(Level level, List<DoorCell> cells) {
        Set<BlockPos> sources = new HashSet<>();
        for (DoorCell cell : cells) {
            sources.add(cell.pos());
        }

        for (DoorCollisionBox box : rotatedDoorBoxes(cells)) {
            // Converts the box to whole block indices it overlaps: floor of the minimum through
            // ceil of the maximum minus one, so a box from 10.5 to 11.0 covers only block 10.
            int minX = (int) Math.floor(box.minX());
            int maxX = (int) Math.ceil(box.maxX()) - 1;
            int minY = (int) Math.floor(box.minY());
            int maxY = (int) Math.ceil(box.maxY()) - 1;
            int minZ = (int) Math.floor(box.minZ());
            int maxZ = (int) Math.ceil(box.maxZ()) - 1;

            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockPos target = new BlockPos(x, y, z);
                        // The door's own leaf cells are never cleared.
                        if (sources.contains(target)) {
                            continue;
                        }
                        BlockState current = level.getBlockState(target);
                        // Only cells carrying all three flags are panels; plain door cells and
                        // other blocks are left alone.
                        if (current.is(this)
                                && current.getValue(DOOR)
                                && current.getValue(OPEN)
                                && current.getValue(MOVED)) {
                            level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks every block the swung box overlaps and writes the quarter-snapped part of the box that
     * falls in each one.
     */
    private void placeOpenCollisionBox(Level level, Set<BlockPos> sources, DoorCollisionBox box) {
        int minX = (int) Math.floor(box.minX());
        int maxX = (int) Math.ceil(box.maxX()) - 1;
        int minY = (int) Math.floor(box.minY());
        int maxY = (int) Math.ceil(box.maxY()) - 1;
        int minZ = (int) Math.floor(box.minZ());
        int maxZ = (int) Math.ceil(box.maxZ()) - 1;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos target = new BlockPos(x, y, z);
                    // Leaf cells stay untouched even when the swing passes over them.
                    if (sources.contains(target)) {
                        continue;
                    }
                    // A negative value means the box overlaps this block by less than half a
                    // quarter on some axis after rounding, so no panel is placed there.
                    int openBounds = boundsForCell(box, x, y, z);
                    if (openBounds < 0) {
                        continue;
                    }
                    BlockState current = level.getBlockState(target);
                    // New panels go only into air, so solid terrain and other blocks in the swing
                    // path are kept.
                    if (current.isAir()) {
                        level.setBlock(
                                target,
                                defaultBlockState()
                                        .setValue(BOUNDS, openBounds)
                                        .setValue(DOOR, true)
                                        .setValue(OPEN, true)
                                        .setValue(MOVED, true)
                                        .setValue(OPEN_POSITIVE, box.positive()),
                                Block.UPDATE_ALL
                        );
                    } else if (current.is(this)
                            && current.getValue(DOOR)
                            && current.getValue(OPEN)
                            && current.getValue(MOVED)) {
                        // An existing panel, from another cell or another door, is widened to
                        // cover both boxes instead of being replaced.
                        level.setBlock(target, current.setValue(
                                BOUNDS,
                                mergeBounds(current.getValue(BOUNDS), openBounds)
                        ), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /**
     * Cells are split by OPEN_POSITIVE into up to two leaves; each leaf swings around a hinge
     * worked out from its own footprint and, when present, the other leaf's footprint.
     * Positive-leaf boxes are listed before negative ones.
     */
    private static List<DoorCollisionBox> rotatedDoorBoxes(List<DoorCell> cells) {
        List<DoorCollisionBox> result = new ArrayList<>(cells.size());
        DoorHorizontalBounds positiveBounds = doorBounds(cells, true);
        DoorHorizontalBounds negativeBounds = doorBounds(cells, false);
        appendRotatedDoorBoxes(result, cells, true, positiveBounds, negativeBounds);
        appendRotatedDoorBoxes(result, cells, false, negativeBounds, positiveBounds);
        return result;
    }

    /**
     * Horizontal footprint of one leaf in world coordinates, using only the x and z digits. A cell
     * at x 10 with x digit 7 (span 2..3) adds 10.5 to 10.75.
     */
    private static DoorHorizontalBounds doorBounds(List<DoorCell> cells, boolean positive) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (DoorCell cell : cells) {
            if (cell.state().getValue(OPEN_POSITIVE) != positive) {
                continue;
            }
            int bounds = cell.state().getValue(BOUNDS);
            minX = Math.min(minX, cell.pos().getX() + intervalMin(bounds % 10));
            maxX = Math.max(maxX, cell.pos().getX() + intervalMax(bounds % 10));
            minZ = Math.min(minZ, cell.pos().getZ() + intervalMin(bounds / 100));
            maxZ = Math.max(maxZ, cell.pos().getZ() + intervalMax(bounds / 100));
        }
        // If no cell matched, minX is still at its start value and null marks the leaf as absent.
        return minX == Double.MAX_VALUE
                ? null
                : new DoorHorizontalBounds(minX, maxX, minZ, maxZ);
    }

    /**
     * Adds one world-space box per cell of the chosen leaf: the cell's four horizontal corners are
     * rotated about the hinge and the axis-aligned hull of the results is kept, while the vertical
     * span is copied unchanged.
     */
    private static void appendRotatedDoorBoxes(
            List<DoorCollisionBox> result,
            List<DoorCell> cells,
            boolean positive,
            DoorHorizontalBounds partitionBounds,
            DoorHorizontalBounds oppositeBounds
    ) {
        // A missing leaf adds nothing.
        if (partitionBounds == null) {
            return;
        }
        // A lone leaf gets a hinge from its own footprint and swing direction; with two leaves the
        // hinge is worked out from both footprints.
        OsrsDoorSwing.Hinge hinge = oppositeBounds == null
                ? OsrsDoorSwing.worldHinge(
                partitionBounds.minX(),
                partitionBounds.maxX(),
                partitionBounds.minZ(),
                partitionBounds.maxZ(),
                positive
        )
                : OsrsDoorSwing.pairedWorldHinge(
                partitionBounds.minX(),
                partitionBounds.maxX(),
                partitionBounds.minZ(),
                partitionBounds.maxZ(),
                oppositeBounds.minX(),
                oppositeBounds.maxX(),
                oppositeBounds.minZ(),
                oppositeBounds.maxZ()
        );
        // Only cells of this leaf are rotated; the rest belong to the other call.
        for (DoorCell cell : cells) {
            if (cell.state().getValue(OPEN_POSITIVE) != positive) {
                continue;
            }
            int bounds = cell.state().getValue(BOUNDS);
            double cellMinX = cell.pos().getX() + intervalMin(bounds % 10);
            double cellMaxX = cell.pos().getX() + intervalMax(bounds % 10);
            double cellMinY = cell.pos().getY() + intervalMin((bounds / 10) % 10);
            double cellMaxY = cell.pos().getY() + intervalMax((bounds / 10) % 10);
            double cellMinZ = cell.pos().getZ() + intervalMin(bounds / 100);
            double cellMaxZ = cell.pos().getZ() + intervalMax(bounds / 100);

            // All four corners are rotated because after a turn any of them can be the new extreme
            // on x or z.
            OsrsDoorSwing.Point first = OsrsDoorSwing.rotate(cellMinX, cellMinZ, hinge, positive);
            OsrsDoorSwing.Point second = OsrsDoorSwing.rotate(cellMinX, cellMaxZ, hinge, positive);
            OsrsDoorSwing.Point third = OsrsDoorSwing.rotate(cellMaxX, cellMinZ, hinge, positive);
            OsrsDoorSwing.Point fourth = OsrsDoorSwing.rotate(cellMaxX, cellMaxZ, hinge, positive);
            // Each box keeps its leaf flag so placed panels record OPEN_POSITIVE.
            result.add(new DoorCollisionBox(
                    Math.min(Math.min(first.x(), second.x()), Math.min(third.x(), fourth.x())),
                    cellMinY,
                    Math.min(Math.min(first.z(), second.z()), Math.min(third.z(), fourth.z())),
                    Math.max(Math.max(first.x(), second.x()), Math.max(third.x(), fourth.x())),
                    cellMaxY,
                    Math.max(Math.max(first.z(), second.z()), Math.max(third.z(), fourth.z())),
                    positive
            ));
        }
    }

    /**
     * Maps the part of a world box inside block (x, y, z) to a BOUNDS value by rounding each edge
     * to the nearest quarter and clamping to 0..4. For a box from 10.5 to 10.75 on x at x = 10 the
     * span is 2..3, index 7; with full y and z spans the result is 7 + 30 + 300 = 337.
     */
    private static int boundsForCell(DoorCollisionBox box, int x, int y, int z) {
        // Rounding snaps rotated edges, which can fall between quarters, to the grid the shapes
        // support.
        int minX = Math.max(0, (int) Math.round((box.minX() - x) * 4.0D));
        int maxX = Math.min(4, (int) Math.round((box.maxX() - x) * 4.0D));
        int minY = Math.max(0, (int) Math.round((box.minY() - y) * 4.0D));
        int maxY = Math.min(4, (int) Math.round((box.maxY() - y) * 4.0D));
        int minZ = Math.max(0, (int) Math.round((box.minZ() - z) * 4.0D));
        int maxZ = Math.min(4, (int) Math.round((box.maxZ() - z) * 4.0D));
        // Any axis that collapses to an empty span means no usable overlap, returned as -1.
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) {
            return -1;
        }

        return interval(minX, maxX)
                + interval(minY, maxY) * 10
                + interval(minZ, maxZ) * 100;
    }

    /**
     * Combines two BOUNDS values into the smallest box covering both, axis by axis. Merging 337 (x
     * span 2..3) with 330 (x span 0..1) gives x span 0..3, index 2, so 332.
     */
    private static int mergeBounds(int first, int second) {
        int firstX = Math.floorMod(first, 10);
        int firstY = Math.floorMod(first / 10, 10);
        int firstZ = Math.floorMod(first / 100, 10);
        int secondX = Math.floorMod(second, 10);
        int secondY = Math.floorMod(second / 10, 10);
        int secondZ = Math.floorMod(second / 100, 10);

        return interval(
                Math.min(INTERVAL_MIN[firstX], INTERVAL_MIN[secondX]),
                Math.max(INTERVAL_MAX[firstX], INTERVAL_MAX[secondX])
        )
                + interval(
                Math.min(INTERVAL_MIN[firstY], INTERVAL_MIN[secondY]),
                Math.max(INTERVAL_MAX[firstY], INTERVAL_MAX[secondY])
        ) * 10
                + interval(
                Math.min(INTERVAL_MIN[firstZ], INTERVAL_MIN[secondZ]),
                Math.max(INTERVAL_MAX[firstZ], INTERVAL_MAX[secondZ])
        ) * 100;
    }

    /**
     * Linear lookup of the table index for a quarter span; any pair with 0 <= min < max <= 4 is
     * found, and other inputs fall back to 3, the full block span.
     */
    private static int interval(int minimum, int maximum) {
        for (int index = 0; index < INTERVAL_MIN.length; index++) {
            if (INTERVAL_MIN[index] == minimum && INTERVAL_MAX[index] == maximum) {
                return index;
            }
        }
        return 3;
    }

    /**
     * Takes one digit, reducing any value mod 10, and returns the span start in blocks, for
     * example digit 7 gives 0.5.
     */
    private static double intervalMin(int bounds) {
        return INTERVAL_MIN[Math.floorMod(bounds, 10)] / 4.0D;
    }

    private static double intervalMax(int bounds) {
        return INTERVAL_MAX[Math.floorMod(bounds, 10)] / 4.0D;
    }

    /**
     * Block.box works in sixteenths, so each quarter index is multiplied by 4: 333 becomes box(0,
     * 0, 0, 16, 16, 16).
     */
    private static VoxelShape[] createCollisionShapes() {
        VoxelShape[] result = new VoxelShape[10 * 10 * 10];
        for (int bounds = 0; bounds < result.length; bounds++) {
            int x = bounds % 10;
            int y = (bounds / 10) % 10;
            int z = bounds / 100;
            result[bounds] = Block.box(
                    INTERVAL_MIN[x] * 4.0D,
                    INTERVAL_MIN[y] * 4.0D,
                    INTERVAL_MIN[z] * 4.0D,
                    INTERVAL_MAX[x] * 4.0D,
                    INTERVAL_MAX[y] * 4.0D,
                    INTERVAL_MAX[z] * 4.0D
            );
        }
        return result;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The order here does not matter, but every property set in the constructor must be
        // registered or setValue fails.
        builder.add(BOUNDS, DOOR, OPEN, MOVED, OPEN_POSITIVE, WATERLOGGED);
    }

    /**
     * Horizontal world-space footprint of one leaf, used to place its hinge.
     */
    private record DoorHorizontalBounds(double minX, double maxX, double minZ, double maxZ) {
    }

    /**
     * Position and block state of a leaf cell captured when the door was collected; later writes
     * start from this snapshot.
     */
    private record DoorCell(BlockPos pos, BlockState state) {
    }

    /**
     * World-space box a cell covers after swinging, with the leaf it came from.
     */
    private record DoorCollisionBox(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            boolean positive
    ) {
    }
}
