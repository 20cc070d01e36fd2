/*
 * Keeps one server-wide record per callable sailing boat, keyed by boat UUID, so owners can find
 * boats that are not loaded. Entity join and leave events pass each boat to track. track stores
 * the boat's owner, dimension, position, heading, kind and name, or drops the entry when the boat
 * is destroyed, has no owner or lacks the teleport facility. The map is written to and read back
 * from NBT as a "Boats" list.
 */
package com.alsavia.anotherscape.entity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class BoatCallSavedData extends SavedData {
    /**
     * Given to computeIfAbsent, so a missing save yields an empty instance and an existing one
     * goes through load.
     */
    private static final Factory<BoatCallSavedData> FACTORY = new Factory<>(
            BoatCallSavedData::new,
            BoatCallSavedData::load);
    /**
     * Keyed by boat UUID, so each boat has at most one entry and a later track replaces the
     * earlier snapshot.
     */
    private final Map<UUID, Entry> boats = new HashMap<>();

    public record Entry(UUID boat, UUID owner, ResourceLocation dimension, Vec3 position,
                        float yaw, SailingBoatKind kind, String name) {
    }

    public static BoatCallSavedData get(MinecraftServer server) {
        // Always uses the overworld's storage, whichever level the boat is in, so entries from
        // every dimension share one instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "anotherscape_boat_calls");
    }

    public static void track(SailingBoatEntity boat) {
        if (!(boat.level() instanceof ServerLevel level)) return;
        BoatCallSavedData data = get(level.getServer());
        // A boat removed for a destroying reason, an ownerless boat, or one without the teleport
        // facility is dropped rather than updated.
        if (boat.getRemovalReason() != null && boat.getRemovalReason().shouldDestroy()
                || boat.boatOwner() == null || !boat.has(SailingFacility.TELEPORT)) {
            data.forget(boat.getUUID());
            return;
        }
        // Without a custom name the kind id is used, and either is cut to 80 characters, so a
        // 100-character name keeps its first 80.
        String name = boat.hasCustomName() ? boat.getCustomName().getString() : boat.kind().id;
        Entry next = new Entry(boat.getUUID(), boat.boatOwner(), level.dimension().location(),
                boat.position(), boat.getYRot(), boat.kind(), name.substring(0, Math.min(80, name.length())));
        // put returns the previous entry, and the data is marked dirty only when that differs from
        // the new snapshot.
        if (!next.equals(data.boats.put(next.boat(), next))) data.setDirty();
    }

    public void forget(UUID boat) {
        if (boats.remove(boat) != null) setDirty();
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Both joining and leaving record current state, so the entry holds where the boat was
        // last loaded or unloaded.
        if (event.getEntity() instanceof SailingBoatEntity boat) track(boat);
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof SailingBoatEntity boat) track(boat);
    }

    public Entry find(UUID boat) { return boats.get(boat); }

    public List<Entry> owned(UUID owner) {
        // Sorting by name and then UUID keeps two boats with the same name in a stable order.
        return boats.values().stream().filter(b -> b.owner().equals(owner))
                .sorted(Comparator.comparing(Entry::name).thenComparing(Entry::boat)).toList();
    }

    static BoatCallSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        BoatCallSavedData data = new BoatCallSavedData();
        for (Tag tag : root.getList("Boats", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) tag;
            ResourceLocation dimension = ResourceLocation.tryParse(value.getString("Dimension"));
            Vec3 position = new Vec3(value.getDouble("X"), value.getDouble("Y"), value.getDouble("Z"));
            // Entries missing either UUID, with an unparsable dimension or with a non-finite
            // coordinate are skipped instead of failing the whole load.
            if (!value.hasUUID("Boat") || !value.hasUUID("Owner") || dimension == null
                    || !Double.isFinite(position.x) || !Double.isFinite(position.y)
                    || !Double.isFinite(position.z)) continue;
            Entry entry = new Entry(value.getUUID("Boat"), value.getUUID("Owner"),
                    dimension, position, value.getFloat("Yaw"),
                    SailingBoatKind.byId(value.getString("Kind")), value.getString("Name"));
            data.boats.put(entry.boat(), entry);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry boat : boats.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Boat", boat.boat()); value.putUUID("Owner", boat.owner());
            value.putString("Dimension", boat.dimension().toString());
            value.putDouble("X", boat.position().x); value.putDouble("Y", boat.position().y);
            value.putDouble("Z", boat.position().z); value.putFloat("Yaw", boat.yaw());
            value.putString("Kind", boat.kind().id); value.putString("Name", boat.name());
            list.add(value);
        }
        root.put("Boats", list);
        return root;
    }
}
