/*
 * Keeps a server-wide record of depleted OSRS resources that are waiting to respawn, and of
 * partial harvest counts on trees that have not yet fallen. Callers add counts through
 * recordTreeHarvest, queue respawns through schedule and drop them through cancelUnidentifiedAt.
 * restoreReady is then called repeatedly to bring back every entry whose game-time deadline has
 * passed. A respawn without a map asset instance comes back as a resource block. An
 * instance-backed one is re-identified from the map data and either placed as a resource or
 * swapped back as scenery on its anchor block entity. The two collections are shared by all of
 * these methods, which are synchronized, and both are written to and read from NBT.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

final class OsrsResourceRespawnSavedData extends SavedData {
    /**
     * Storage key under which this data is saved; if it changes, computeIfAbsent finds nothing
     * under the new key and starts empty, so existing saves are ignored.
     */
    private static final String DATA_NAME = "anotherscape_osrs_resource_respawns_v1";
    private static final String RESPAWNS_TAG = "Respawns";
    private static final Factory<OsrsResourceRespawnSavedData> FACTORY =
            new Factory<>(OsrsResourceRespawnSavedData::new, OsrsResourceRespawnSavedData::load);
    /**
     * schedule removes any entry at the same resource position before adding one, so it keeps at
     * most one pending respawn per position.
     */
    private final List<PendingRespawn> pending = new ArrayList<>();
    /**
     * Partial tree harvest counts, kept strictly between zero and the kind's
     * harvestsBeforeDepletion; a position with a pending respawn has no entry here.
     */
    private final Map<BlockPos, TreeHarvests> treeHarvests = new HashMap<>();

    static OsrsResourceRespawnSavedData get(MinecraftServer server) {
        // Always stored in the overworld's data storage, so one instance serves the whole server;
        // restoreReady looks up the OSRS level separately.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    static OsrsResourceRespawnSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        OsrsResourceRespawnSavedData data = new OsrsResourceRespawnSavedData();
        // getList yields an empty list when the key is missing, so data saved without respawns
        // loads as empty.
        ListTag list = root.getList(RESPAWNS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            OsrsResourceKind kind;
            // An unknown kind name makes valueOf throw, and that entry is skipped instead of
            // failing the whole load.
            try {
                kind = OsrsResourceKind.valueOf(tag.getString("Kind"));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            // The Has flags are needed because getCompound returns an empty tag when the key is
            // missing, which would otherwise load as a default-valued instance instead of null.
            OsrsMapAssetBlockEntity.Instance instance =
                    tag.getBoolean("HasInstance") ? loadInstance(tag.getCompound("Instance")) : null;
            OsrsMapAssetBlockEntity.Instance depletedInstance =
                    tag.getBoolean("HasDepletedInstance") ? loadInstance(tag.getCompound("DepletedInstance")) : null;
            data.pending.add(new PendingRespawn(
                    BlockPos.of(tag.getLong("ResourcePos")),
                    kind,
                    BlockPos.of(tag.getLong("AssetAnchor")),
                    instance,
                    depletedInstance,
                    tag.getLong("ReadyAt")));
        }
        ListTag trees = root.getList("TreeHarvests", Tag.TAG_COMPOUND);
        for (int i = 0; i < trees.size(); i++) {
            CompoundTag tag = trees.getCompound(i);
            try {
                OsrsResourceKind kind = OsrsResourceKind.valueOf(tag.getString("Kind"));
                int harvested = tag.getInt("Harvested");
                // Only counts that could still grow are kept: with harvestsBeforeDepletion of 4,
                // stored counts 1 to 3 load, while 0 or 4 are dropped.
                if (kind.isTree() && !kind.isPersistentMinigameResource()
                        && harvested > 0 && harvested < kind.harvestsBeforeDepletion()) {
                    data.treeHarvests.put(BlockPos.of(tag.getLong("ResourcePos")), new TreeHarvests(kind, harvested));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // A position that is already pending respawn is depleted, so any partial count for it is
        // discarded, just as schedule does.
        data.pending.forEach(respawn -> data.treeHarvests.remove(respawn.resourcePos()));
        return data;
    }

    @Override
    public synchronized CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (PendingRespawn respawn : pending) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("ResourcePos", respawn.resourcePos().asLong());
            tag.putString("Kind", respawn.kind().name());
            tag.putLong("AssetAnchor", respawn.assetAnchor().asLong());
            tag.putLong("ReadyAt", respawn.readyAt());
            // Flags are only written when an instance exists; on load a missing flag reads as
            // false and yields null.
            if (respawn.instance() != null) {
                tag.putBoolean("HasInstance", true);
                tag.put("Instance", saveInstance(respawn.instance()));
            }
            if (respawn.depletedInstance() != null) {
                tag.putBoolean("HasDepletedInstance", true);
                tag.put("DepletedInstance", saveInstance(respawn.depletedInstance()));
            }
            list.add(tag);
        }
        root.put(RESPAWNS_TAG, list);
        ListTag trees = new ListTag();
        treeHarvests.forEach((pos, harvests) -> {
            CompoundTag tag = new CompoundTag();
            tag.putLong("ResourcePos", pos.asLong());
            tag.putString("Kind", harvests.kind().name());
            tag.putInt("Harvested", harvests.count());
            trees.add(tag);
        });
        root.put("TreeHarvests", trees);
        return root;
    }

    /**
     * Adds count to the stored total for this tree and returns true once it reaches depletion. For
     * example, with a limit of 3 and 2 stored, a count of 1 gives 3, so the entry is removed and
     * true is returned. A different kind at the same position restarts from zero.
     */
    synchronized boolean recordTreeHarvest(BlockPos resourcePos, OsrsResourceKind kind, int count) {
        // Non-tree kinds, minigame resources and non-positive counts leave the state untouched.
        if (!kind.isTree() || kind.isPersistentMinigameResource() || count <= 0) {
            return false;
        }
        TreeHarvests previous = treeHarvests.get(resourcePos);
        int harvested = count + (previous != null && previous.kind() == kind ? previous.count() : 0);
        boolean depleted = harvested >= kind.harvestsBeforeDepletion();
        if (depleted) {
            treeHarvests.remove(resourcePos);
        } else {
            // Stores an immutable copy because the caller's BlockPos may be mutable and the map
            // key must not change.
            treeHarvests.put(resourcePos.immutable(), new TreeHarvests(kind, harvested));
        }
        setDirty();
        return depleted;
    }

    synchronized void schedule(BlockPos resourcePos, OsrsResourceKind kind, BlockPos assetAnchor,
            OsrsMapAssetBlockEntity.Instance instance, OsrsMapAssetBlockEntity.Instance depletedInstance, long readyAt) {
        // Scheduling replaces any earlier respawn for this position and forgets its partial tree
        // count.
        treeHarvests.remove(resourcePos);
        pending.removeIf(respawn -> respawn.resourcePos().equals(resourcePos));
        pending.add(new PendingRespawn(
                resourcePos.immutable(), kind, assetAnchor.immutable(), instance, depletedInstance, readyAt));
        setDirty();
    }

    /**
     * Removes only respawns without an asset instance at this position; instance-backed ones stay
     * queued. It also drops the tree count and returns whether anything changed.
     */
    synchronized boolean cancelUnidentifiedAt(BlockPos resourcePos) {
        boolean changed = pending.removeIf(pending ->
                pending.instance() == null && pending.resourcePos().equals(resourcePos));
        changed |= treeHarvests.remove(resourcePos) != null;
        if (changed) {
            setDirty();
        }
        return changed;
    }

    synchronized void restoreReady(MinecraftServer server) {
        ServerLevel level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        // If the OSRS level is not loaded there is nothing to restore into, and entries wait for a
        // later call.
        if (level == null || pending.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        boolean changed = false;
        // Iterates over a copy because entries are removed from pending inside the loop.
        // getChunkNow returns null for unloaded chunks, so nothing is force-loaded. floorDiv keeps
        // negative coordinates right: x = -1 gives chunk -1, where plain division would give 0.
        for (PendingRespawn respawn : List.copyOf(pending)) {
            if (respawn.readyAt() <= now && pending.contains(respawn)
                    && level.getChunkSource().getChunkNow(
                            Math.floorDiv(respawn.resourcePos().getX(), 16),
                            Math.floorDiv(respawn.resourcePos().getZ(), 16)) != null
                    && level.getChunkSource().getChunkNow(
                            Math.floorDiv(respawn.assetAnchor().getX(), 16),
                            Math.floorDiv(respawn.assetAnchor().getZ(), 16)) != null
                    && restore(level, respawn)) {
                // Entries whose restore returned false stay pending and are retried on later
                // calls.
                pending.remove(respawn);
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * Returns false to keep the respawn queued for retry, and true once it has been applied.
     */
    private static boolean restore(ServerLevel level, PendingRespawn respawn) {
        OsrsResourceKind kind = respawn.kind();
        // For instance-backed respawns the kind is derived again from the object id and name; an
        // object that no longer maps to a resource kind goes down the scenery path.
        if (respawn.instance() != null) {
            OsrsMapData data = OsrsMapData.forServer(level.getServer());
            if (!data.hasWorldData()) {
                // Without world data the object cannot be looked up, so this waits for a later
                // call.
                return false;
            }
            kind = OsrsResourceKind.fromObject(
                    respawn.instance().objectId(), data.object(respawn.instance().objectId()).name()).orElse(null);
            if (kind == null) {
                return restoreScenery(level, respawn, data);
            }
        }
        boolean guildRedwood = kind == OsrsResourceKind.REDWOOD
                && WoodcuttingGuildRedwoods.contains(new ChunkPos(respawn.resourcePos()));
        BlockState current = level.getBlockState(respawn.resourcePos());
        // Restore normally emptied mapped resources, and only destroy tree bark
        // if the authored Woodcutting Guild variant actually owns this tile.
        if (!current.isAir() && !current.canBeReplaced()
                && !current.is(ModBlocks.OSRS_RESOURCE.get())
                && !current.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get())
                && !(guildRedwood && current.is(ModBlocks.REDWOOD_BARK.get()))) {
            // Some other solid block now occupies the tile, so nothing is placed and the respawn
            // stays pending.
            return false;
        }
        if (respawn.instance() != null) {
            if (!(level.getBlockEntity(respawn.assetAnchor()) instanceof OsrsMapAssetBlockEntity assets)) {
                // The anchor's asset block entity must exist before instances can be changed;
                // otherwise retry later.
                return false;
            }
            // With no depleted instance the active one is simply added. Otherwise the depleted
            // instance is swapped back, and the active one is added if the swap finds nothing to
            // replace.
            if (respawn.depletedInstance() == null) {
                assets.addInstance(respawn.instance());
            } else if (!assets.replaceInstance(respawn.depletedInstance(), respawn.instance())) {
                assets.addInstance(respawn.instance());
            }
        }
        // A guild redwood is rebuilt as a whole through WoodcuttingGuildRedwoods for its chunk,
        // not as a single resource block.
        if (guildRedwood) {
            WoodcuttingGuildRedwoods.build(level.getChunkAt(respawn.resourcePos()),
                    OsrsMapData.forServer(level.getServer()));
            return true;
        }
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(
                respawn.resourcePos(),
                ModBlocks.OSRS_RESOURCE.get().defaultBlockState().setValue(OsrsResourceBlock.KIND, kind),
                Block.UPDATE_ALL);
        OsrsTreeTrunks.restoreUpper(level, respawn.resourcePos());
        return true;
    }

    /**
     * Restores an instance whose object is not a resource kind. It returns false only when the
     * anchor block entity is missing, and true otherwise.
     */
    private static boolean restoreScenery(ServerLevel level, PendingRespawn respawn, OsrsMapData data) {
        if (!(level.getBlockEntity(respawn.assetAnchor()) instanceof OsrsMapAssetBlockEntity assets)) {
            return false;
        }
        BlockState current = level.getBlockState(respawn.resourcePos());
        // True when a resource block of the recorded kind still sits on the tile and must be
        // removed so the scenery can show.
        boolean staleTarget = (current.is(ModBlocks.OSRS_RESOURCE.get())
                || current.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()))
                && current.getValue(OsrsResourceBlock.KIND) == respawn.kind();
        // If the active instance is already present, only drop the depleted one;
        // otherwise swap the depleted instance back to the active one.
        if (respawn.depletedInstance() != null) {
            if (assets.instances().contains(respawn.instance())) {
                assets.removeInstance(respawn.depletedInstance());
            } else {
                assets.replaceInstance(respawn.depletedInstance(), respawn.instance());
            }
        } else if (current.isAir() || staleTarget) {
            assets.addInstance(respawn.instance());
        }
        if (staleTarget) {
            level.setBlock(respawn.resourcePos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Re-run resource classification for the chunk and resync it if anything changed.
        LevelChunk chunk = level.getChunkAt(respawn.resourcePos());
        if (OsrsMapChunkMaterializer.repairResourceClassification(chunk, chunk.getPos(), data)) {
            OsrsMapChunkMaterializer.synchronizeMaterializedChunk(level, chunk);
        }
        return true;
    }

    /**
     * saveInstance and loadInstance must use the same keys; a missing key loads as 0 or false.
     */
    private static CompoundTag saveInstance(OsrsMapAssetBlockEntity.Instance instance) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("ObjectId", instance.objectId());
        tag.putInt("Type", instance.type());
        tag.putInt("Orientation", instance.orientation());
        tag.putInt("X2", instance.x2());
        tag.putInt("Y2", instance.y2());
        tag.putInt("Z2", instance.z2());
        tag.putBoolean("Door", instance.door());
        tag.putInt("ControlX", instance.controlX());
        tag.putInt("ControlY", instance.controlY());
        tag.putInt("ControlZ", instance.controlZ());
        tag.putBoolean("DoubleSided", instance.doubleSided());
        tag.putInt("AnimationId", instance.animationId());
        tag.putInt("AnimationMode", instance.animationMode());
        tag.putInt("AnimationCycleTicks", instance.animationCycleTicks());
        return tag;
    }

    private static OsrsMapAssetBlockEntity.Instance loadInstance(CompoundTag tag) {
        return new OsrsMapAssetBlockEntity.Instance(tag.getInt("ObjectId"), tag.getInt("Type"),
                tag.getInt("Orientation"), tag.getInt("X2"), tag.getInt("Y2"), tag.getInt("Z2"),
                tag.getBoolean("Door"), tag.getInt("ControlX"), tag.getInt("ControlY"),
                tag.getInt("ControlZ"), tag.getBoolean("DoubleSided"),
                tag.getInt("AnimationId"), tag.getInt("AnimationMode"), tag.getInt("AnimationCycleTicks"));
    }

    /**
     * readyAt is a game-time tick count compared against level.getGameTime in restoreReady.
     */
    private record PendingRespawn(BlockPos resourcePos, OsrsResourceKind kind, BlockPos assetAnchor,
            OsrsMapAssetBlockEntity.Instance instance, OsrsMapAssetBlockEntity.Instance depletedInstance, long readyAt) {
    }

    private record TreeHarvests(OsrsResourceKind kind, int count) {
    }
}
