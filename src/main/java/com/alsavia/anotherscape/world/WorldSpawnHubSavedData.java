/*
 * Persists the hub origin plus three progress tracks, each with a version and a completion flag:
 * the main build with its placement index, the enhancements with their index, and the runecrafting
 * dungeon, along with an armor gallery signature. The upgrade methods compare the stored version
 * with the caller's current one and reset only the progress their track depends on. Mutators call
 * setDirty whenever they change state, so the change is written with the world. One instance is
 * kept per server, in the Overworld's data storage.
 */
package com.alsavia.anotherscape.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Remembers where one world's spawn hub was placed and how far its progressive
 * construction has advanced.
 */
final class WorldSpawnHubSavedData extends SavedData {
    private static final String DATA_NAME = "anotherscape_world_spawn_hub";
    /**
     * Fresh instances come from the no-arg constructor; saved ones go through load.
     */
    private static final Factory<WorldSpawnHubSavedData> FACTORY =
            new Factory<>(WorldSpawnHubSavedData::new, WorldSpawnHubSavedData::load);

    private BlockPos origin;
    private boolean dedicatedSpawnWorld;
    private int nextPlacement;
    private boolean complete;
    /**
     * A new hub starts at 6, but load falls back to 1 for saves without the field, so upgradeTo
     * with a higher version resets their build progress.
     */
    private int buildVersion = 6;
    private int enhancementVersion;
    private int nextEnhancement;
    private boolean enhancementComplete;
    private int runecraftingDungeonVersion;
    private boolean runecraftingDungeonComplete;
    private String armorGallerySignature = "";

    /**
     * Always reads from the Overworld's storage, whatever level the hub is built in, so every
     * caller shares one instance.
     */
    static WorldSpawnHubSavedData get(MinecraftServer server) {
        return server.overworld()
                .getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static WorldSpawnHubSavedData load(
            CompoundTag root, HolderLookup.Provider registries) {
        WorldSpawnHubSavedData data = new WorldSpawnHubSavedData();
        // Origin is optional: without the long tag it stays null and hasStarted reports false.
        if (root.contains("Origin", Tag.TAG_LONG)) {
            data.origin = BlockPos.of(root.getLong("Origin"));
        }
        data.dedicatedSpawnWorld = root.getBoolean("DedicatedSpawnWorld");
        // Counters are clamped to zero, so a negative saved value cannot yield a negative index; a
        // missing tag reads as 0.
        data.nextPlacement = Math.max(0, root.getInt("NextPlacement"));
        data.complete = root.getBoolean("Complete");
        // The version floor is 1; a stored 0 or -3 loads as 1.
        data.buildVersion = root.contains("BuildVersion", Tag.TAG_INT)
                ? Math.max(1, root.getInt("BuildVersion"))
                : 1;
        data.enhancementVersion = Math.max(0, root.getInt("EnhancementVersion"));
        data.nextEnhancement = Math.max(0, root.getInt("NextEnhancement"));
        data.enhancementComplete = root.getBoolean("EnhancementComplete");
        data.runecraftingDungeonVersion =
                Math.max(0, root.getInt("RunecraftingDungeonVersion"));
        data.runecraftingDungeonComplete =
                root.getBoolean("RunecraftingDungeonComplete");
        data.armorGallerySignature = root.getString("ArmorGallerySignature");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        // Origin is omitted when null, matching the optional read in load.
        if (origin != null) {
            root.putLong("Origin", origin.asLong());
        }
        root.putBoolean("DedicatedSpawnWorld", dedicatedSpawnWorld);
        root.putInt("NextPlacement", nextPlacement);
        root.putBoolean("Complete", complete);
        root.putInt("BuildVersion", buildVersion);
        root.putInt("EnhancementVersion", enhancementVersion);
        root.putInt("NextEnhancement", nextEnhancement);
        root.putBoolean("EnhancementComplete", enhancementComplete);
        root.putInt("RunecraftingDungeonVersion", runecraftingDungeonVersion);
        root.putBoolean("RunecraftingDungeonComplete", runecraftingDungeonComplete);
        root.putString("ArmorGallerySignature", armorGallerySignature);
        return root;
    }

    boolean hasStarted() {
        return origin != null;
    }

    /**
     * Returns false and changes nothing only when the hub is already dedicated at the same origin;
     * otherwise every track is reset, so a save lacking the DedicatedSpawnWorld flag loads it as
     * false and migrates even at an unchanged origin.
     */
    boolean migrateToDedicatedWorld(BlockPos dedicatedOrigin) {
        if (dedicatedSpawnWorld && dedicatedOrigin.equals(origin)) return false;
        // immutable() stops a mutable position passed in by the caller from changing the stored
        // origin later.
        origin = dedicatedOrigin.immutable();
        dedicatedSpawnWorld = true;
        nextPlacement = 0;
        complete = false;
        buildVersion = 6;
        enhancementVersion = 0;
        nextEnhancement = 0;
        enhancementComplete = false;
        runecraftingDungeonVersion = 0;
        runecraftingDungeonComplete = false;
        armorGallerySignature = "";
        setDirty();
        return true;
    }

    BlockPos origin() {
        return origin;
    }
    int nextPlacement() {
        return nextPlacement;
    }
    boolean complete() {
        return complete;
    }
    int buildVersion() {
        return buildVersion;
    }
    int enhancementVersion() {
        return enhancementVersion;
    }
    int nextEnhancement() {
        return nextEnhancement;
    }
    boolean enhancementComplete() {
        return enhancementComplete;
    }
    int runecraftingDungeonVersion() {
        return runecraftingDungeonVersion;
    }
    boolean runecraftingDungeonComplete() {
        return runecraftingDungeonComplete;
    }
    boolean hasArmorGallerySignature(String signature) {
        return armorGallerySignature.equals(signature);
    }
    /**
     * Marks dirty only when the signature actually changes, which avoids needless saves.
     */
    void markArmorGallerySignature(String signature) {
        if (!armorGallerySignature.equals(signature)) {
            armorGallerySignature = signature;
            setDirty();
        }
    }

    /**
     * Resets placement, enhancement progress and the dungeon flag but keeps the enhancement and
     * dungeon versions, so those tracks rebuild without a version bump; a stored 1 with current 6
     * returns true and restarts at placement 0.
     */
    boolean upgradeTo(int currentVersion) {
        if (buildVersion >= currentVersion) return false;
        buildVersion = currentVersion;
        nextPlacement = 0;
        complete = false;
        nextEnhancement = 0;
        enhancementComplete = false;
        runecraftingDungeonComplete = false;
        setDirty();
        return true;
    }

    /**
     * Resets only enhancement progress; main build and dungeon state are untouched.
     */
    boolean upgradeEnhancementsTo(int currentVersion) {
        if (enhancementVersion >= currentVersion) return false;
        enhancementVersion = currentVersion;
        nextEnhancement = 0;
        enhancementComplete = false;
        setDirty();
        return true;
    }

    /**
     * Only clears the dungeon completion flag; there is no dungeon progress index to reset.
     */
    boolean upgradeRunecraftingDungeonTo(int currentVersion) {
        if (runecraftingDungeonVersion >= currentVersion) return false;
        runecraftingDungeonVersion = currentVersion;
        runecraftingDungeonComplete = false;
        setDirty();
        return true;
    }

    /**
     * No-op once an origin exists, so it cannot move a started hub; migrateToDedicatedWorld is the
     * call that relocates one.
     */
    void start(BlockPos buildOrigin) {
        if (origin != null) return;
        origin = buildOrigin.immutable();
        dedicatedSpawnWorld = true;
        nextPlacement = 0;
        complete = false;
        buildVersion = 6;
        setDirty();
    }

    /**
     * Only moves forward: a lower or equal index is ignored, so stored progress never goes
     * backward.
     */
    void advanceTo(int index) {
        if (index > nextPlacement) {
            nextPlacement = index;
            setDirty();
        }
    }
    void advanceEnhancementTo(int index) {
        if (index > nextEnhancement) {
            nextEnhancement = index;
            setDirty();
        }
    }
    /**
     * max keeps nextPlacement at least placementCount, and buildVersion is rewritten with the same
     * fixed value used by start and the field default.
     */
    void markComplete(int placementCount) {
        nextPlacement = Math.max(nextPlacement, placementCount);
        complete = true;
        buildVersion = 6;
        setDirty();
    }
    /**
     * Also stamps enhancementVersion with a fixed value, so upgradeEnhancementsTo at or below that
     * value does nothing afterwards.
     */
    void markEnhancementComplete(int placementCount) {
        nextEnhancement = Math.max(nextEnhancement, placementCount);
        enhancementComplete = true;
        enhancementVersion = 31;
        setDirty();
    }

    /**
     * Stamps the dungeon version with a fixed value, so later upgradeRunecraftingDungeonTo calls
     * at or below it return false.
     */
    void markRunecraftingDungeonComplete() {
        runecraftingDungeonComplete = true;
        runecraftingDungeonVersion = 8;
        setDirty();
    }
}
