/*
 * Drives the in-world look of four pillars from an array of health values. For each pillar whose
 * support model it finds among a map-asset block entity's instances, it sinks that model and
 * clears nearby collision blocks at zero health, or puts both back otherwise, and then refreshes a
 * floating text label. The first collapse stores the original instance and the removed collision
 * blocks in the block entity's persistent data under a per-pillar key. A later restore replays and
 * deletes that snapshot, so the key's presence marks a collapsed pillar. cleanup restores every
 * pillar it finds and discards every tagged label in the level.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class TobNylocasPillarVisuals {
    private static final String LABEL_TAG = "anotherscapeTobNylocasPillarLabel";
    private static final String HEALTH_TAG = "anotherscapeTobNylocasPillarLabelHealth";
    private static final String SNAPSHOT_TAG = "anotherscapeTobNylocasPillarSnapshot";
    private static final int SUPPORT_OBJECT = 32862;
    private static final int MAX_HEALTH = 200;
    /**
     * Map coordinates (x, z) that OsrsMapData converts to block positions; the row index is the
     * pillar number shared with NAMES, the health array, snapshot keys and label tags.
     */
    private static final int[][] ANCHORS = {
            {3289, 4242}, {3289, 4253}, {3300, 4242}, {3300, 4253}
    };
    private static final String[] NAMES = {"Southwest", "Northwest", "Southeast", "Northeast"};

    private TobNylocasPillarVisuals() {
    }

    /**
     * Only indices present in both ANCHORS and health are handled, so a shorter array leaves later
     * pillars untouched. Health is clamped to 0..200 first, so -5 counts as destroyed and 250 is
     * shown as 200.
     */
    static void update(ServerLevel level, int[] health) {
        for (int pillar = 0; pillar < ANCHORS.length && pillar < health.length; pillar++) {
            Support support = findSupport(level, pillar);
            if (support == null) {
                continue;
            }
            int remaining = Math.max(0, Math.min(MAX_HEALTH, health[pillar]));
            if (remaining == 0) {
                collapse(level, support, pillar);
            } else {
                restore(level, support, pillar);
            }
            updateLabel(level, support, pillar, remaining);
        }
    }

    /**
     * Restores pillars regardless of health, then gathers labels into a list so that discarding
     * happens after the scan of getAllEntities rather than during it.
     */
    static void cleanup(ServerLevel level) {
        for (int pillar = 0; pillar < ANCHORS.length; pillar++) {
            Support support = findSupport(level, pillar);
            if (support != null) {
                restore(level, support, pillar);
            }
        }
        List<Entity> labels = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Display.TextDisplay
                    && entity.getPersistentData().contains(LABEL_TAG)) {
                labels.add(entity);
            }
        }
        labels.forEach(Entity::discard);
    }

    /**
     * The block entity is looked up one block above the minimum build height, at the minimum
     * corner of the chunk holding the pillar's converted centre.
     */
    private static Support findSupport(ServerLevel level, int pillar) {
        double x = centreX(pillar);
        double z = centreZ(pillar);
        int chunkX = Math.floorDiv(OsrsMapData.minecraftCenterX(ANCHORS[pillar][0]), 16);
        int chunkZ = Math.floorDiv(OsrsMapData.minecraftCenterZ(ANCHORS[pillar][1]), 16);
        BlockPos anchor = new BlockPos(chunkX * 16, level.getMinBuildHeight() + 1, chunkZ * 16);
        if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)) {
            return null;
        }
        // A collapsed pillar keeps its original instance in the snapshot.
        CompoundTag saved = assets.getPersistentData().getCompound(snapshotKey(pillar));
        int[] encoded = saved.getIntArray("instance");
        // 14 is the length encode writes; with no snapshot the lookups yield an empty compound and
        // an empty array, so the live instances are scanned instead.
        if (encoded.length == 14) {
            return new Support(assets, decode(encoded));
        }
        for (OsrsMapAssetBlockEntity.Instance instance : assets.instances()) {
            // Instance offsets are in half-blocks from the anchor, so x2 = 9 lies 4.5 blocks east;
            // a match must sit within 0.1 block of the pillar centre on both axes.
            if (instance.objectId() == SUPPORT_OBJECT
                    && Math.abs(anchor.getX() + instance.x2() / 2.0 - x) < 0.1
                    && Math.abs(anchor.getZ() + instance.z2() / 2.0 - z) < 0.1) {
                return new Support(assets, instance);
            }
        }
        return null;
    }

    private static void collapse(ServerLevel level, Support support, int pillar) {
        OsrsMapAssetBlockEntity assets = support.assets();
        String key = snapshotKey(pillar);
        // Already collapsed, for example on a later tick: re-applies the sunk model and clears the
        // saved cells again without rescanning, and plays smoke and sound only on the call that
        // creates the snapshot.
        if (assets.getPersistentData().contains(key)) {
            assets.replaceInstance(support.original(), collapsed(support.original()));
            removeSavedCollision(level, assets.getPersistentData().getCompound(key).getList("blocks", Tag.TAG_COMPOUND));
            return;
        }
        CompoundTag snapshot = new CompoundTag();
        snapshot.putIntArray("instance", encode(support.original()));
        ListTag removed = new ListTag();
        // The scan covers a 9 by 9 column area from one to eleven blocks above the floored base;
        // with a base of 64.5 that is y 65 through 75.
        int baseY = (int) Math.floor(baseY(support));
        int minX = OsrsMapData.minecraftX(ANCHORS[pillar][0]);
        int minZ = OsrsMapData.minecraftZ(ANCHORS[pillar][1] + 2);
        int width = 9;
        for (BlockPos position : BlockPos.betweenClosed(minX, baseY + 1, minZ,
                minX + width - 1, baseY + 11, minZ + width - 1)) {
            BlockState original = level.getBlockState(position);
            // Door collision blocks and every other block type are left in place and not recorded.
            if (!original.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    || original.getValue(OsrsMapCollisionBlock.DOOR)) {
                continue;
            }
            CompoundTag cell = new CompoundTag();
            cell.putLong("pos", position.asLong());
            cell.put("state", NbtUtils.writeBlockState(original));
            removed.add(cell);
        }
        snapshot.put("blocks", removed);
        // The snapshot is stored and marked changed before any block is removed, so restore has
        // the full list of cells to put back.
        assets.getPersistentData().put(key, snapshot);
        assets.setChanged();
        assets.replaceInstance(support.original(), collapsed(support.original()));
        removeSavedCollision(level, removed);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                centreX(pillar), baseY(support) + 4.0, centreZ(pillar), 36, 2.4, 2.8, 2.4, 0.06);
        level.playSound(null,
                BlockPos.containing(centreX(pillar), baseY(support), centreZ(pillar)),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.85f, 0.65f);
    }

    /**
     * Clears a cell only if it still holds exactly the saved state, so a block changed since then
     * is kept. A waterlogged collision block becomes water, any other becomes air; flag 3 updates
     * neighbours and sends the change to clients.
     */
    private static void removeSavedCollision(ServerLevel level, ListTag removed) {
        for (int index = 0; index < removed.size(); index++) {
            CompoundTag cell = removed.getCompound(index);
            BlockPos position = BlockPos.of(cell.getLong("pos"));
            BlockState original = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), cell.getCompound("state"));
            if (level.getBlockState(position).equals(original)) {
                level.setBlock(position, original.getValue(OsrsMapCollisionBlock.WATERLOGGED)
                        ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Without a snapshot the pillar was never collapsed and nothing happens. Otherwise the sunk
     * copy is swapped for the original and saved cells are refilled only where they are now air or
     * water, so anything placed there since stays. The key is then removed.
     */
    private static void restore(ServerLevel level, Support support, int pillar) {
        OsrsMapAssetBlockEntity assets = support.assets();
        String key = snapshotKey(pillar);
        if (!assets.getPersistentData().contains(key)) {
            return;
        }
        CompoundTag snapshot = assets.getPersistentData().getCompound(key);
        List<OsrsMapAssetBlockEntity.Instance> instances = new ArrayList<>(assets.instances());
        // Removal relies on record equality with a freshly built sunk copy; the original is
        // appended only if it is missing, so repeated restores do not duplicate it.
        instances.remove(collapsed(support.original()));
        if (!instances.contains(support.original())) {
            instances.add(support.original());
        }
        assets.setInstances(instances);
        ListTag removed = snapshot.getList("blocks", Tag.TAG_COMPOUND);
        for (int index = 0; index < removed.size(); index++) {
            CompoundTag cell = removed.getCompound(index);
            BlockPos position = BlockPos.of(cell.getLong("pos"));
            BlockState current = level.getBlockState(position);
            if (current.isAir() || current.is(Blocks.WATER)) {
                level.setBlock(position,
                        NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), cell.getCompound("state")), 3);
            }
        }
        assets.getPersistentData().remove(key);
        assets.setChanged();
    }

    /**
     * Searches a box one block around the centre, from one below to sixteen above the base, for
     * labels tagged with this pillar. It keeps the first match and discards the rest, or creates a
     * new label when none is found.
     */
    private static void updateLabel(ServerLevel level, Support support, int pillar, int health) {
        AABB search = new AABB(centreX(pillar) - 1.0, baseY(support) - 1.0, centreZ(pillar) - 1.0,
                centreX(pillar) + 1.0, baseY(support) + 16.0, centreZ(pillar) + 1.0);
        List<Display.TextDisplay> labels = level.getEntitiesOfClass(Display.TextDisplay.class, search,
                label -> label.getPersistentData().contains(LABEL_TAG)
                        && label.getPersistentData().getInt(LABEL_TAG) == pillar);
        Display.TextDisplay label = labels.isEmpty()
                ? EntityType.TEXT_DISPLAY.create(level) : labels.getFirst();
        // Entity creation can return null, in which case no label is shown this update.
        if (label == null) {
            return;
        }
        labels.stream().skip(1).forEach(Entity::discard);
        // An existing label already showing this health is left untouched, which avoids rewriting
        // it every update.
        if (!labels.isEmpty() && label.getPersistentData().getInt(HEALTH_TAG) == health) {
            return;
        }

        // Colour steps: 0 is dark red "DESTROYED", 1..50 red, 51..100 yellow, above green; for
        // example 75 shows "75 / 200" in yellow.
        Component message = Component.literal(NAMES[pillar] + " pillar\n"
                        + (health == 0 ? "DESTROYED" : health + " / " + MAX_HEALTH))
                .withStyle(health == 0 ? ChatFormatting.DARK_RED
                        : health <= 50 ? ChatFormatting.RED
                        : health <= 100 ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
        // Display settings are applied by writing the text display's own NBT keys into its saved
        // data and reloading it; brightness 15 for block and sky gives full light.
        CompoundTag text = label.saveWithoutId(new CompoundTag());
        text.putString("text", Component.Serializer.toJson(message, level.registryAccess()));
        text.putString("billboard", "center");
        text.putFloat("view_range", 1.5f);
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        text.put("brightness", brightness);
        label.load(text);
        // Both heights, 2.5 when destroyed and 10 otherwise, fall inside the search box above, so
        // the same label is found on the next update.
        label.moveTo(centreX(pillar), baseY(support) + (health == 0 ? 2.5 : 10.0), centreZ(pillar), 0.0f, 0.0f);
        label.getPersistentData().putInt(LABEL_TAG, pillar);
        label.getPersistentData().putInt(HEALTH_TAG, health);
        // Only a newly created label is spawned; an existing one was changed in place.
        if (labels.isEmpty()) {
            level.addFreshEntity(label);
        }
    }

    private static String snapshotKey(int pillar) {
        return SNAPSHOT_TAG + pillar;
    }

    private static double centreX(int pillar) {
        return OsrsMapData.minecraftX(ANCHORS[pillar][0]) + 4.5;
    }

    private static double centreZ(int pillar) {
        return OsrsMapData.minecraftZ(ANCHORS[pillar][1]) - 1.5;
    }

    /**
     * y2 is in half-blocks above the block entity, so a block entity at Y 10 with y2 = 7 gives a
     * base of 13.5.
     */
    private static double baseY(Support support) {
        return support.assets().getBlockPos().getY() + support.original().y2() / 2.0;
    }

    // Same instance sunk 16 half-blocks lower.
    private static OsrsMapAssetBlockEntity.Instance collapsed(OsrsMapAssetBlockEntity.Instance original) {
        // Every other field is copied unchanged, so record equality with this value lets restore
        // find and remove the sunk copy.
        return new OsrsMapAssetBlockEntity.Instance(original.objectId(), original.type(),
                original.orientation(), original.x2(), original.y2() - 16,
                original.z2(), original.door(), original.controlX(), original.controlY(),
                original.controlZ(), original.doubleSided(), original.animationId(),
                original.animationMode(), original.animationCycleTicks());
    }

    /**
     * The field order must match decode exactly, with booleans stored as 1 or 0; the 14 entries
     * are the length findSupport checks.
     */
    private static int[] encode(OsrsMapAssetBlockEntity.Instance instance) {
        return new int[]{
                instance.objectId(), instance.type(), instance.orientation(),
                instance.x2(), instance.y2(), instance.z2(), instance.door() ? 1 : 0,
                instance.controlX(), instance.controlY(), instance.controlZ(),
                instance.doubleSided() ? 1 : 0, instance.animationId(),
                instance.animationMode(), instance.animationCycleTicks()
        };
    }

    private static OsrsMapAssetBlockEntity.Instance decode(int[] value) {
        return new OsrsMapAssetBlockEntity.Instance(value[0], value[1], value[2], value[3], value[4],
                value[5], value[6] != 0, value[7], value[8], value[9], value[10] != 0,
                value[11], value[12], value[13]);
    }

    /**
     * assets is the block entity holding the model; original is always the unsunk instance.
     */
    private record Support(OsrsMapAssetBlockEntity assets, OsrsMapAssetBlockEntity.Instance original) {
    }
}
