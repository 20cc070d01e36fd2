/*
 * Each orb destination has a menu id, category, display name and OSRS x/y, and moving players
 * there goes through one saved return point. byMenuId maps a menu selection to a constant.
 * teleport sends most constants through teleportWithReturn, which delegates to
 * OsrsMapTraversal.teleportToOrbDestination and keeps the departure in the player's persistent
 * data under RETURN_TAG. returnToOrigin reads that tag, removes it and sends the player back, so
 * the tag is the state shared between outbound and return calls.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Towns and hotspots offered by the Worldweaver's Orb. Town coordinates are the sharestone hubs, so
 * orb travel lands beside a placed stone when one exists. Every orb trip keeps the first departure
 * as the return point until the player returns.
 */
public enum OsrsWorldDestination {
    /**
     * Town menu ids run 0 to 25 and hotspot ids 100 to 115. byMenuId returns the first match, so
     * every id must stay unique.
     */
    LUMBRIDGE(0, Category.TOWN, "Lumbridge Castle", 3222, 3218),
    VARROCK(1, Category.TOWN, "Varrock", 3210, 3424),
    GRAND_EXCHANGE(2, Category.TOWN, "Grand Exchange", 3164, 3487),
    FALADOR(3, Category.TOWN, "Falador", 2965, 3380),
    EDGEVILLE(4, Category.TOWN, "Edgeville", 3087, 3496),
    DRAYNOR_VILLAGE(5, Category.TOWN, "Draynor Village", 3093, 3244),
    AL_KHARID(6, Category.TOWN, "Al Kharid", 3293, 3183),
    PORT_SARIM(7, Category.TOWN, "Port Sarim", 3028, 3218),
    CAMELOT(8, Category.TOWN, "Camelot", 2757, 3479),
    CATHERBY(9, Category.TOWN, "Catherby", 2806, 3434),
    ARDOUGNE(10, Category.TOWN, "Ardougne Market", 2662, 3305),
    YANILLE(11, Category.TOWN, "Yanille", 2606, 3093),
    RELLEKKA(12, Category.TOWN, "Rellekka", 2668, 3631),
    CANIFIS(13, Category.TOWN, "Canifis", 3495, 3489),
    PORT_PHASMATYS(14, Category.TOWN, "Port Phasmatys", 3687, 3502),
    NARDAH(15, Category.TOWN, "Nardah", 3421, 2916),
    SHILO_VILLAGE(16, Category.TOWN, "Shilo Village", 2852, 2954),
    BRIMHAVEN(17, Category.TOWN, "Brimhaven", 2775, 3178),
    KOUREND_CASTLE(18, Category.TOWN, "Kourend Castle", 1643, 3673),
    HOSIDIUS(19, Category.TOWN, "Hosidius", 1744, 3596),
    ARCEUUS(20, Category.TOWN, "Arceuus", 1680, 3745),
    PISCARILIUS(21, Category.TOWN, "Piscarilius", 1803, 3790),
    LOVAKENGJ(22, Category.TOWN, "Lovakengj", 1517, 3810),
    SHAYZIEN(23, Category.TOWN, "Shayzien", 1531, 3631),
    CIVITAS_ILLA_FORTIS(24, Category.TOWN, "Civitas illa Fortis", 1680, 3100),
    PRIFDDINAS(25, Category.TOWN, "Prifddinas", 3263, 6062),
    /**
     * teleport never uses these coordinates for this constant, because it goes through
     * RuneEssenceMineTravel.enterFromTeleport instead.
     */
    RUNE_ESSENCE_MINE(100, Category.HOTSPOT, "Rune Essence Mine",
            RuneEssenceMineTravel.MINE_X, RuneEssenceMineTravel.MINE_Y),
    MOTHERLODE_MINE(101, Category.HOTSPOT, "Motherlode Mine", 3752, 5673),
    BARROWS(102, Category.HOTSPOT, "Barrows", 3565, 3315),
    WINTERTODT_CAMP(103, Category.HOTSPOT, "Wintertodt Camp", 1630, 3945),
    FISHING_GUILD(104, Category.HOTSPOT, "Fishing Guild", 2612, 3391),
    TREE_GNOME_STRONGHOLD(105, Category.HOTSPOT, "Tree Gnome Stronghold", 2461, 3444),
    CASTLE_WARS(106, Category.HOTSPOT, "Castle Wars", 2440, 3090),
    GOD_WARS_DUNGEON(107, Category.HOTSPOT, "God Wars Dungeon", 2916, 3746),
    FEROX_ENCLAVE(108, Category.HOTSPOT, "Ferox Enclave", 3150, 3635),
    FOSSIL_ISLAND(109, Category.HOTSPOT, "Fossil Island", 3724, 3808),
    ARCEUUS_LIBRARY(110, Category.HOTSPOT, "Arceuus Library", 1632, 3837),
    KEBOS_BATTLEFRONT(111, Category.HOTSPOT, "Kebos Battlefront", 1347, 3740),
    MIND_ALTAR(112, Category.HOTSPOT, "Mind Altar", 2979, 3510),
    SALVE_GRAVEYARD(113, Category.HOTSPOT, "Salve Graveyard", 3433, 3461),
    WATERBIRTH_ISLAND(114, Category.HOTSPOT, "Waterbirth Island", 2546, 3755),
    LUNAR_ISLE(115, Category.HOTSPOT, "Lunar Isle", 2110, 3915);

    public enum Category { TOWN, HOTSPOT }

    /**
     * Passed as the sourceLabel of every orb trip, and used as the prefix of the return message.
     */
    private static final String SOURCE_LABEL = "Worldweaver's Orb";
    /**
     * Key in the player's persistent data. Changing it leaves departures already saved under the
     * old key unreadable.
     */
    private static final String RETURN_TAG = "anotherscapeWorldweaverReturn";

    private final int menuId;
    private final Category category;
    private final String displayName;
    /**
     * Passed unchanged to OsrsMapTraversal, always with plane 0.
     */
    private final int osrsX;
    private final int osrsY;

    OsrsWorldDestination(int menuId, Category category, String displayName, int osrsX, int osrsY) {
        this.menuId = menuId;
        this.category = category;
        this.displayName = displayName;
        this.osrsX = osrsX;
        this.osrsY = osrsY;
    }

    public int menuId() { return menuId; }
    public Category category() { return category; }
    public String displayName() { return displayName; }

    public boolean teleport(ServerPlayer player) {
        if (this != RUNE_ESSENCE_MINE) {
            return teleportWithReturn(player, osrsX, osrsY, 0, displayName, SOURCE_LABEL);
        }
        // The mine keeps its own exit portals and departure point.
        return RuneEssenceMineTravel.enterFromTeleport(player);
    }

    /**
     * Linear scan over values(): 102 gives BARROWS, while 26 or any unlisted id gives empty.
     */
    public static Optional<OsrsWorldDestination> byMenuId(int menuId) {
        for (OsrsWorldDestination destination : values()) {
            if (destination.menuId == menuId) return Optional.of(destination);
        }
        return Optional.empty();
    }

    /** The departure is captured first and stored only after a successful trip, and never replaces an earlier one. */
    public static boolean teleportWithReturn(ServerPlayer player, int osrsX, int osrsY, int plane,
                                             String label, String sourceLabel) {
        // Trace: the first trip from the overworld captures that spot and stores it only if the
        // teleport succeeds. A second trip sees hasReturn and passes null, so the overworld spot
        // survives. A failed teleport stores nothing.
        CompoundTag origin = hasReturn(player) ? null : capture(player);
        if (!OsrsMapTraversal.teleportToOrbDestination(player, osrsX, osrsY, plane, label, sourceLabel)) {
            return false;
        }
        if (origin != null) player.getPersistentData().put(RETURN_TAG, origin);
        return true;
    }

    public static boolean hasReturn(ServerPlayer player) {
        // The type check means a non-compound value under the key counts as no saved return.
        return player.getPersistentData().contains(RETURN_TAG, Tag.TAG_COMPOUND);
    }

    public static boolean returnToOrigin(ServerPlayer player) {
        if (!hasReturn(player)) {
            player.sendSystemMessage(Component.literal("No Worldweaver's Orb departure point is saved.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        CompoundTag saved = player.getPersistentData().getCompound(RETURN_TAG);
        // A malformed name or an unloaded dimension leaves level null, and the fallback below then
        // uses the overworld.
        ResourceLocation dimension = ResourceLocation.tryParse(saved.getString("Dimension"));
        ServerLevel level = dimension == null ? null
                : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null) level = player.server.overworld();
        // The tag is removed before moving, so a second call reports that no departure point is
        // saved.
        player.getPersistentData().remove(RETURN_TAG);
        // Dismounts, then teleports. Velocity and fall distance are cleared afterwards so nothing
        // carries over from before the trip.
        player.stopRiding();
        player.teleportTo(level, saved.getDouble("X"), saved.getDouble("Y"), saved.getDouble("Z"),
                saved.getFloat("Yaw"), saved.getFloat("Pitch"));
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.sendSystemMessage(Component.literal(SOURCE_LABEL + ": returned to your departure point.")
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /**
     * The keys written here must match the ones returnToOrigin reads back.
     */
    private static CompoundTag capture(ServerPlayer player) {
        CompoundTag saved = new CompoundTag();
        saved.putString("Dimension", player.level().dimension().location().toString());
        saved.putDouble("X", player.getX());
        saved.putDouble("Y", player.getY());
        saved.putDouble("Z", player.getZ());
        saved.putFloat("Yaw", player.getYRot());
        saved.putFloat("Pitch", player.getXRot());
        return saved;
    }
}
