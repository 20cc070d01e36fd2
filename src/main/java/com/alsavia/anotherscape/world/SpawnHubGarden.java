/*
 * Loads a catalog of terrain parcels from a bundled JSON resource, then rebuilds the spawn hub a
 * little at a time, one step per tick call. Each parcel is a box of positions relative to the
 * origin, with the states expected there and the changes to make. Parcels are applied one per
 * tick, all-or-none. After that, columns of a square around the origin are swept 64 per tick to
 * thin tall grass and plant short grass or flowers. Progress is saved as level data, so the work
 * resumes after a restart, and a version change restarts it from the beginning.
 */
package com.alsavia.anotherscape.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alsavia.anotherscape.AnotherScape;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/** Data-driven, resumable terrain parcels and ground cover for the spawn hub. */
final class SpawnHubGarden {
    /**
     * Checked against both the catalog's version field and the saved progress.
     */
    static final int VERSION = 1;
    static final int RADIUS = 78;
    /**
     * With RADIUS 78 this is 157, covering x and z from -78 to 78.
     */
    static final int WIDTH = RADIUS * 2 + 1;

    /**
     * Both state strings use block-state syntax and are parsed by state().
     */
    record Change(BlockPos pos, String before, String after) {}

    /**
     * Bounds are six inclusive relative coordinates: min x, y, z, then max x, y, z. Guards give
     * the expected state at positions that are not changes, and any position in neither map is
     * expected to be air.
     */
    record Group(String name, int[] bounds, Map<BlockPos, String> guards, List<Change> changes) {}

    /**
     * Runs during class initialisation, so a missing or bad catalog fails the first use of this
     * class.
     */
    static final List<Group> GROUPS = load();

    /**
     * Caches parsed states by their text; a failed parse throws out of computeIfAbsent, so nothing
     * is stored for it.
     */
    private static final Map<String, BlockState> STATES = new HashMap<>();
    private static final Block[] FLOWERS = {
        Blocks.OXEYE_DAISY, Blocks.CORNFLOWER, Blocks.POPPY, Blocks.DANDELION,
        Blocks.ALLIUM, Blocks.AZURE_BLUET, Blocks.BLUE_ORCHID, Blocks.RED_TULIP,
        Blocks.ORANGE_TULIP, Blocks.WHITE_TULIP, Blocks.PINK_TULIP
    };

    private SpawnHubGarden() {}

    /**
     * A missing resource, a wrong version or a read error throws IllegalStateException; malformed
     * JSON fails inside Gson.
     */
    static List<Group> load() {
        try (InputStream input = SpawnHubGarden.class.getResourceAsStream(
            "/data/anotherscape/spawn_hub/garden.json")) {
            if (input == null) throw new IllegalStateException("Missing spawn garden catalog");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("version").getAsInt() != VERSION) {
                throw new IllegalStateException("Unknown garden version");
            }
            List<Group> groups = new ArrayList<>();
            for (JsonElement value : root.getAsJsonArray("groups")) {
                JsonObject json = value.getAsJsonObject();
                int[] bounds = new int[6];
                // The bounds array needs at least six entries, or get(i) throws.
                for (int i = 0; i < bounds.length; i++) bounds[i] = json.getAsJsonArray("bounds").get(i).getAsInt();
                Map<BlockPos, String> guards = new HashMap<>();
                for (JsonElement row : json.getAsJsonArray("guards")) {
                    JsonArray r = row.getAsJsonArray();
                    guards.put(new BlockPos(r.get(0).getAsInt(), r.get(1).getAsInt(), r.get(2).getAsInt()),
                        r.get(3).getAsString());
                }
                List<Change> changes = new ArrayList<>();
                for (JsonElement row : json.getAsJsonArray("changes")) {
                    JsonArray r = row.getAsJsonArray();
                    changes.add(new Change(new BlockPos(r.get(0).getAsInt(), r.get(1).getAsInt(),
                        r.get(2).getAsInt()), r.get(3).getAsString(), r.get(4).getAsString()));
                }
                groups.add(new Group(json.get("name").getAsString(), bounds,
                    Map.copyOf(guards), List.copyOf(changes)));
            }
            return List.copyOf(groups);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read spawn gardens", e);
        }
    }

    /**
     * The false argument rejects NBT in the text, and an unknown block or property becomes
     * IllegalArgumentException, which tick catches per parcel.
     */
    static BlockState state(String text) {
        return STATES.computeIfAbsent(text, key -> {
            try {
                return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), key, false)
                    .blockState();
            } catch (CommandSyntaxException e) {
                throw new IllegalArgumentException("Unavailable garden block: " + key, e);
            }
        });
    }

    /** Dirt is also accepted where a grass block is expected. */
    private static boolean matches(BlockState actual, BlockState expected) {
        // Any two air states match, so cave air passes where air is expected.
        return actual.equals(expected) || (actual.isAir() && expected.isAir())
            || (actual.is(Blocks.DIRT) && expected.is(Blocks.GRASS_BLOCK));
    }

    static boolean apply(Group group, Function<BlockPos, BlockState> read,
            BiConsumer<BlockPos, BlockState> write) {
        // Indexed by position for the bounds scan; if two changes share a position, the later one
        // is the one checked.
        Map<BlockPos, Change> changes = new HashMap<>();
        for (Change change : group.changes()) {
            // Parses every string up front, so an unknown block throws before any block is read or
            // written.
            state(change.before());
            state(change.after());
            changes.put(change.pos(), change);
        }
        int[] b = group.bounds();
        for (BlockPos pos : BlockPos.betweenClosed(b[0], b[1], b[2], b[3], b[4], b[5])) {
            BlockState actual = read.apply(pos);
            Change change = changes.get(pos);
            if (change != null) {
                // A change position passes if it still holds its before state or already holds the
                // after block. This lets an interrupted or repeated parcel pass again. Only the
                // block is compared, not its properties.
                if (!matches(actual, state(change.before())) && !actual.is(state(change.after()).getBlock())) {
                    return false;
                }
            } else if (!matches(actual, state(group.guards().getOrDefault(pos, "minecraft:air")))) {
                return false;
            }
        }
        // All-or-none: only write once every position in the bounds has matched.
        for (Change change : group.changes()) {
            BlockState planned = state(change.after());
            // Positions that already hold the planned block are not rewritten, which leaves their
            // current properties unchanged.
            if (!read.apply(change.pos()).is(planned.getBlock())) write.accept(change.pos(), planned);
        }
        return true;
    }

    static boolean tallGrass(BlockState state) {
        return state.is(Blocks.TALL_GRASS) || state.is(Blocks.LARGE_FERN);
    }

    /**
     * Gives a fixed result per column, with no randomness. It returns air outside the radius and
     * on the nine-wide cross where |x| or |z| is at most 4.
     */
    static BlockState groundCover(int x, int z) {
        int radiusSq = x * x + z * z;
        if (radiusSq >= RADIUS * RADIUS || Math.abs(x) <= 4 || Math.abs(z) <= 4) {
            return Blocks.AIR.defaultBlockState();
        }
        // For example, x=5 and z=5 give 36745+45785+775=83305, so roll 5, which is short grass. A
        // roll of 0 to 27 gives short grass and 28 to 35 a flower.
        int roll = Math.floorMod(x * 7349 + z * 9157 + x * z * 31, 100);
        if (roll < 28) return Blocks.SHORT_GRASS.defaultBlockState();
        if (roll < 36) {
            // The flower is chosen per 5x5 cell, so neighbouring flowers match. The cell holding x
            // and z from 5 to 9 gives (7+13) mod 11 = 9, a white tulip.
            int family = Math.floorMod(Math.floorDiv(x, 5) * 7 + Math.floorDiv(z, 5) * 13,
                FLOWERS.length);
            return FLOWERS[family].defaultBlockState();
        }
        return Blocks.AIR.defaultBlockState();
    }

    static void plantColumn(int x, int z, Function<BlockPos, BlockState> read,
            BiConsumer<BlockPos, BlockState> write) {
        // Tall grass is only thinned inside the circle, not in the square's corners.
        if (x * x + z * z >= RADIUS * RADIUS) return;

        // Lower halves become short grass after their upper half is cleared. A lone upper half
        // becomes air. Reads are live, so an upper half cleared earlier reads as air when the loop
        // reaches it.
        for (int y = 1; y <= 30; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState current = read.apply(pos);
            if (!tallGrass(current)) continue;
            if (current.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER) {
                if (tallGrass(read.apply(pos.above()))) write.accept(pos.above(), Blocks.AIR.defaultBlockState());
                write.accept(pos, Blocks.SHORT_GRASS.defaultBlockState());
            } else {
                write.accept(pos, Blocks.AIR.defaultBlockState());
            }
        }

        BlockState plant = groundCover(x, z);
        if (plant.isAir()) return;
        // Scans downward from y 7 and plants once, on the highest grass block that has two air
        // blocks above it.
        for (int y = 7; y >= 1; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (read.apply(pos.below()).is(Blocks.GRASS_BLOCK)
                    && read.apply(pos).isAir() && read.apply(pos.above()).isAir()) {
                write.accept(pos, plant);
                return;
            }
        }
    }

    /**
     * Uses the same test as the early return in tick; it also creates empty progress data if none
     * exists.
     */
    static boolean complete(ServerLevel level) {
        Progress progress = level.getDataStorage().computeIfAbsent(Progress.FACTORY, "anotherscape_spawn_garden");
        return progress.version == VERSION && progress.column >= WIDTH * WIDTH;
    }

    static void tick(ServerLevel level, BlockPos origin) {
        Progress progress = level.getDataStorage().computeIfAbsent(Progress.FACTORY, "anotherscape_spawn_garden");
        if (progress.version == VERSION && progress.column >= WIDTH * WIDTH) return;
        if (progress.version != VERSION) {
            // Progress saved by another version restarts from the beginning.
            progress.version = VERSION;
            progress.group = 0;
            progress.column = 0;
            progress.skipped = 0;
        }

        // Parcels are handled before any column sweep, one parcel per tick.
        if (progress.group < GROUPS.size()) {
            Group group = GROUPS.get(progress.group);
            int[] b = group.bounds();
            // The maxima get +1 because the bounds are inclusive block coordinates.
            AABB bounds = new AABB(origin.getX() + b[0], origin.getY() + b[1], origin.getZ() + b[2],
                origin.getX() + b[3] + 1, origin.getY() + b[4] + 1, origin.getZ() + b[5] + 1);
            // Returning here leaves the parcel index unchanged, so the same parcel is retried on a
            // later tick.
            if (level.players().stream().anyMatch(player -> player.getBoundingBox().intersects(bounds))) return;
            // Loads every chunk that overlaps the bounds, so that apply reads real blocks.
            for (int cx = (int) bounds.minX >> 4; cx <= (int) bounds.maxX >> 4; cx++) {
                for (int cz = (int) bounds.minZ >> 4; cz <= (int) bounds.maxZ >> 4; cz++) {
                    level.getChunk(cx, cz);
                }
            }
            // A failed check or an unknown block counts as skipped, and either way the parcel is
            // passed over for good.
            try {
                if (!apply(group, pos -> level.getBlockState(origin.offset(pos)),
                        (pos, state) -> level.setBlock(origin.offset(pos), state, Block.UPDATE_CLIENTS))) {
                    progress.skipped++;
                }
            } catch (IllegalArgumentException e) {
                AnotherScape.LOGGER.warn("Skipping spawn garden {}: {}", group.name(), e.getMessage());
                progress.skipped++;
            }
            progress.group++;
        } else {
            int handled = 0;
            // At 64 columns per tick, the 24649 columns take 386 ticks.
            while (handled < 64 && progress.column < WIDTH * WIDTH) {
                // Columns go in row-major order: column 0 is (-78, -78) and column 157 is (-78,
                // -77).
                int x = progress.column % WIDTH - RADIUS;
                int z = progress.column / WIDTH - RADIUS;
                level.getChunkAt(origin.offset(x, 0, z));
                plantColumn(x, z, pos -> level.getBlockState(origin.offset(pos)),
                    (pos, state) -> level.setBlock(origin.offset(pos), state,
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE));
                handled++;
                progress.column++;
            }
            // Logged once, because the early return stops every later tick.
            if (progress.column == WIDTH * WIDTH) {
                AnotherScape.LOGGER.info("Completed spawn garden v{}: {} parcels checked, {} protected/unsupported parcels skipped; short grass and flowers planted",
                    VERSION, GROUPS.size(), progress.skipped);
            }
        }
        // Marked dirty on every tick that did work, so a restart resumes from the saved indices.
        progress.setDirty();
    }

    static final class Progress extends SavedData {
        static final SavedData.Factory<Progress> FACTORY = new SavedData.Factory<>(
            Progress::new, Progress::load);

        int version;
        int group;
        int column;
        int skipped;

        static Progress load(CompoundTag tag, HolderLookup.Provider ignored) {
            Progress result = new Progress();
            result.version = tag.getInt("Version");
            // Values are clamped into valid ranges. A missing tag reads as 0, so version 0 forces
            // a restart.
            result.group = Math.clamp(tag.getInt("Group"), 0, GROUPS.size());
            result.column = Math.clamp(tag.getInt("Column"), 0, WIDTH * WIDTH);
            result.skipped = Math.max(0, tag.getInt("Skipped"));
            return result;
        }

        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider ignored) {
            tag.putInt("Version", version);
            tag.putInt("Group", group);
            tag.putInt("Column", column);
            tag.putInt("Skipped", skipped);
            return tag;
        }
    }
}
