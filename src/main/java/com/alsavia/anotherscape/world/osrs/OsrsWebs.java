package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Imported cache webs. Each web is an asset instance with its own model collision; a blade slashes
 * that one instance away and clears only the collision no other object still occupies.
 */
public final class OsrsWebs {
    private static final Set<String> WEB_NAMES = Set.of("Web", "Thick Web", "Cave web", "Spiderwebs");
    private static final int MAX_OBJECT_ID = 65_535;
    /** Web ids found by name, once per loaded catalog; getShape asks for them constantly. */
    private static final Map<OsrsMapData, Set<Integer>> WEB_IDS = Collections.synchronizedMap(new WeakHashMap<>());
    /** The client's own catalog, built once, for a client whose server is not in this process. */
    private static OsrsMapData clientData;

    private OsrsWebs() {
    }

    public static boolean isWeb(int objectId) {
        OsrsMapData data = loadedOrClient();
        return data != null && isWeb(data, objectId);
    }

    /** A running server's catalog; else, on a client connected to a dedicated server, the client's own. */
    public static OsrsMapData loadedOrClient() {
        OsrsMapData data = OsrsMapData.anyLoaded();
        if (data != null || !FMLEnvironment.dist.isClient()) return data;
        if (clientData == null) clientData = OsrsMapData.forResources(Minecraft.getInstance().getResourceManager());
        return clientData;
    }

    private static boolean isWeb(OsrsMapData data, int objectId) {
        return WEB_IDS.computeIfAbsent(data, catalog -> objectIdsNamed(catalog, WEB_NAMES)).contains(objectId);
    }

    /** The catalog's object ids whose cache name is one of these, found by scanning every id. */
    public static Set<Integer> objectIdsNamed(OsrsMapData data, Set<String> names) {
        Set<Integer> ids = new HashSet<>();
        for (int id = 0; id <= MAX_OBJECT_ID; id++) {
            if (names.contains(data.object(id).name())) ids.add(id);
        }
        return ids;
    }

    /** Whether a web instance's collision covers this cell, so the cell is exposed for aiming. */
    public static boolean isTarget(BlockGetter level, BlockPos pos) {
        OsrsMapData data = level instanceof Level world && world.getServer() != null
                ? OsrsMapData.forServer(world.getServer()) : loadedOrClient();
        return data != null && findWeb(level, data, pos) != null;
    }

    /** Cuts the web covering pos with a held blade. Returns false when there is none or no blade. */
    public static boolean slash(Level level, BlockPos pos, Player player) {
        if (player == null || !holdsBlade(player.getMainHandItem())) return false;
        if (!(level instanceof ServerLevel serverLevel)) return isTarget(level, pos);
        OsrsMapData data = OsrsMapData.forServer(serverLevel.getServer());
        Target target = findWeb(level, data, pos);
        if (target == null) return false;
        target.asset().removeInstance(target.instance());
        OsrsMapChunkMaterializer.clearWebCollision(serverLevel, data, target.cells().keySet());
        level.playSound(null, pos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 1.0F, 1.2F);
        player.displayClientMessage(Component.literal("You slash the web apart."), true);
        return true;
    }

    /** The cells an instance's model collision fills, each with its rotated (and merged) bounds. */
    public static Map<BlockPos, Integer> collisionCells(BlockPos anchor, OsrsMapAssetBlockEntity.Instance instance,
                                                        OsrsMapData.ObjectGeometry geometry) {
        Map<BlockPos, Integer> cells = new LinkedHashMap<>();
        if (geometry == null) return cells;
        int rotation = instance.orientation() & 3;
        // Instance offsets are in half blocks from the anchor, as in the materializer.
        double centerX = anchor.getX() + instance.x2() / 2.0;
        double centerZ = anchor.getZ() + instance.z2() / 2.0;
        int baseY = anchor.getY() + Math.floorDiv(instance.y2(), 2);
        long[] voxels = geometry.voxels();
        for (int i = 0; i < voxels.length; i++) {
            long voxel = voxels[i];
            double localX = (int) (voxel & 0xfffL) - 2048 + 0.5 - 1.5;
            double localZ = (int) ((voxel >>> 12) & 0xfffL) - 2048 + 0.5 - 1.5;
            int localY = (int) ((voxel >>> 24) & 0x3ffL) - 512;
            double rotatedX = switch (rotation) {
                case 1 -> -localZ;
                case 2 -> -localX;
                case 3 -> localZ;
                default -> localX;
            };
            double rotatedZ = switch (rotation) {
                case 1 -> localX;
                case 2 -> -localZ;
                case 3 -> -localX;
                default -> localZ;
            };
            int bounds = OsrsMapChunkMaterializer.rotateCollisionBounds(
                    i < geometry.collisionBounds().length ? geometry.collisionBounds()[i] : 333, rotation);
            BlockPos cell = new BlockPos((int) Math.floor(centerX + rotatedX), baseY + localY,
                    (int) Math.floor(centerZ + rotatedZ));
            cells.merge(cell, bounds, OsrsMapChunkMaterializer::mergeCollisionBounds);
        }
        return cells;
    }

    /** Asset anchors of loaded chunks within radius chunks of pos. */
    public static List<OsrsMapAssetBlockEntity> nearbyAssets(ServerLevel level, BlockPos pos, int radius) {
        return assetsAround(level, pos, radius);
    }

    private static List<OsrsMapAssetBlockEntity> assetsAround(BlockGetter level, BlockPos pos, int radius) {
        Set<OsrsMapAssetBlockEntity> result = new LinkedHashSet<>();
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (level instanceof Level world && !world.hasChunk(chunkX + dx, chunkZ + dz)) continue;
                BlockPos anchor = new BlockPos((chunkX + dx) << 4, level.getMinBuildHeight() + 1, (chunkZ + dz) << 4);
                if (level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity asset) result.add(asset);
            }
        }
        return new ArrayList<>(result);
    }

    private static Target findWeb(BlockGetter level, OsrsMapData data, BlockPos pos) {
        for (OsrsMapAssetBlockEntity asset : assetsAround(level, pos, 1)) {
            for (OsrsMapAssetBlockEntity.Instance instance : asset.instances()) {
                if (!isWeb(data, instance.objectId())) continue;
                Map<BlockPos, Integer> cells = collisionCells(asset.getBlockPos(), instance,
                        data.object(instance.objectId()).geometryFor(instance.type()));
                if (cells.containsKey(pos)) return new Target(asset, instance, cells);
            }
        }
        return null;
    }

    private static boolean holdsBlade(ItemStack stack) {
        return stack.getItem() instanceof SwordItem || stack.is(ItemTags.SWORDS);
    }

    private record Target(OsrsMapAssetBlockEntity asset, OsrsMapAssetBlockEntity.Instance instance,
                          Map<BlockPos, Integer> cells) {
    }
}
