/*
 * Loads a bundled compressed NBT delta of block runs and spawner entity ids once, keeps it in a
 * static cache, and replays it into an arena through an ArenaPlacer. apply returns early when the
 * placer keeps saved raid blocks, loads the delta lazily, fills each run, then queues the spawner
 * setup to run after placement. load checks the format version, the shape of each run, palette
 * ids, the total block count and spawner entity ids. Any failure is logged and yields null, so
 * nothing is cached and the next apply call tries loading again.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class SavedToaSchematicDelta {
    private static final ResourceLocation RESOURCE = ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            "raid_templates/toa/saved_toa_delta.nbt");
    private static final int FORMAT_VERSION = 1;
    /**
     * Shared by every apply call and volatile so a Delta stored by one thread is seen by others;
     * two first calls running at once may each load and store a Delta.
     */
    private static volatile Delta cached;

    private SavedToaSchematicDelta() {
    }

    /**
     * Returns the number of blocks the delta changes, or 0 when skipped or when loading fails.
     */
    static int apply(ArenaPlacer placer) {
        if (placer.preservesSavedRaidBlocks()) {
            return 0;
        }

        Delta delta = cached;
        if (delta == null) {
            delta = load(placer);
            if (delta == null) {
                return 0;
            }
            // Stored only after a successful load, so a failed load is retried on the next call.
            cached = delta;
        }

        // Each run is a row along X at one y and z; a run of (10, 64, 5, 14, stone) fills x from
        // 10 to 14, five blocks.
        for (Run run : delta.runs()) {
            placer.fill(
                    run.minX(), run.y(), run.z(),
                    run.maxX(), run.y(), run.z(),
                    run.state());
        }
        // Spawner blocks were placed by the runs above; their entity types are set later through
        // the queued callbacks.
        configureSpawners(placer, delta.spawners());
        AnotherScape.LOGGER.info(
                "Applied player-saved ToA schematic: {} changed blocks across {} runs with {} configured spawners",
                delta.changedBlocks(), delta.runs().size(), delta.spawners().size());
        return delta.changedBlocks();
    }

    private static Delta load(ArenaPlacer placer) {
        Resource resource = placer.level().getServer().getResourceManager()
                .getResource(RESOURCE)
                .orElse(null);
        if (resource == null) {
            AnotherScape.LOGGER.error("Missing bundled player-saved ToA schematic {}", RESOURCE);
            return null;
        }

        try (InputStream input = resource.open()) {
            // Missing tags read as defaults, so an absent root or Version gives version 0 and
            // fails the check below.
            CompoundTag root = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap())
                    .getCompound("SavedToaDelta");
            int version = root.getInt("Version");
            if (version != FORMAT_VERSION) {
                throw new IOException("Unsupported saved ToA delta version " + version);
            }

            int changedBlocks = root.getInt("ChangedBlocks");
            Map<Integer, BlockState> palette = readPalette(root.getCompound("Palette"));
            ListTag encodedRuns = root.getList("Runs", Tag.TAG_INT_ARRAY);
            List<Run> runs = new ArrayList<>(encodedRuns.size());
            int decodedBlocks = 0;
            for (int index = 0; index < encodedRuns.size(); index++) {
                int[] encoded = encodedRuns.getIntArray(index);
                // Each run is encoded as [minX, y, z, maxX, paletteId]; rejecting minX greater
                // than maxX keeps every run length at least one.
                if (encoded.length != 5 || encoded[0] > encoded[3]) {
                    throw new IOException("Invalid saved ToA run at index " + index);
                }
                BlockState state = palette.get(encoded[4]);
                if (state == null) {
                    throw new IOException("Missing saved ToA palette id " + encoded[4]);
                }
                runs.add(new Run(encoded[0], encoded[1], encoded[2], encoded[3], state));
                // addExact turns an overflowing total into an ArithmeticException, which the
                // RuntimeException catch logs like any other load failure.
                decodedBlocks = Math.addExact(decodedBlocks, encoded[3] - encoded[0] + 1);
            }
            // The header count must equal the sum of run lengths, which catches truncated or
            // mismatched run lists.
            if (decodedBlocks != changedBlocks) {
                throw new IOException("Saved ToA block count mismatch: expected " + changedBlocks
                        + " but decoded " + decodedBlocks);
            }

            ListTag encodedSpawners = root.getList("Spawners", Tag.TAG_COMPOUND);
            List<SavedSpawner> spawners = new ArrayList<>(encodedSpawners.size());
            for (int index = 0; index < encodedSpawners.size(); index++) {
                CompoundTag encoded = encodedSpawners.getCompound(index);
                ResourceLocation entityId = ResourceLocation.tryParse(encoded.getString("EntityId"));
                // Entity ids are checked against the registry at load, so an unknown id rejects
                // the whole delta rather than one spawner.
                if (entityId == null || BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).isEmpty()) {
                    throw new IOException("Unknown saved ToA spawner entity " + encoded.getString("EntityId"));
                }
                spawners.add(new SavedSpawner(
                        encoded.getInt("X"), encoded.getInt("Y"), encoded.getInt("Z"), entityId));
            }

            AnotherScape.LOGGER.info(
                    "Loaded player-saved ToA schematic {} ({} blocks, {} runs, {} spawners)",
                    RESOURCE, changedBlocks, runs.size(), spawners.size());
            return new Delta(changedBlocks, List.copyOf(runs), List.copyOf(spawners));
        } catch (IOException | RuntimeException exception) {
            AnotherScape.LOGGER.error("Could not load player-saved ToA schematic {}", RESOURCE, exception);
            return null;
        }
    }

    /**
     * Palette keys are encoded block state strings and values are int ids, inverted here into id
     * to state; if two keys share an id, the one iterated last wins.
     */
    private static Map<Integer, BlockState> readPalette(CompoundTag paletteTag) {
        Map<Integer, BlockState> palette = new HashMap<>();
        for (String encodedState : paletteTag.getAllKeys()) {
            // Spawner strings become the plain default spawner state, since their entity type
            // comes from the Spawners list instead.
            BlockState state = encodedState.startsWith("minecraft:spawner")
                    ? Blocks.SPAWNER.defaultBlockState()
                    : TownSchematicTemplate.parseBlockState(encodedState);
            palette.put(paletteTag.getInt(encodedState), state);
        }
        return palette;
    }

    private static void configureSpawners(ArenaPlacer placer, List<SavedSpawner> spawners) {
        for (SavedSpawner saved : spawners) {
            // The world position is resolved before the callback is queued and captured by it.
            BlockPos position = placer.pos(saved.x(), saved.y(), saved.z());
            // Deferred until after placement so the spawner block entity exists when it is
            // configured.
            placer.afterPlacement(() -> {
                EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(saved.entityId()).orElse(null);
                // Looked up again because the cached delta is reused across calls and only its id
                // was checked at load.
                if (entityType == null) {
                    AnotherScape.LOGGER.error("Saved ToA spawner entity vanished from registry: {}", saved.entityId());
                    return;
                }
                BlockEntity blockEntity = placer.level().getBlockEntity(position);
                if (blockEntity instanceof SpawnerBlockEntity spawner) {
                    spawner.setEntityId(entityType, placer.level().getRandom());
                    spawner.setChanged();
                    BlockState state = placer.level().getBlockState(position);
                    // Passing the same state as old and new notifies clients of the block entity
                    // change without altering the block.
                    placer.level().sendBlockUpdated(position, state, state, Block.UPDATE_ALL);
                } else {
                    AnotherScape.LOGGER.error("Saved ToA spawner block entity is missing at {}", position);
                }
            });
        }
    }

    private record Delta(int changedBlocks, List<Run> runs, List<SavedSpawner> spawners) {
    }

    /**
     * One horizontal row of identical blocks from minX to maxX inclusive at a fixed y and z.
     */
    private record Run(int minX, int y, int z, int maxX, BlockState state) {
    }

    private record SavedSpawner(int x, int y, int z, ResourceLocation entityId) {
    }
}
