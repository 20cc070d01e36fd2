/*
 * Keeps a world-saved map from each owner UUID to a blue and an orange endpoint record (dimension,
 * bottom block position, portal UUID, variant, creation game time), held in overworld storage so
 * every dimension sees one shared instance. Portal entities feed it through remember, reconcile
 * and the two forget methods. Reconcile settles which of two portals claiming the same slot wins,
 * by creation time and then UUID string, and links the portal to the opposite slot's saved
 * position when the dimension policy lets the two pair. findLoaded turns a saved endpoint back
 * into a live entity near its saved position. Every change goes through put, which drops empty
 * pairs and marks the data dirty so save writes it out; load rebuilds the map and skips malformed
 * entries.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.entity.PortalEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/**
 * Saved registry of portal-gun endpoints, one blue and one orange slot per owner.
 * Endpoints are identified by portal ID and exact position rather than by the
 * nearest portal, so an endpoint that cannot currently pair is kept as it is.
 */
public final class PortalGunEndpointData extends SavedData {
    /**
     * Name of the storage entry under the world's data folder; a different name would load a
     * different, empty registry and leave existing endpoints unread.
     */
    private static final String DATA_NAME = "anotherscape_portal_gun_endpoints";
    /**
     * The constructor builds an empty registry for a new world, and load rebuilds it from the
     * saved tag.
     */
    private static final SavedData.Factory<PortalGunEndpointData> FACTORY = new SavedData.Factory<>(
            PortalGunEndpointData::new, PortalGunEndpointData::load);

    /**
     * Tag keys shared by save, load, readEndpoint and writeEndpoint; renaming one makes previously
     * saved entries unreadable.
     */
    private static final String OWNERS = "Owners";
    private static final String OWNER = "Owner";
    private static final String BLUE = "Blue";
    private static final String ORANGE = "Orange";
    private static final String DIMENSION = "Dimension";
    private static final String POSITION = "Position";
    private static final String PORTAL_ID = "PortalId";
    private static final String VARIANT = "Variant";
    private static final String CREATED = "Created";

    /**
     * Insertion order fixes the order save writes owners in; an owner stays in the map only while
     * at least one of its slots is non-null, which put and load both enforce.
     */
    private final Map<UUID, EndpointPair> endpoints = new LinkedHashMap<>();

    /**
     * Always goes through the overworld's data storage, so portals in any dimension read and write
     * the same instance.
     */
    public static PortalGunEndpointData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    @Nullable
    public static Endpoint endpoint(MinecraftServer server, UUID owner, boolean blue) {
        // Null when the owner has no pair or when the requested slot is empty.
        EndpointPair pair = get(server).endpoints.get(owner);
        return pair == null ? null : pair.get(blue);
    }

    /**
     * Overwrites the slot with no age comparison, unlike reconcile, so a portal that has just been
     * placed replaces whatever the slot held; client-side and unowned portals are ignored.
     */
    public static void remember(PortalEntity portal) {
        if (!(portal.level() instanceof ServerLevel level) || portal.getOwnerId() == null) {
            return;
        }
        get(level.getServer()).put(portal.getOwnerId(), portal.isBluePortal(), Endpoint.from(portal));
    }

    /**
     * Reconciles a portal entity with the saved endpoints and links it to the saved
     * position of the opposite endpoint when the two may pair. Returns false when the
     * portal has no owner or its slot is held by a newer portal.
     */
    public static boolean reconcile(PortalEntity portal) {
        // Client-side copies are reported as valid and never touch the saved data.
        if (!(portal.level() instanceof ServerLevel level)) {
            return true;
        }
        UUID owner = portal.getOwnerId();
        if (owner == null) {
            return false;
        }

        PortalGunEndpointData data = get(level.getServer());
        Endpoint proposed = Endpoint.from(portal);
        Endpoint current = data.endpoint(owner, portal.isBluePortal());
        // A different portal already in the slot keeps it unless the proposed one is newer: saved
        // created at 1000 and proposed at 900 means the proposed portal loses its link and false
        // is returned. The same portal ID always passes, even if it has moved.
        if (current != null && !current.portalId().equals(portal.getUUID()) && !proposed.isNewerThan(current)) {
            portal.clearLink();
            return false;
        }
        // Record equality compares all five components, so the data is written and marked dirty
        // only when something actually changed.
        if (!proposed.equals(current)) {
            data.put(owner, portal.isBluePortal(), proposed);
        }

        current = proposed;
        Endpoint other = data.endpoint(owner, !portal.isBluePortal());
        if (other != null && canPair(current, other)) {
            // Links to the other endpoint's saved position rather than to a loaded entity, so
            // pairing works while the other portal's chunk is unloaded; the dimension is passed
            // only across dimensions, with null meaning the same level.
            portal.setLinkedPortal(other.position(), other.dimension().equals(level.dimension()) ? null : other.dimension());
        } else {
            // An empty opposite slot or a pairing the policy rejects clears any stale link.
            portal.clearLink();
        }
        return true;
    }

    /**
     * Clears the slot only while it still names this portal's UUID, so removing an old portal
     * after a replacement keeps the replacement's endpoint.
     */
    public static void forgetIfMatches(PortalEntity portal) {
        if (!(portal.level() instanceof ServerLevel level) || portal.getOwnerId() == null) {
            return;
        }
        PortalGunEndpointData data = get(level.getServer());
        UUID owner = portal.getOwnerId();
        Endpoint current = data.endpoint(owner, portal.isBluePortal());
        if (current != null && current.portalId().equals(portal.getUUID())) {
            data.put(owner, portal.isBluePortal(), null);
        }
    }

    /**
     * Removes the endpoint only if it still equals the expected one, so a different
     * endpoint written in the meantime is kept.
     */
    public static boolean forgetIfUnchanged(MinecraftServer server, UUID owner, boolean blue, Endpoint expected) {
        PortalGunEndpointData data = get(server);
        Endpoint current = data.endpoint(owner, blue);
        // A null current slot never equals expected, so nothing is removed and false is returned.
        if (expected.equals(current)) {
            data.put(owner, blue, null);
            return true;
        }
        return false;
    }

    @Nullable
    public static PortalEntity findLoaded(MinecraftServer server, UUID owner, boolean blue, Endpoint endpoint) {
        // An unknown or unloaded dimension gives null.
        ServerLevel level = server.getLevel(endpoint.dimension());
        if (level == null) {
            return null;
        }
        // Searches the saved block's cell widened by two blocks and needs an exact match of UUID,
        // owner, colour and bottom position, skipping portals that report
        // isObsoleteRedDiamondGateway; a portal no longer at its saved position is not found.
        return level.getEntitiesOfClass(PortalEntity.class, new AABB(endpoint.position()).inflate(2.0),
                portal -> portal.getUUID().equals(endpoint.portalId())
                        && portal.belongsTo(owner)
                        && portal.isBluePortal() == blue
                        && portal.getBottomPos().equals(endpoint.position())
                        && !portal.isObsoleteRedDiamondGateway())
                .stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Instance counterpart of the public lookup, used where the data object is already in hand.
     */
    private Endpoint endpoint(UUID owner, boolean blue) {
        EndpointPair pair = endpoints.get(owner);
        return pair == null ? null : pair.get(blue);
    }

    /**
     * A null endpoint clears the slot; clearing for an unknown owner creates a pair and removes it
     * again at once, though the data is still marked dirty.
     */
    private void put(UUID owner, boolean blue, @Nullable Endpoint endpoint) {
        EndpointPair pair = endpoints.computeIfAbsent(owner, ignored -> new EndpointPair());
        pair.set(blue, endpoint);
        if (pair.isEmpty()) {
            endpoints.remove(owner);
        }
        setDirty();
    }

    private static boolean canPair(Endpoint first, Endpoint second) {
        // The pairing decision rests entirely with the dimension policy, given both variants and
        // both dimensions.
        return PortalGunDimensionPolicy.canPair(first.variant(), first.dimension(),
                second.variant(), second.dimension());
    }

    private static PortalGunEndpointData load(CompoundTag tag, HolderLookup.Provider registries) {
        PortalGunEndpointData data = new PortalGunEndpointData();
        ListTag owners = tag.getList(OWNERS, Tag.TAG_COMPOUND);
        for (int index = 0; index < owners.size(); index++) {
            CompoundTag ownerTag = owners.getCompound(index);
            // Entries without an owner UUID are skipped, as are owners whose two slots are both
            // unreadable.
            if (!ownerTag.hasUUID(OWNER)) {
                continue;
            }
            EndpointPair pair = new EndpointPair();
            pair.blue = readEndpoint(ownerTag, BLUE);
            pair.orange = readEndpoint(ownerTag, ORANGE);
            if (!pair.isEmpty()) {
                data.endpoints.put(ownerTag.getUUID(OWNER), pair);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag owners = new ListTag();
        // Null slots write no key, which readEndpoint reads back as null.
        endpoints.forEach((owner, pair) -> {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.putUUID(OWNER, owner);
            writeEndpoint(ownerTag, BLUE, pair.blue);
            writeEndpoint(ownerTag, ORANGE, pair.orange);
            owners.add(ownerTag);
        });
        tag.put(OWNERS, owners);
        return tag;
    }

    @Nullable
    private static Endpoint readEndpoint(CompoundTag ownerTag, String key) {
        // A missing key, or one that is not a compound, means an empty slot.
        if (!ownerTag.contains(key, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag tag = ownerTag.getCompound(key);
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString(DIMENSION));
        // Only the dimension, position and portal ID are checked; variant and creation time are
        // read with the tag's defaults when absent, 0 for creation time.
        if (dimension == null || !tag.contains(POSITION, Tag.TAG_ANY_NUMERIC) || !tag.hasUUID(PORTAL_ID)) {
            return null;
        }
        // BlockPos.of decodes the packed long that asLong produced in writeEndpoint.
        return new Endpoint(ResourceKey.create(Registries.DIMENSION, dimension),
                BlockPos.of(tag.getLong(POSITION)), tag.getUUID(PORTAL_ID), tag.getString(VARIANT),
                tag.getLong(CREATED));
    }

    private static void writeEndpoint(CompoundTag ownerTag, String key, @Nullable Endpoint endpoint) {
        if (endpoint == null) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        // The dimension is stored as its resource location string and the position as one packed
        // long.
        tag.putString(DIMENSION, endpoint.dimension().location().toString());
        tag.putLong(POSITION, endpoint.position().asLong());
        tag.putUUID(PORTAL_ID, endpoint.portalId());
        tag.putString(VARIANT, endpoint.variant());
        tag.putLong(CREATED, endpoint.createdGameTime());
        ownerTag.put(key, tag);
    }

    /**
     * Snapshot of one placed portal; equality covers all five components, which reconcile and
     * forgetIfUnchanged rely on.
     */
    public record Endpoint(ResourceKey<Level> dimension, BlockPos position, UUID portalId,
            String variant, long createdGameTime) {
        private static Endpoint from(PortalEntity portal) {
            // immutable() keeps the record from sharing a position object that could change later.
            return new Endpoint(portal.level().dimension(), portal.getBottomPos().immutable(),
                    portal.getUUID(), portal.getPortalVariant(), portal.getCreatedGameTime());
        }

        /**
         * A later creation time wins; on equal times the larger UUID string wins. For two distinct
         * IDs exactly one side counts as newer, so two portals contending for a slot settle the
         * same way whichever reconciles first.
         */
        private boolean isNewerThan(Endpoint other) {
            if (createdGameTime != other.createdGameTime) {
                return createdGameTime > other.createdGameTime;
            }
            return portalId.toString().compareTo(other.portalId.toString()) > 0;
        }
    }

    /**
     * Mutable per-owner holder in which a boolean true selects the blue slot and false the orange
     * one.
     */
    private static final class EndpointPair {
        @Nullable private Endpoint blue;
        @Nullable private Endpoint orange;

        @Nullable
        private Endpoint get(boolean blue) {
            return blue ? this.blue : orange;
        }

        private void set(boolean blue, @Nullable Endpoint endpoint) {
            if (blue) {
                this.blue = endpoint;
            } else {
                orange = endpoint;
            }
        }

        private boolean isEmpty() {
            return blue == null && orange == null;
        }
    }
}
