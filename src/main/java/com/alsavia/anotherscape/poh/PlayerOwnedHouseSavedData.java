/*
 * Persists player house data in the overworld's saved-data storage: each owner's single plot
 * origin, on x and z multiples of 192 with y fixed at 64, and the pets each owner keeps in houses
 * at given positions. get returns the shared instance, claim and ownerAt keep the plot maps, and
 * storePet, removePet, updatePet and petsAt manage pets by owner and id. Each change calls
 * setDirty so the storage writes it through save, and load rebuilds the same maps from that tag,
 * dropping entries it cannot read.
 */
package com.alsavia.anotherscape.poh;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

final class PlayerOwnedHouseSavedData extends SavedData {
    private static final String DATA_NAME = "anotherscape_player_houses";
    private static final String ASSIGNMENTS = "Assignments";
    private static final String PETS = "PetHouses";
    private static final int GRID_MIN = -8192;
    private static final int GRID_MAX = 8191;
    /**
     * Pairs the empty constructor, used when no data exists yet, with load for existing data.
     */
    private static final Factory<PlayerOwnedHouseSavedData> FACTORY =
            new Factory<>(PlayerOwnedHouseSavedData::new, PlayerOwnedHouseSavedData::load);

    /**
     * One origin per owner; claim returns this entry instead of allocating a second plot.
     */
    private final Map<UUID, BlockPos> plotsByOwner = new HashMap<>();
    private final Set<Long> claimedOrigins = new HashSet<>();
    /**
     * Holds the same keys as claimedOrigins, mapped back to their owners for ownerAt.
     */
    private final Map<Long, UUID> ownersByOrigin = new HashMap<>();
    /**
     * Pets per owner across all of that owner's houses; removePet drops the owner key once the
     * list empties.
     */
    private final Map<UUID, List<StoredPet>> petsByOwner = new HashMap<>();

    /**
     * Always reads the overworld's storage, so every dimension shares one instance; the first call
     * on a world without saved data creates an empty one.
     */
    static PlayerOwnedHouseSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static PlayerOwnedHouseSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        PlayerOwnedHouseSavedData data = new PlayerOwnedHouseSavedData();
        ListTag assignments = tag.getList(ASSIGNMENTS, Tag.TAG_COMPOUND);
        for (int index = 0; index < assignments.size(); index++) {
            CompoundTag assignment = assignments.getCompound(index);
            UUID owner = parseUuid(assignment.getString("Owner"));
            int x = assignment.getInt("X");
            int z = assignment.getInt("Z");
            // Entries with an unreadable owner, or an origin that is not a multiple of 192 on
            // either axis, are skipped; negative multiples such as -384 pass because their
            // remainder is 0.
            if (owner == null || x % 192 != 0
                    || z % 192 != 0) {
                continue;
            }
            BlockPos origin = new BlockPos(x, 64, z);
            // If two entries name the same origin, only the first becomes its owner.
            if (data.claimedOrigins.add(originKey(origin))) {
                data.plotsByOwner.put(owner, origin);
                data.ownersByOrigin.put(originKey(origin), owner);
            }
        }
        ListTag petHouses = tag.getList(PETS, Tag.TAG_COMPOUND);
        for (int houseIndex = 0; houseIndex < petHouses.size(); houseIndex++) {
            CompoundTag houseTag = petHouses.getCompound(houseIndex);
            // Pet houses store Owner as a UUID tag, unlike the string Owner in assignments, so it
            // is checked with hasUUID.
            if (!houseTag.hasUUID("Owner")) {
                continue;
            }
            UUID owner = houseTag.getUUID("Owner");
            List<StoredPet> pets = new ArrayList<>();
            ListTag petTags = houseTag.getList("Pets", Tag.TAG_COMPOUND);
            for (int petIndex = 0; petIndex < petTags.size(); petIndex++) {
                CompoundTag petTag = petTags.getCompound(petIndex);
                if (!petTag.hasUUID("Id")) {
                    continue;
                }
                ItemStack stack = ItemStack.parseOptional(registries, petTag.getCompound("Stack"));
                // Pets whose stack reads back empty are dropped, and owners left with no pets get
                // no map entry, matching what save writes.
                if (!stack.isEmpty()) {
                    pets.add(new StoredPet(petTag.getUUID("Id"), stack,
                            new BlockPos(petTag.getInt("X"), petTag.getInt("Y"), petTag.getInt("Z"))));
                }
            }
            if (!pets.isEmpty()) {
                data.petsByOwner.put(owner, pets);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag assignments = new ListTag();
        // Sorting by the UUID's string form gives the same output order for the same data, since
        // HashMap iteration order is not fixed.
        plotsByOwner.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(UUID::toString)))
                .forEach(entry -> {
                    CompoundTag assignment = new CompoundTag();
                    assignment.putString("Owner", entry.getKey().toString());
                    assignment.putInt("X", entry.getValue().getX());
                    assignment.putInt("Z", entry.getValue().getZ());
                    assignments.add(assignment);
                });
        tag.put(ASSIGNMENTS, assignments);

        ListTag petHouses = new ListTag();
        petsByOwner.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(UUID::toString)))
                .forEach(entry -> {
                    CompoundTag houseTag = new CompoundTag();
                    houseTag.putUUID("Owner", entry.getKey());
                    ListTag petTags = new ListTag();
                    for (StoredPet pet : entry.getValue()) {
                        // Empty stacks are not written, and an owner whose pets are all empty
                        // writes no house tag.
                        if (pet.stack().isEmpty()) {
                            continue;
                        }
                        CompoundTag petTag = new CompoundTag();
                        petTag.putUUID("Id", pet.id());
                        petTag.put("Stack", pet.stack().save(registries));
                        petTag.putInt("X", pet.house().getX());
                        petTag.putInt("Y", pet.house().getY());
                        petTag.putInt("Z", pet.house().getZ());
                        petTags.add(petTag);
                    }
                    if (!petTags.isEmpty()) {
                        houseTag.put("Pets", petTags);
                        petHouses.add(houseTag);
                    }
                });
        tag.put(PETS, petHouses);
        return tag;
    }

    /**
     * Returns copies of the owner's pets at exactly this house position, so callers can change the
     * stacks without touching stored data; an unknown owner gives an empty list.
     */
    List<StoredPet> petsAt(UUID owner, BlockPos house) {
        return petsByOwner.getOrDefault(owner, List.of()).stream()
                .filter(pet -> pet.house().equals(house))
                .map(StoredPet::copy)
                .toList();
    }

    boolean storePet(UUID owner, StoredPet pet, int capacity) {
        List<StoredPet> pets = petsByOwner.computeIfAbsent(owner, ignored -> new ArrayList<>());
        // Capacity counts only pets at this house position, while a repeated id is refused across
        // all of the owner's houses. With capacity 3 and two pets there, the count 2 lets the pet
        // in and the next one is refused. A refused first pet still leaves an empty list under the
        // owner, which save omits.
        long inHouse = pets.stream().filter(existing -> existing.house().equals(pet.house())).count();
        if (inHouse >= capacity || pets.stream().anyMatch(existing -> existing.id().equals(pet.id()))) {
            return false;
        }
        pets.add(pet.copy());
        setDirty();
        return true;
    }

    /**
     * Removes the first pet with this id and returns a copy of its stack, or ItemStack.EMPTY when
     * the owner or id is unknown.
     */
    ItemStack removePet(UUID owner, UUID petId) {
        List<StoredPet> pets = petsByOwner.get(owner);
        if (pets == null) {
            return ItemStack.EMPTY;
        }
        for (int index = 0; index < pets.size(); index++) {
            StoredPet pet = pets.get(index);
            if (!pet.id().equals(petId)) {
                continue;
            }
            pets.remove(index);
            if (pets.isEmpty()) {
                petsByOwner.remove(owner);
            }
            setDirty();
            return pet.stack().copy();
        }
        return ItemStack.EMPTY;
    }

    void updatePet(UUID owner, UUID petId, ItemStack stack) {
        List<StoredPet> pets = petsByOwner.get(owner);
        // An empty stack is ignored rather than stored, so taking a pet out goes through
        // removePet; the pet keeps its house position.
        if (pets == null || stack.isEmpty()) {
            return;
        }
        for (int index = 0; index < pets.size(); index++) {
            StoredPet pet = pets.get(index);
            if (pet.id().equals(petId)) {
                pets.set(index, new StoredPet(pet.id(), stack.copy(), pet.house()));
                setDirty();
                return;
            }
        }
    }

    /**
     * An owner who already holds a plot gets it back unchanged. Otherwise the preferred x and z
     * are tried first with y set to 64, then next steps across the grid until claimedOrigins
     * accepts the key; if (384, 64, 0) is taken, the next try is (576, 64, 0).
     */
    BlockPos claim(UUID owner, BlockPos preferredOrigin) {
        BlockPos existing = plotsByOwner.get(owner);
        if (existing != null) {
            return existing;
        }

        BlockPos candidate = new BlockPos(preferredOrigin.getX(),
                64, preferredOrigin.getZ());
        while (!claimedOrigins.add(originKey(candidate))) {
            candidate = next(candidate);
        }
        plotsByOwner.put(owner, candidate);
        ownersByOrigin.put(originKey(candidate), owner);
        setDirty();
        return candidate;
    }

    /**
     * Maps any position to the key of the plot containing it, giving null when no plot contains it
     * or nobody owns that origin.
     */
    UUID ownerAt(BlockPos pos) {
        Long key = PlayerOwnedHousePlotModel.containingOriginKey(pos.getX(), pos.getZ());
        return key == null ? null : ownersByOrigin.get(key);
    }

    /**
     * Scans row by row: the x index rises by one, and past GRID_MAX it wraps to GRID_MIN while the
     * z index advances, itself wrapping from GRID_MAX to GRID_MIN. For x = 8191 * 192 the index
     * becomes 8192, so the result is x = -8192 * 192 on the next z row.
     */
    private static BlockPos next(BlockPos origin) {
        int gridX = Math.floorDiv(origin.getX(), 192) + 1;
        int gridZ = Math.floorDiv(origin.getZ(), 192);
        if (gridX > GRID_MAX) {
            gridX = GRID_MIN;
            gridZ = gridZ >= GRID_MAX ? GRID_MIN : gridZ + 1;
        }
        return new BlockPos(gridX * 192,
                64,
                gridZ * 192);
    }

    /**
     * Built by PlayerOwnedHousePlotModel so stored keys match the ones ownerAt looks up.
     */
    private static long originKey(BlockPos origin) {
        return PlayerOwnedHousePlotModel.originKey(origin.getX(), origin.getZ());
    }

    /**
     * A malformed owner string yields null so load skips that assignment instead of failing.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    record StoredPet(UUID id, ItemStack stack, BlockPos house) {
        /**
         * Gives a record with its own stack and an immutable position, so stored pets share no
         * mutable state with callers.
         */
        StoredPet copy() {
            return new StoredPet(id, stack.copy(), house.immutable());
        }
    }
}
