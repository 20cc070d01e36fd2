/*
 * Gives the map dimension per-chunk biomes and turns arctic water surfaces into ice. biomeAt
 * derives a biome key from plane-0 tile data at one map coordinate. prepareChunk runs applyBiomes,
 * which rewrites a chunk's biomes from block 50 upward where that key is not plains, and then runs
 * freezeSurface, which turns qualifying surface water into ice through freezeWater. A server tick
 * handler also runs freezeSurface alone, on one chunk per player every fifth tick, cycling through
 * a 7 by 7 chunk area around each player.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.entity.SailingBrazier;

import java.util.ArrayList;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Chunk-local biomes and surface freezing for the OSRS map dimension. */
@EventBusSubscriber(modid = "anotherscape")
public final class OsrsRegionalClimate {
    /**
     * applyBiomes resolves this key with getHolderOrThrow, so the biome must exist in the biome
     * registry or that lookup throws.
     */
    public static final ResourceKey<Biome> ARCTIC_OCEAN = ResourceKey.create(
            Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("anotherscape", "arctic_ocean"));

    private OsrsRegionalClimate() {
    }

    /** Arctic water becomes arctic ocean, land near snow underlays becomes snowy plains, the rest plains. */
    public static ResourceKey<Biome> biomeAt(final OsrsMapData data, final int osrsX, final int osrsY) {
        // Coordinates outside the surface map fall back to plains without reading any tile.
        if (!data.isSurfaceMapCoordinate(osrsX, osrsY)) {
            return Biomes.PLAINS;
        }
        // Only plane 0 is read, and a coordinate with no tile also yields plains.
        final var tile = data.tileAt(0, osrsX, osrsY).orElse(null);
        if (tile == null) {
            return Biomes.PLAINS;
        }
        if (data.isArcticWater(tile)) {
            return ARCTIC_OCEAN;
        }
        // Scans the 5 by 5 square centred on the tile, with offsets -2 to +2 on both axes. The
        // first non-water neighbour with underlay ID 58, 59 or 60 makes this tile snowy, so snow
        // reaches up to two tiles beyond such underlays. Water tiles and missing tiles in the
        // square are ignored.
        for (int sx = -2; sx <= 2; sx++) {
            for (int sy = -2; sy <= 2; sy++) {
                final var sample = data.tileAt(0, osrsX + sx, osrsY + sy).orElse(null);
                if (sample != null && !data.isWater(sample)
                        && sample.underlayId() >= 58 && sample.underlayId() <= 60) {
                    return Biomes.SNOWY_PLAINS;
                }
            }
        }
        return Biomes.PLAINS;
    }

    /** Applies authored climate to one loaded chunk. Freezing places ice blocks. */
    public static boolean prepareChunk(final ServerLevel level, final LevelChunk chunk, final OsrsMapData data) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }

        // Both steps always run: |= still calls freezeSurface when applyBiomes already reported a
        // change, where || would skip it.
        boolean changed = applyBiomes(level, chunk, data);
        changed |= freezeSurface(level, chunk, data);
        return changed;
    }

    /**
     * Builds a 4 by 4 grid of holders, one per quart cell column, by sampling biomeAt at each
     * cell's centre. The chunk is rewritten only when some non-plains cell differs from the biome
     * stored at the quart height of block 54, so plains cells never trigger a rewrite on their
     * own.
     */
    static boolean applyBiomes(final ServerLevel level, final LevelChunk chunk, final OsrsMapData data) {
        final var biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        // A 16-block chunk spans four quart cells per axis; for example, min block X 32 gives
        // quart X 8, covering cells 8 to 11.
        final int minX = QuartPos.fromBlock(chunk.getPos().getMinBlockX());
        final int minZ = QuartPos.fromBlock(chunk.getPos().getMinBlockZ());
        final var climate = new ArrayList<Holder<Biome>>(16);
        boolean changed = false;
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                // Quart X 8 maps back to block 32, and +2 samples block 34, the middle of the
                // four-block cell, before conversion to map coordinates.
                final var key = biomeAt(data, OsrsMapData.osrsX(QuartPos.toBlock(minX + x) + 2),
                        OsrsMapData.osrsY(QuartPos.toBlock(minZ + z) + 2));
                final var holder = biomes.getHolderOrThrow(key);
                climate.add(holder);
                if (!key.equals(Biomes.PLAINS)
                        && !chunk.getNoiseBiome(minX + x, QuartPos.fromBlock(54), minZ + z).is(key)) changed = true;
            }
        }
        // Returning early keeps chunks that already match from being marked unsaved again.
        if (!changed) return false;

        // The index (x - minX) * 4 + (z - minZ) follows the x-outer, z-inner order used to fill
        // climate; for example, cell offset (2, 1) is entry 9. Only cells at or above the quart
        // height of block 50 whose regional biome is not plains are replaced. All other cells keep
        // the biome the chunk already holds.
        chunk.fillBiomesFromNoise((x, y, z, ignored) -> {
            final var regional = climate.get((x - minX) * 4 + z - minZ);
            return y >= QuartPos.fromBlock(50) && !regional.is(Biomes.PLAINS)
                    ? regional : chunk.getNoiseBiome(x, y, z);
        }, level.getChunkSource().randomState().sampler());
        chunk.setUnsaved(true);
        return true;
    }

    /**
     * Walks every block column of the chunk and looks up the plane-0 tile for it. Only arctic
     * water columns try to freeze their topmost motion-blocking block. Returns true if any column
     * changed.
     */
    static boolean freezeSurface(final ServerLevel level, final LevelChunk chunk, final OsrsMapData data) {
        boolean changed = false;
        final var scratch = new BlockPos.MutableBlockPos();
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                final var tile = data.tileAt(0, OsrsMapData.osrsX(x), OsrsMapData.osrsY(z)).orElse(null);
                if (tile == null || !data.isArcticWater(tile)) {
                    continue;
                }
                // chunk.getHeight gives the topmost motion-blocking block itself. In freezeWater,
                // level.getHeight gives the position above that block, hence its +1 comparison.
                final int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // Only surfaces at or above y 50 freeze.
                if (y < 50) {
                    continue;
                }
                // One mutable position is reused for every column to avoid allocating per column.
                scratch.set(x, y, z);
                changed |= freezeWater(level, scratch);
            }
        }
        return changed;
    }

    /**
     * Freezes only a water source block with air directly above it that is the top motion-blocking
     * block of its column and is not heated by a sailing brazier. The && chain stops at the first
     * failing check, so setBlock runs only when all of them hold. UPDATE_CLIENTS sends the change
     * to clients without a neighbour-update flag.
     */
    static boolean freezeWater(final ServerLevel level, final BlockPos pos) {
        final var state = level.getBlockState(pos);
        return state.is(Blocks.WATER) && state.getFluidState().isSource()
                && level.getBlockState(pos.above()).isAir()
                && level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) == pos.getY() + 1
                && !SailingBrazier.isHeated(level, pos)
                && level.setBlock(pos, Blocks.ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        final var level = event.getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        // Work happens only on game ticks divisible by five, and only while the map level exists
        // and has players.
        if (level == null || level.players().isEmpty() || level.getGameTime() % 5 != 0) {
            return;
        }

        // phase runs 0 to 48, so one cycle lasts 245 game ticks. phase % 7 and phase / 7 each give
        // 0 to 6, shifted to -3 to +3. For example, phase 10 gives chunk offset (0, -2).
        final int phase = (int) ((level.getGameTime() / 5) % 49);
        final var prepared = new HashSet<Long>();
        final var data = OsrsMapData.forServer(event.getServer());
        for (final ServerPlayer player : level.players()) {
            final int chunkX = player.chunkPosition().x + phase % 7 - 3;
            final int chunkZ = player.chunkPosition().z + phase / 7 - 3;
            // Players whose targets coincide freeze that chunk only once per tick.
            if (!prepared.add(ChunkPos.asLong(chunkX, chunkZ))) {
                continue;
            }
            // getChunkNow does not load chunks, so unloaded targets are skipped until a later
            // cycle.
            final var chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (chunk != null) {
                freezeSurface(level, chunk, data);
            }
        }
    }
}
