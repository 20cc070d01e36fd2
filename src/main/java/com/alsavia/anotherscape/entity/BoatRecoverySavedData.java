/*
 * Keeps one server-wide record of destroyed owned sailing boats, keyed by boat UUID, so a
 * shipwright can rebuild them later. capture takes a boat and snapshots its NBT without cargo or
 * passengers, along with any cannons mounted on it. It then stores a Wreck, removes those cannons
 * and tells the owner. owned lists one player's wrecks in a fixed order for the recovery menu,
 * find looks up a single wreck and forget drops one. load and save convert the map to and from a
 * Wrecks list.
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

public final class BoatRecoverySavedData extends SavedData {
    /**
     * The factory supplies an empty instance when nothing is stored yet, and load when the data
     * exists.
     */
    private static final Factory<BoatRecoverySavedData> FACTORY = new Factory<>(BoatRecoverySavedData::new, BoatRecoverySavedData::load);
    private final Map<UUID, Wreck> wrecks = new HashMap<>();

    /**
     * vessel is the boat's saved entity tag, and cannons holds one saved tag per mounted cannon;
     * name is the custom name or, lacking one, the kind id.
     */
    public record Wreck(UUID boat, UUID owner, SailingBoatKind kind, String name, CompoundTag vessel, ListTag cannons) {}

    public static BoatRecoverySavedData get(MinecraftServer server) {
        // Always kept in the overworld's data storage, so every dimension shares one instance per
        // server.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "anotherscape_boat_recovery");
    }

    static boolean capture(SailingBoatEntity boat) {
        if (!(boat.level() instanceof ServerLevel level) || boat.boatOwner() == null) return false;
        BoatRecoverySavedData data = get(level.getServer());
        // A boat already captured counts as success without being captured again, so a repeated
        // call neither overwrites the first snapshot nor notifies twice.
        if (data.find(boat.getUUID()) != null) return true;
        CompoundTag vessel = new CompoundTag();
        // If the entity won't save, this returns false before anything is stored or discarded.
        if (!boat.save(vessel)) return false;
        // Strips the inventory, loot and passenger keys so the rebuilt boat carries no cargo or
        // riders.
        vessel.remove("Items");
        vessel.remove("LootTable");
        vessel.remove("LootTableSeed");
        vessel.remove("Passengers");
        vessel.remove("LegacyBoatReturns");
        ListTag cannonTags = new ListTag();
        // The search box is the boat's bounds grown by 5 blocks each way, filtered to cannons that
        // report being mounted to this boat.
        List<DwarfMulticannonEntity> cannons = level.getEntitiesOfClass(DwarfMulticannonEntity.class,
                boat.getBoundingBox().inflate(5.0), candidate -> candidate.isMountedTo(boat));
        for (DwarfMulticannonEntity cannon : cannons) {
            CompoundTag saved = new CompoundTag();
            // One cannon failing to save aborts the whole capture; no wreck has been stored yet
            // and no cannon is discarded.
            if (!cannon.save(saved)) return false;
            saved.remove("Passengers");
            // Saved with Active false, whatever state the cannon was in.
            saved.putBoolean("Active", false);
            cannonTags.add(saved);
        }
        String name = boat.hasCustomName() ? boat.getCustomName().getString() : boat.kind().id;
        data.wrecks.put(boat.getUUID(), new Wreck(boat.getUUID(), boat.boatOwner(), boat.kind(), name, vessel, cannonTags));
        // Marks the data for writing at the next world save; without this the map change would not
        // be persisted.
        data.setDirty();
        // Cannons are removed only after their tags are held in the stored wreck.
        cannons.forEach(Entity::discard);
        // The owner is told only when online; nothing is queued otherwise.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(boat.boatOwner());
        if (owner != null) BoatCall.tell(owner, "Your " + boat.kind().id
                + " was destroyed. A shipwright can recover it with its attachments for "
                + BoatRecovery.gp(BoatRecovery.price(boat.kind())) + '.');
        return true;
    }

    public Wreck find(UUID boat) { return this.wrecks.get(boat); }

    public void forget(UUID boat) {
        // Marked dirty only when a wreck was actually removed, so forgetting an unknown boat
        // causes no write.
        if (this.wrecks.remove(boat) != null) setDirty();
    }

    public List<Wreck> owned(UUID owner) {
        return this.wrecks.values().stream()
                .filter(w -> w.owner().equals(owner))
                .sorted(Comparator.comparing(Wreck::name).thenComparing(Wreck::boat))
                .toList();
    }

    static BoatRecoverySavedData load(CompoundTag root, HolderLookup.Provider registries) {
        BoatRecoverySavedData data = new BoatRecoverySavedData();
        for (Tag entry : root.getList("Wrecks", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) entry;
            // Entries missing the boat UUID, the owner UUID or the vessel compound are skipped;
            // Kind and Name are read without such checks.
            if (!tag.hasUUID("Boat") || !tag.hasUUID("Owner") || !tag.contains("Vessel", Tag.TAG_COMPOUND)) continue;
            Wreck wreck = new Wreck(tag.getUUID("Boat"), tag.getUUID("Owner"),
                    SailingBoatKind.byId(tag.getString("Kind")), tag.getString("Name"),
                    tag.getCompound("Vessel").copy(), tag.getList("Cannons", Tag.TAG_COMPOUND).copy());
            data.wrecks.put(wreck.boat(), wreck);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (Wreck wreck : this.wrecks.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Boat", wreck.boat());
            tag.putUUID("Owner", wreck.owner());
            tag.putString("Kind", wreck.kind().id);
            tag.putString("Name", wreck.name());
            // The copies keep the written root separate from the stored wrecks.
            tag.put("Vessel", wreck.vessel().copy());
            tag.put("Cannons", wreck.cannons().copy());
            entries.add(tag);
        }
        // The whole list is rewritten on each save; map iteration decides list order, and load
        // rebuilds the map by boat UUID.
        root.put("Wrecks", entries);
        return root;
    }
}
