/*
 * Builds a daily-board room once around the quest board in the spawn hub, and records that it has
 * been built. PLAN holds every block of the room relative to the hub origin and is computed when
 * the class loads. apply checks the whole MIN–MAX box against PLAN before it writes anything, then
 * clears plants and places the missing blocks through the read and write functions it is given.
 * install runs apply only after its dimension, board, chunk-loading and player checks pass, writes
 * the sign text, and stores success in a per-level saved flag so the room is never rebuilt after
 * that. ready reads the same flag.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.ModBlocks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Enterable daily board room embedded in the generated first-arrival road. */
final class SpawnHubDailyBoardPlaza {

    /**
     * MIN and MAX are inclusive corners relative to the hub origin: a 9 by 9 footprint (x 4–12, z
     * 30–38) from the floor at y 0 up to the roof slabs at y 5.
     */
    static final BlockPos MIN = new BlockPos(4, 0, 30);
    static final BlockPos MAX = new BlockPos(12, 5, 38);
    static final BlockPos STEWARD_HOME = new BlockPos(7, 1, 34);
    static final BlockPos ADVENTURER_HOME = new BlockPos(10, 1, 34);
    static final BlockPos SIGN = new BlockPos(4, 1, 36);
    /**
     * The map is unmodifiable and keeps insertion order, so apply writes the floor first, then
     * posts, roof, decor and the sign last.
     */
    static final Map<BlockPos, BlockState> PLAN = plan();

    private static final String SAVE_ID = "anotherscape_daily_board_plaza";

    private SpawnHubDailyBoardPlaza() {
    }

    private static Map<BlockPos, BlockState> plan() {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // The floor layer takes its state from WorldSpawnHubSchematic.roadState for the same x and
        // z, so it follows the road pattern.
        for (int x = 4; x <= 12; x++) {
            for (int z = 30; z <= 38; z++) {
                blocks.put(new BlockPos(x, 0, z), WorldSpawnHubSchematic.roadState(x, z));
            }
        }
        // Two posts at x 5 rise three blocks, under the roof beam laid next.
        for (int z : new int[]{31, 35}) {
            for (int y = 1; y <= 3; y++) put(blocks, 5, y, z, Blocks.STRIPPED_SPRUCE_LOG);
        }
        // Along x 5 the beam runs z 30–36 at y 4 with its axis turned to Z, and a three-wide slab
        // roof covers x 4–6 one block higher.
        for (int z = 30; z <= 36; z++) {
            blocks.put(new BlockPos(5, 4, z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, net.minecraft.core.Direction.Axis.Z));
            for (int x = 4; x <= 6; x++) put(blocks, x, 5, z, Blocks.SPRUCE_SLAB);
        }
        for (int z : new int[]{32, 34}) blocks.put(new BlockPos(4, 4, z), Blocks.LANTERN.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LanternBlock.HANGING, true));
        // Stairs line x 8–10, facing NORTH on the z 30 edge and SOUTH on the z 38 edge.
        for (int x = 8; x <= 10; x++) {
            blocks.put(new BlockPos(x, 1, 30), Blocks.SPRUCE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, net.minecraft.core.Direction.NORTH));
            blocks.put(new BlockPos(x, 1, 38), Blocks.SPRUCE_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, net.minecraft.core.Direction.SOUTH));
        }
        // Four corner posts at x 7 and 11 on both edges, each topped with a potted azalea on the x
        // 7 side and a flowering one on the x 11 side.
        for (int x : new int[]{7, 11}) for (int z : new int[]{30, 38}) {
            put(blocks, x, 1, z, Blocks.STRIPPED_SPRUCE_LOG);
            put(blocks, x, 2, z, x == 7 ? Blocks.POTTED_AZALEA : Blocks.POTTED_FLOWERING_AZALEA);
        }
        put(blocks, 12, 1, 32, Blocks.CRAFTING_TABLE);
        put(blocks, 12, 1, 33, Blocks.CARTOGRAPHY_TABLE);
        put(blocks, 12, 1, 34, Blocks.BARREL);
        put(blocks, 12, 2, 34, Blocks.POTTED_FERN);
        put(blocks, 12, 1, 35, Blocks.STRIPPED_SPRUCE_LOG);
        put(blocks, 12, 2, 35, Blocks.LANTERN);
        // Rotation 4 of the sign's sixteen steps; install gives the sign entity here its text.
        blocks.put(SIGN, Blocks.SPRUCE_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, 4));
        return Collections.unmodifiableMap(blocks);
    }

    private static void put(Map<BlockPos, BlockState> blocks, int x, int y, int z, Block block) {
        blocks.put(new BlockPos(x, y, z), block.defaultBlockState());
    }
    /**
     * Blocks that count as replaceable above the floor: air, short and tall grass, both ferns, and
     * any FlowerBlock.
     */
    private static boolean softPlant(BlockState state) {
        return state.isAir() || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN) || state.getBlock() instanceof FlowerBlock;
    }
    /**
     * Returns false with nothing written if any position fails the first pass, so a site is either
     * fully accepted or left untouched. The board position is skipped by the check and clearing
     * passes, and a position already holding its planned block passes on any layer.
     */
    static boolean apply(Function<BlockPos, BlockState> read, BiConsumer<BlockPos, BlockState> write) {
        for (BlockPos pos : BlockPos.betweenClosed(MIN, MAX)) {
            if (pos.equals(SpawnHubDailyBoard.OFFSET)) continue;
            BlockState current = read.apply(pos);
            BlockState planned = PLAN.get(pos);
            // Any fluid rejects the site, including a waterlogged block.
            if (!current.getFluidState().isEmpty()) return false;
            if (planned != null && current.is(planned.getBlock())) continue;
            // The floor layer accepts only grass or dirt; every higher layer accepts only air or
            // soft plants.
            if (pos.getY() == 0) {
                if (!current.is(Blocks.GRASS_BLOCK) && !current.is(Blocks.DIRT)) return false;
            } else if (!softPlant(current)) {
                return false;
            }
        }
        // Starts one above MIN so the floor is never cleared. Because unplanned solid blocks
        // already failed the check, every unplanned spot is air after this pass.
        for (BlockPos pos : BlockPos.betweenClosed(MIN.above(), MAX)) {
            if (!pos.equals(SpawnHubDailyBoard.OFFSET) && !read.apply(pos).isAir() && softPlant(read.apply(pos))) {
                write.accept(pos.immutable(), Blocks.AIR.defaultBlockState());
            }
        }
        // Only the block is compared, not its properties, so a planned block that is already
        // present with other properties, such as a stair's facing, is left as it is.
        PLAN.forEach((pos, state) -> {
            if (!read.apply(pos).is(state.getBlock())) write.accept(pos, state);
        });
        return true;
    }
    /**
     * Each failed guard returns without setting the flag, so a later call tries again once the
     * chunks load, players leave or obstacles clear.
     */
    static void install(ServerLevel level, BlockPos origin) {
        if (!level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL) || progress(level).installed
                || !level.getBlockState(origin.offset(SpawnHubDailyBoard.OFFSET))
                .is(ModBlocks.DAILY_QUEST_BOARD.get())) return;
        // Addition binds tighter than >>, so each bound is a chunk coordinate. With origin x 0, x
        // spans (0+4)>>4 = 0 to (0+12)>>4 = 0, and z spans 30>>4 = 1 to 38>>4 = 2.
        for (int x = origin.getX() + MIN.getX() >> 4; x <= origin.getX() + MAX.getX() >> 4; x++) {
            for (int z = origin.getZ() + MIN.getZ() >> 4; z <= origin.getZ() + MAX.getZ() >> 4; z++) {
                if (!level.hasChunk(x, z)) return;
            }
        }
        // The box covers y 1 up to the top of y 5, with MAX shifted by one so its upper corner
        // includes the last block.
        AABB bounds = new AABB(
                Vec3.atLowerCornerOf(origin.offset(MIN.above())),
                Vec3.atLowerCornerOf(origin.offset(MAX.offset(1, 1, 1))));
        // Any player overlapping the room postpones installation.
        if (level.players().stream().anyMatch(player -> player.getBoundingBox().intersects(bounds))) return;
        // Flag 2 sends each change to clients without neighbour updates.
        if (!apply(pos -> level.getBlockState(origin.offset(pos)),
                (pos, state) -> level.setBlock(origin.offset(pos), state, 2))) return;
        if (level.getBlockEntity(origin.offset(SIGN)) instanceof SignBlockEntity sign) {
            SignText text = new SignText()
                    .setMessage(0, Component.literal("DAILY TASKS"))
                    .setMessage(1, Component.literal("Right-click board"))
                    .setMessage(2, Component.literal("or task steward"))
                    .setMessage(3, Component.literal("Reset: 00:00 UTC"));
            // Both faces get the same text, and waxing stops players from editing it.
            sign.setText(text, true);
            sign.setText(text, false);
            sign.setWaxed(true);
            sign.setChanged();
            BlockPos pos = origin.offset(SIGN);
            // setChanged only marks the entity for saving; this call pushes the new text to
            // clients.
            level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), 2);
        }
        // The flag is set even when no sign entity was found, and setDirty makes the level save
        // it.
        Progress progress = progress(level);
        progress.installed = true;
        progress.setDirty();
    }
    /**
     * home is read as given, unlike the board position, which is offset from origin. It needs two
     * air blocks and a floor whose top face is sturdy.
     */
    static boolean ready(ServerLevel level, BlockPos origin, BlockPos home) {
        return progress(level).installed
                && level.getBlockState(origin.offset(SpawnHubDailyBoard.OFFSET)).is(ModBlocks.DAILY_QUEST_BOARD.get())
                && level.getBlockState(home).isAir() && level.getBlockState(home.above()).isAir()
                && level.getBlockState(home.below()).isFaceSturdy(level, home.below(), net.minecraft.core.Direction.UP);
    }
    private static Progress progress(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Progress.FACTORY, SAVE_ID);
    }

    static final class Progress extends SavedData {
        /**
         * Progress::new supplies a false flag when nothing is saved; load restores the saved one
         * otherwise.
         */
        static final SavedData.Factory<Progress> FACTORY = new SavedData.Factory<>(Progress::new, Progress::load);
        boolean installed;
        static Progress load(CompoundTag tag, HolderLookup.Provider ignored) {
            Progress progress = new Progress();
            // getBoolean yields false for a missing key.
            progress.installed = tag.getBoolean("Installed");
            return progress;
        }
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider ignored) {
            tag.putBoolean("Installed", installed);
            return tag;
        }
    }
}
