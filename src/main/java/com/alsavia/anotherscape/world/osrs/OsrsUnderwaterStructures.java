/*
 * Chooses at most one vanilla underwater structure for each 256-block cell of the OSRS dimension
 * and builds it once the seabed around it exists. candidate derives kind, position, rotation and
 * template from the world seed and cell coordinates; plan sizes the footprint and fit checks it
 * against basin columns from OsrsUnderwaterTerrain. populate ties these together for a chunk: it
 * caches the plan per level, waits until ready finds every covering chunk built, lets untouched
 * confirm the blocks are still natural, then calls place and records the cell in Progress. A
 * recorded cell is never tried again, whether it was built or skipped.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.mixin.OceanMonumentBuildingAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

/**
 * Deterministic vanilla discoveries placed only inside ready ocean basins.
 * Templates and loot come from vanilla; every column of the fitted site
 * must still match the natural water and seabed before placement, so
 * player-built features and previous structures are left untouched.
 */
final class OsrsUnderwaterStructures {
    /**
     * Each cell is 16 by 16 chunks; populate maps a chunk to its cell with floorDiv, so negative
     * coordinates round down, e.g. block x = -1 belongs to cell -1.
     */
    static final int CELL_SIZE = 256;

    /**
     * Shipwreck template names under the vanilla shipwreck/ path; candidate picks one by index, so
     * reordering or adding entries changes which wreck every existing seed produces.
     */
    private static final String[] WRECKS = {
        "with_mast", "upsidedown_full", "upsidedown_fronthalf", "upsidedown_backhalf",
        "sideways_full", "sideways_fronthalf", "sideways_backhalf", "rightsideup_full",
        "rightsideup_fronthalf", "rightsideup_backhalf", "with_mast_degraded",
        "upsidedown_full_degraded", "sideways_full_degraded", "rightsideup_full_degraded"
    };
    /**
     * Per-level cache of plan results keyed by cell, holding empty results for cells that cannot
     * fit too; weak keys let a discarded level's cache be collected.
     */
    private static final Map<ServerLevel, Map<Long, Optional<Site>>> PLANS = new WeakHashMap<>();

    private OsrsUnderwaterStructures() {}

    enum Kind { SHIPWRECK, RUIN, MONUMENT }

    /**
     * key packs the cell coordinates, not chunk coordinates, with ChunkPos.asLong; x and z are the
     * block origin, and template is never read for monuments.
     */
    record Candidate(long key, long seed, Kind kind, int x, int z,
                     Rotation rotation, ResourceLocation template) {}
    /**
     * origin carries the placement height, bounds run from the lowest bed up to the water surface,
     * and surfaceY is the one surface height shared by every column.
     */
    record Site(Candidate candidate, BlockPos origin, BoundingBox bounds, int surfaceY) {}

    @FunctionalInterface
    interface Columns {
        OsrsUnderwaterTerrain.Column at(int x, int z);
    }

    /**
     * Mixes the world seed with the cell coordinates into a RandomSource seed and draws kind, x,
     * z, rotation and template in that fixed order, so changing the order moves every world's
     * sites.
     */
    static Candidate candidate(long worldSeed, int cellX, int cellZ) {
        long key = ChunkPos.asLong(cellX, cellZ);
        long seed = worldSeed
            ^ ((long) cellX * 341873128712L)
            ^ ((long) cellZ * 132897987541L)
            ^ 0x534541424544L;
        RandomSource random = RandomSource.create(seed);
        int roll = random.nextInt(100);
        // Rolls 0 to 6 give a monument (7 in 100), 7 to 59 a shipwreck (53 in 100), and 60 to 99 a
        // ruin (40 in 100).
        Kind kind = roll < 7 ? Kind.MONUMENT : roll < 60 ? Kind.SHIPWRECK : Kind.RUIN;
        // The origin lies 48 to 159 blocks into the cell on each axis; for cellX = -2 that is x =
        // -464 to -353.
        int x = cellX * CELL_SIZE + 48 + random.nextInt(112);
        int z = cellZ * CELL_SIZE + 48 + random.nextInt(112);
        Rotation rotation = Rotation.getRandom(random);
        // Ruins use a warm_ or brick_ template numbered 1 to 8; monuments draw one too, but plan
        // ignores it.
        String template = kind == Kind.SHIPWRECK
            ? "shipwreck/" + WRECKS[random.nextInt(WRECKS.length)]
            : "underwater_ruin/" + (random.nextBoolean() ? "warm_" : "brick_")
                + (1 + random.nextInt(8));
        return new Candidate(key, seed, kind, x, z, rotation,
            ResourceLocation.withDefaultNamespace(template));
    }

    /**
     * Builds one Basin per chunk on first use and reuses it for every column in that chunk; the
     * cache belongs to the returned lambda, so each call starts empty.
     */
    static Columns columns(OsrsMapData data) {
        Map<Long, OsrsUnderwaterTerrain.Basin> basins = new HashMap<>();
        return (x, z) -> {
            ChunkPos chunk = new ChunkPos(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
            return basins.computeIfAbsent(chunk.toLong(),
                ignored -> new OsrsUnderwaterTerrain.Basin(data, chunk)).column(x, z);
        };
    }

    /**
     * Monuments get a fixed 70 by 24 by 70 box from x - 6 to x + 63; other kinds take the rotated
     * template's box at height 0. A missing or zero-height template yields null, as does a failed
     * fit.
     */
    static Site plan(Candidate candidate, StructureTemplateManager templates, Columns columns) {
        BlockPos origin = new BlockPos(candidate.x, 0, candidate.z);
        BoundingBox bounds;
        int height;
        if (candidate.kind == Kind.MONUMENT) {
            bounds = new BoundingBox(candidate.x - 6, 0, candidate.z - 6,
                candidate.x + 63, 23, candidate.z + 63);
            height = 24;
        } else {
            StructureTemplate template = templates.get(candidate.template).orElse(null);
            if (template == null || template.getSize().getY() == 0) return null;
            bounds = template.getBoundingBox(settings(candidate), origin);
            height = template.getSize().getY();
        }
        return fit(candidate, origin, bounds, height, columns);
    }

    static Site fit(Candidate candidate, BlockPos origin, BoundingBox bounds,
                    int height, Columns columns) {
        int minBed = Integer.MAX_VALUE;
        int maxBed = Integer.MIN_VALUE;
        int surface = Integer.MIN_VALUE;
        // Every column in the bounds plus a 2-block margin must be an inner, non-void column with
        // water at least 12 deep for monuments or 8 for other kinds, and all must share one
        // surface height.
        for (int x = bounds.minX() - 2; x <= bounds.maxX() + 2; x++) {
            for (int z = bounds.minZ() - 2; z <= bounds.maxZ() + 2; z++) {
                OsrsUnderwaterTerrain.Column column = columns.at(x, z);
                if (column == null || column.perimeter() || column.voidEdge()
                    || column.surfaceY() - column.bedY() < (candidate.kind == Kind.MONUMENT ? 12 : 8)) {
                    return null;
                }
                if (surface != Integer.MIN_VALUE && surface != column.surfaceY()) return null;
                surface = column.surfaceY();
                minBed = Math.min(minBed, column.bedY());
                maxBed = Math.max(maxBed, column.bedY());
            }
        }
        // A monument rests on the highest bed but at least 26 below the surface: surface 62 and
        // highest bed 40 give min(40, 36) = 36. Other kinds sink one block into the highest bed,
        // so bed 50 gives base 49.
        int base = candidate.kind == Kind.MONUMENT
            ? Math.min(maxBed, surface - 26) : maxBed - 1;
        // For a monument, base is at most surface - 26, so base + 24 never passes surface - 2 and
        // only the low limit can reject it. A 10-high wreck at base 49 under surface 62 tops out
        // at 59, within the limit of 60.
        if (base <= 12 || base + height > surface - 2) return null;
        // Wrecks and ruins need a seabed varying by at most 5 blocks across the footprint and
        // margin.
        if (candidate.kind != Kind.MONUMENT && maxBed - minBed > 5) return null;
        // The stored bounds reach down to the lower of the lowest bed and one below the base, so
        // untouched, the kelp clearing and the monument's write box all cover the full water
        // column.
        return new Site(candidate, origin.above(base),
            new BoundingBox(bounds.minX(), Math.min(minBed, base - 1), bounds.minZ(),
                bounds.maxX(), surface, bounds.maxZ()), surface);
    }

    static void populate(ServerLevel level, ChunkPos loaded, OsrsMapData data) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL) || !data.hasWorldData()) return;
        // The candidate comes from the cell holding the chunk's minimum block, so all 256 chunks
        // of a cell resolve to the same key.
        Candidate candidate = candidate(level.getSeed(),
            Math.floorDiv(loaded.getMinBlockX(), CELL_SIZE),
            Math.floorDiv(loaded.getMinBlockZ(), CELL_SIZE));
        Progress progress = Progress.get(level);
        if (progress.contains(candidate.key)) return;
        // The anonymous LinkedHashMap keeps insertion order and drops its oldest plan once more
        // than 2048 are held.
        var plans = PLANS.computeIfAbsent(level, ignored ->
            new LinkedHashMap<Long, Optional<Site>>() {
                @Override protected boolean removeEldestEntry(Map.Entry<Long, Optional<Site>> eldest) {
                    return size() > 2048;
                }
            });
        // Wrapping in Optional stores failed plans as well, so computeIfAbsent does not redo a
        // null result.
        Site site = plans.computeIfAbsent(candidate.key,
            ignored -> Optional.ofNullable(plan(candidate, level.getStructureManager(), columns(data)))).orElse(null);
        // An unready site returns without recording, so a later chunk load retries it. Once ready,
        // the cell is recorded whether or not untouched allowed placement.
        if (site == null || !ready(level, site)) return;
        if (untouched(level, site, columns(data))) place(level, site);
        progress.remember(candidate.key);
    }

    /**
     * True only when every chunk overlapping the bounds plus a 2-block margin reports its
     * underwater terrain ready.
     */
    static boolean ready(ServerLevel level, Site site) {
        BoundingBox b = site.bounds;
        for (int cx = Math.floorDiv(b.minX() - 2, 16); cx <= Math.floorDiv(b.maxX() + 2, 16); cx++) {
            for (int cz = Math.floorDiv(b.minZ() - 2, 16); cz <= Math.floorDiv(b.maxZ() + 2, 16); cz++) {
                if (!OsrsMapChunkMaterializer.isUnderwaterTerrainReady(level, new ChunkPos(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks every column of the bounds plus margin from min(bed, origin - 1) up to the surface,
     * using only chunks already in memory. An unloaded chunk, a missing column, any block entity
     * or any non-natural block counts the site as altered.
     */
    static boolean untouched(ServerLevel level, Site site, Columns columns) {
        BoundingBox b = site.bounds;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = b.minX() - 2; x <= b.maxX() + 2; x++) {
            for (int z = b.minZ() - 2; z <= b.maxZ() + 2; z++) {
                OsrsUnderwaterTerrain.Column column = columns.at(x, z);
                if (column == null) return false;
                LevelChunk chunk = level.getChunkSource().getChunkNow(Math.floorDiv(x, 16),
                    Math.floorDiv(z, 16));
                if (chunk == null) return false;
                for (int y = Math.min(column.bedY(), site.origin.getY() - 1);
                     y <= site.surfaceY; y++) {
                    cursor.set(x, y, z);
                    if (chunk.getBlockEntity(cursor) != null
                        || !natural(chunk.getBlockState(cursor), column, y)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Above the bed only water, seagrass, tall seagrass, kelp or kelp plant pass. The bed must
     * equal the column's floor state exactly, the two blocks below it must be sandstone, and
     * anything deeper must be stone. For bed 40: y 41 may be water, y 40 the floor, y 38 to 39
     * sandstone, and y 37 stone.
     */
    static boolean natural(BlockState state, OsrsUnderwaterTerrain.Column column, int y) {
        if (y > column.bedY()) {
            return state.is(Blocks.WATER) || state.is(Blocks.SEAGRASS)
                || state.is(Blocks.TALL_SEAGRASS) || state.is(Blocks.KELP)
                || state.is(Blocks.KELP_PLANT);
        }
        return state.equals(y == column.bedY() ? column.floor()
            : y >= column.bedY() - 2 ? Blocks.SANDSTONE.defaultBlockState()
            : Blocks.STONE.defaultBlockState());
    }

    static void place(ServerLevel level, Site site) {
        // Seeding with the candidate seed makes the same cell always produce the same layout, loot
        // rolls and mobs.
        RandomSource random = RandomSource.create(site.candidate.seed);
        if (site.candidate.kind == Kind.MONUMENT) {
            // Elders already inside the bounds are noted so that only those appearing during this
            // placement are adjusted afterwards.
            Set<UUID> existingElders = new HashSet<>();
            for (ElderGuardian elder : level.getEntities(EntityType.ELDER_GUARDIAN,
                    AABB.of(site.bounds), entity -> true)) {
                existingElders.add(elder.getUUID());
            }
            // Kelp inside the bounds up to the surface is turned into water before the monument is
            // written.
            for (BlockPos pos : BlockPos.betweenClosed(site.bounds.minX(),
                    site.bounds.minY(), site.bounds.minZ(),
                    site.bounds.maxX(), site.surfaceY, site.bounds.maxZ())) {
                BlockState state = level.getBlockState(pos);
                if (!state.is(Blocks.KELP) && !state.is(Blocks.KELP_PLANT)) continue;
                level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // The vanilla layout faces the candidate's rotation applied to south; dy is the shift
            // that brings its lowest block to the site origin height.
            var monument = new OceanMonumentPieces.MonumentBuilding(random, site.origin.getX(),
                site.origin.getZ(), site.candidate.rotation.rotate(Direction.SOUTH));
            int dy = site.origin.getY() - monument.getBoundingBox().minY();
            monument.move(0, dy, 0);
            // Child pieces are shifted separately through the accessor so that every room lands at
            // the same height as the building.
            for (StructurePiece child : ((OceanMonumentBuildingAccessor) monument)
                    .anotherscape$childPieces()) {
                child.move(0, dy, 0);
            }
            // site.bounds is passed as the box limiting where postProcess writes blocks.
            monument.postProcess(level, level.structureManager(),
                level.getChunkSource().getGenerator(), random, site.bounds,
                new ChunkPos(site.origin), site.origin);
            // Elders that appeared during placement are kept from despawning and nudged into open
            // water inside the bounds.
            for (ElderGuardian elder : level.getEntities(EntityType.ELDER_GUARDIAN,
                    AABB.of(site.bounds), entity -> true)) {
                if (existingElders.contains(elder.getUUID())) continue;
                elder.setPersistenceRequired();
                clearElderSpawn(level, site.bounds, elder);
            }
            return;
        }
        // plan already found this template, so orElseThrow throws only if it is no longer
        // available.
        StructureTemplate template = level.getStructureManager().get(site.candidate.template).orElseThrow();
        StructurePlaceSettings settings = settings(site.candidate).setBoundingBox(site.bounds);
        // The processor in settings skips air and structure blocks, so existing water stays
        // wherever the template has air.
        template.placeInWorld(level, site.origin, site.origin, settings, random,
            Block.UPDATE_CLIENTS);
        // filterBlocks yields the template's structure-block markers at positions transformed by
        // the same settings, and their metadata tag picks the action.
        for (StructureTemplate.StructureBlockInfo marker :
                template.filterBlocks(site.origin, settings, Blocks.STRUCTURE_BLOCK)) {
            if (marker.nbt() == null) continue;
            String name = marker.nbt().getString("metadata");
            ResourceKey<LootTable> loot = switch (name) {
                case "chest" -> BuiltInLootTables.UNDERWATER_RUIN_SMALL;
                case "map_chest" -> BuiltInLootTables.SHIPWRECK_MAP;
                case "treasure_chest" -> BuiltInLootTables.SHIPWRECK_TREASURE;
                case "supply_chest" -> BuiltInLootTables.SHIPWRECK_SUPPLY;
                default -> null;
            };
            if (loot != null) {
                // A ruin's chest marker is replaced by a waterlogged chest at the marker itself,
                // while shipwreck markers assign loot to the block just below the marker.
                BlockPos chest = name.equals("chest") ? marker.pos() : marker.pos().below();
                if (name.equals("chest")) {
                    level.setBlock(chest, Blocks.CHEST.defaultBlockState().setValue(
                        ChestBlock.WATERLOGGED, true), Block.UPDATE_CLIENTS);
                }
                RandomizableContainer.setBlockEntityLootTable(level, random, chest, loot);
            } else if (name.equals("drowned")) {
                // Each drowned marker spawns one persistent drowned, finalized as a structure
                // spawn at the marker position.
                Drowned drowned = EntityType.DROWNED.create(level);
                if (drowned != null) {
                    drowned.moveTo(marker.pos(), 0, 0);
                    drowned.setPersistenceRequired();
                    drowned.finalizeSpawn(level, level.getCurrentDifficultyAt(marker.pos()),
                        MobSpawnType.STRUCTURE, null);
                    level.addFreshEntityWithPassengers(drowned);
                }
            }
        }
    }

    /**
     * Leaves the elder in place if its box already fits. Otherwise it tries shells of growing
     * Manhattan distance 1 to 6, moving only sideways or up to 2 blocks up, and takes the first
     * offset that fits; radius 1 tries (-1,0,0), (0,0,-1), (0,0,1), (1,0,0), then (0,1,0). If no
     * offset fits, the elder stays where it is.
     */
    private static void clearElderSpawn(ServerLevel level, BoundingBox bounds,
                                        ElderGuardian elder) {
        if (fitsElder(level, bounds, elder, elder.getBoundingBox())) return;
        for (int radius = 1; radius <= 6; radius++) {
            for (int dy = 0; dy <= 2; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.abs(dx) + dy + Math.abs(dz) != radius) continue;
                        AABB body = elder.getBoundingBox().move(dx, dy, dz);
                        if (fitsElder(level, bounds, elder, body)) {
                            elder.moveTo(elder.getX() + dx, elder.getY() + dy,
                                elder.getZ() + dz, elder.getYRot(), elder.getXRot());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the body box into block corners shrunk by 1.0E-5, so a face exactly on a block
     * boundary does not pull in the next block; maxX 5.0 maps to block 4. The body fits when both
     * corners lie in the site bounds, it collides with nothing and every block it covers holds
     * water.
     */
    private static boolean fitsElder(ServerLevel level, BoundingBox bounds,
                                     ElderGuardian elder, AABB body) {
        BlockPos min = BlockPos.containing(body.minX + 1.0E-5D,
            body.minY + 1.0E-5D, body.minZ + 1.0E-5D);
        BlockPos max = BlockPos.containing(body.maxX - 1.0E-5D,
            body.maxY - 1.0E-5D, body.maxZ - 1.0E-5D);
        if (!bounds.isInside(min) || !bounds.isInside(max)
            || !level.noCollision(elder, body)) return false;
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!level.getFluidState(pos).is(FluidTags.WATER)) return false;
        }
        return true;
    }

    /**
     * Rotates about the origin, leaves out the template's stored entities, and skips structure
     * blocks and air.
     */
    private static StructurePlaceSettings settings(Candidate candidate) {
        return new StructurePlaceSettings().setRotation(candidate.rotation)
            .setIgnoreEntities(true).addProcessor(BlockIgnoreProcessor.STRUCTURE_AND_AIR);
    }

    /**
     * Stores the finished cell keys in the level's saved data under a fixed name, so a placed or
     * skipped cell stays finished after a restart.
     */
    static final class Progress extends SavedData {
        private final Set<Long> finished = new HashSet<>();

        static Progress get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Progress::new, Progress::load),
                "anotherscape_osrs_underwater_structures_v1");
        }

        static Progress load(CompoundTag tag, HolderLookup.Provider registries) {
            Progress progress = new Progress();
            for (long key : tag.getLongArray("FinishedSites")) progress.finished.add(key);
            return progress;
        }

        boolean contains(long key) { return finished.contains(key); }

        void remember(long key) {
            // Marks the data dirty only when the key is new, so repeated calls do not force a
            // save.
            if (finished.add(key)) setDirty();
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Keys are written as one long array, the same form load reads back from
            // FinishedSites.
            tag.putLongArray("FinishedSites", finished.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }
}
