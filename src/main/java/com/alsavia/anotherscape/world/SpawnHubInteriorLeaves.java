/*
 * Expands room boxes from a bundled JSON resource into a flat list of positions relative to the
 * origin. Each tick checks a fixed number of them in turn and replaces any leaves with air. A
 * static cursor carries the turn across calls, and it starts again from zero whenever the class
 * loads, since it is not saved.
 */
package com.alsavia.anotherscape.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Gradually clears leaves inside spawn hub rooms. */
final class SpawnHubInteriorLeaves {
    private static final List<BlockPos> INTERIORS = loadInteriors();
    private static final int CHECKS_PER_TICK = 512;
    /**
     * Index into INTERIORS; it is shared by every level that calls tick.
     */
    private static int cursor;

    private SpawnHubInteriorLeaves() {}

    static List<BlockPos> interiors() {
        return INTERIORS;
    }

    private static List<BlockPos> loadInteriors() {
        String resource = "/data/anotherscape/spawn_hub/interiors.json";
        InputStream stream = SpawnHubInteriorLeaves.class.getResourceAsStream(resource);
        if (stream == null) {
            throw new IllegalStateException("Missing spawn interior bounds: " + resource);
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonArray rooms = JsonParser.parseReader(reader)
                .getAsJsonObject().getAsJsonArray("rooms");
            List<BlockPos> result = new ArrayList<>();
            for (JsonElement room : rooms) {
                JsonArray b = room.getAsJsonObject().getAsJsonArray("bounds");
                // Bounds are inclusive; a room whose minimum exceeds its maximum on any axis adds
                // no positions.
                for (int x = b.get(0).getAsInt(); x <= b.get(3).getAsInt(); x++) {
                    for (int y = b.get(1).getAsInt(); y <= b.get(4).getAsInt(); y++) {
                        for (int z = b.get(2).getAsInt(); z <= b.get(5).getAsInt(); z++) {
                            result.add(new BlockPos(x, y, z));
                        }
                    }
                }
            }
            // Also keeps the modulo in tick from dividing by zero.
            if (result.isEmpty()) throw new IllegalStateException("Spawn interior bounds are empty");
            return List.copyOf(result);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read spawn interior bounds", exception);
        }
    }

    static void tick(ServerLevel level, BlockPos origin) {
        if (origin == null) return;
        // With 1000 positions, a full pass takes two ticks; a list shorter than 512 is visited
        // more than once per tick.
        for (int checked = 0; checked < CHECKS_PER_TICK; checked++) {
            BlockPos target = origin.offset(INTERIORS.get(cursor));
            cursor = (cursor + 1) % INTERIORS.size();
            // hasChunkAt keeps unloaded chunks from being loaded, so their positions wait for a
            // later pass.
            if (level.hasChunkAt(target) && level.getBlockState(target).is(BlockTags.LEAVES)) {
                level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }
}
