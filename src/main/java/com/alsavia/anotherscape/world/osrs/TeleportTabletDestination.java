/*
 * Maps teleport tablet item ids to destinations grouped by category, and moves the player there
 * when a tablet is used. Most constants carry OSRS coordinates and a plane, which defaults to 0
 * and is passed to OsrsMapTraversal.teleportToCoordinate. The one constant built with the
 * three-argument constructor sends the player to their respawn point instead. A static block
 * builds a read-only lookup by item id that keeps declaration order and rejects duplicate ids.
 * Category supplies the label shown for each group.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

public enum TeleportTabletDestination {
    VARROCK("varrock_teleport_tablet", Category.STANDARD, "Varrock centre", 3213, 3424),
    LUMBRIDGE("lumbridge_teleport_tablet", Category.STANDARD, "Lumbridge Castle", 3219, 3218),
    FALADOR("falador_teleport_tablet", Category.STANDARD, "Falador centre", 2964, 3378),
    CAMELOT("camelot_teleport_tablet", Category.STANDARD, "Camelot", 2757, 3479),
    KOUREND_CASTLE("kourend_castle_teleport_tablet", Category.STANDARD, "Kourend Castle", 1639, 3676),
    ARDOUGNE("ardougne_teleport_tablet", Category.STANDARD, "Ardougne market", 2662, 3305),
    CIVITAS_ILLA_FORTIS("civitas_illa_fortis_teleport_tablet", Category.STANDARD, "Civitas illa Fortis", 1679, 3136),
    /**
     * The only tablet using the six-argument constructor, because its destination is on plane 2
     * rather than the default 0.
     */
    WATCHTOWER("watchtower_teleport_tablet", Category.STANDARD, "Watchtower", 2546, 3114, 2),
    /**
     * The three-argument constructor marks this constant as a home teleport. Its zero coordinates
     * are never used, because teleport branches to teleportHome first.
     */
    TELEPORT_TO_HOUSE("teleport_to_house_tablet", Category.STANDARD, "your respawn point"),

    RIMMINGTON("rimmington_teleport_tablet", Category.REDIRECTED, "Rimmington house portal", 2952, 3224),
    TAVERLEY("taverley_teleport_tablet", Category.REDIRECTED, "Taverley house portal", 2892, 3465),
    POLLNIVNEACH("pollnivneach_teleport_tablet", Category.REDIRECTED, "Pollnivneach house portal", 3339, 3001),
    HOSIDIUS("hosidius_teleport_tablet", Category.REDIRECTED, "Hosidius house portal", 1740, 3517),
    RELLEKKA("rellekka_teleport_tablet", Category.REDIRECTED, "Rellekka house portal", 2669, 3629),
    ALDARIN("aldarin_teleport_tablet", Category.REDIRECTED, "Aldarin house portal", 1422, 2963),
    BRIMHAVEN("brimhaven_teleport_tablet", Category.REDIRECTED, "Brimhaven house portal", 2756, 3176),
    YANILLE("yanille_teleport_tablet", Category.REDIRECTED, "Yanille house portal", 2545, 3097),
    PRIFDDINAS("prifddinas_teleport_tablet", Category.REDIRECTED, "Prifddinas house portal", 3239, 6077),
    TROLLHEIM("trollheim_teleport_tablet", Category.REDIRECTED, "Trollheim", 2890, 3679),

    PADDEWWA("paddewwa_teleport_tablet", Category.ANCIENT, "Edgeville Dungeon", 3097, 9881),
    SENNTISTEN("senntisten_teleport_tablet", Category.ANCIENT, "the Digsite", 3320, 3337),
    KHARYRLL("kharyrll_teleport_tablet", Category.ANCIENT, "Canifis", 3494, 3473),
    LASSAR("lassar_teleport_tablet", Category.ANCIENT, "Ice Mountain", 3002, 3473),
    DAREEYAK("dareeyak_teleport_tablet", Category.ANCIENT, "Dareeyak ruins", 2968, 3696),
    CARRALLANGER("carrallanger_teleport_tablet", Category.ANCIENT, "the Graveyard of Shadows", 3158, 3666),
    ANNAKARL("annakarl_teleport_tablet", Category.ANCIENT, "the Demonic Ruins", 3288, 3888),
    GHORROCK("ghorrock_teleport_tablet", Category.ANCIENT, "the Frozen Waste Plateau", 2974, 3875),

    MOONCLAN("moonclan_teleport_tablet", Category.LUNAR, "Moonclan", 2113, 3915),
    OURANIA("ourania_teleport_tablet", Category.LUNAR, "Ourania Cave", 2468, 3246),
    WATERBIRTH("waterbirth_teleport_tablet", Category.LUNAR, "Waterbirth Island", 2546, 3755),
    BARBARIAN("barbarian_teleport_tablet", Category.LUNAR, "the Barbarian Outpost", 2543, 3569),
    KHAZARD("khazard_teleport_tablet", Category.LUNAR, "Port Khazard", 2636, 3167),
    FISHING_GUILD("fishing_guild_teleport_tablet", Category.LUNAR, "the Fishing Guild", 2613, 3391),
    CATHERBY("catherby_teleport_tablet", Category.LUNAR, "Catherby", 2799, 3448),
    ICE_PLATEAU("ice_plateau_teleport_tablet", Category.LUNAR, "the Ice Plateau", 2975, 3938),

    ARCEUUS_LIBRARY("arceuus_library_teleport_tablet", Category.ARCEUUS, "Arceuus Library", 1632, 3837),
    DRAYNOR_MANOR("draynor_manor_teleport_tablet", Category.ARCEUUS, "Draynor Manor", 3107, 3354),
    BATTLEFRONT("battlefront_teleport_tablet", Category.ARCEUUS, "the Kebos Battlefront", 1347, 3740),
    MIND_ALTAR("mind_altar_teleport_tablet", Category.ARCEUUS, "the Mind Altar", 2979, 3510),
    SALVE_GRAVEYARD("salve_graveyard_teleport_tablet", Category.ARCEUUS, "the Salve Graveyard", 3433, 3461),
    FENKENSTRAINS_CASTLE("fenkenstrains_castle_teleport_tablet", Category.ARCEUUS, "Fenkenstrain's Castle", 3546, 3530),
    WEST_ARDOUGNE("west_ardougne_teleport_tablet", Category.ARCEUUS, "West Ardougne", 2500, 3290),
    HARMONY_ISLAND("harmony_island_teleport_tablet", Category.ARCEUUS, "Harmony Island", 3797, 2866),
    CEMETERY("cemetery_teleport_tablet", Category.ARCEUUS, "the Forgotten Cemetery", 2981, 3764),
    BARROWS("barrows_teleport_tablet", Category.ARCEUUS, "Barrows", 3564, 3315),
    APE_ATOLL("ape_atoll_teleport_tablet", Category.ARCEUUS, "Ape Atoll", 2769, 2703),

    VOLCANIC_MINE("volcanic_mine_teleport_tablet", Category.OTHER, "the Volcanic Mine entrance", 3812, 3813),
    WILDERNESS_CRABS("wilderness_crabs_teleport_tablet", Category.OTHER, "the Wilderness dark-crab fishing spots", 3352, 3782);

    private static final Map<String, TeleportTabletDestination> BY_ITEM_ID;

    static {
        // A LinkedHashMap keeps enum declaration order, so iterating the map returned by
        // byItemId() starts with Varrock and ends with the wilderness crabs tablet. put returns
        // the earlier value for a repeated key. A non-null result means two constants share an id,
        // and the exception aborts class initialisation, leaving the enum unusable.
        Map<String, TeleportTabletDestination> destinations = new LinkedHashMap<>();
        for (TeleportTabletDestination destination : values()) {
            TeleportTabletDestination duplicate = destinations.put(destination.itemId, destination);
            if (duplicate != null) {
                throw new IllegalStateException("Duplicate teleport tablet item id: " + destination.itemId);
            }
        }
        // Wrapped read-only so callers of the no-argument byItemId cannot add or remove tablets.
        BY_ITEM_ID = Collections.unmodifiableMap(destinations);
    }

    private final String itemId;
    private final Category category;
    private final String destinationName;
    private final int osrsX;
    private final int osrsY;
    private final int plane;
    /**
     * True only for the respawn-point constant. It selects teleportHome over a coordinate
     * teleport.
     */
    private final boolean homeTeleport;

    /**
     * The common case: plane 0, not a home teleport.
     */
    TeleportTabletDestination(String itemId, Category category, String destinationName, int osrsX, int osrsY) {
        this(itemId, category, destinationName, osrsX, osrsY, 0);
    }

    TeleportTabletDestination(String itemId, Category category, String destinationName, int osrsX, int osrsY, int plane) {
        this.itemId = itemId;
        this.category = category;
        this.destinationName = destinationName;
        this.osrsX = osrsX;
        this.osrsY = osrsY;
        this.plane = plane;
        this.homeTeleport = false;
    }

    TeleportTabletDestination(String itemId, Category category, String destinationName) {
        this.itemId = itemId;
        this.category = category;
        this.destinationName = destinationName;
        this.osrsX = 0;
        this.osrsY = 0;
        this.plane = 0;
        this.homeTeleport = true;
    }

    public String itemId() {
        return itemId;
    }

    public Category category() {
        return category;
    }

    public String destinationName() {
        return destinationName;
    }

    /**
     * Home tablets ignore the stored coordinates entirely. Every other tablet returns whatever
     * teleportToCoordinate reports, labelled as a tablet teleport.
     */
    public boolean teleport(ServerPlayer player) {
        if (homeTeleport) {
            return teleportHome(player);
        }
        return OsrsMapTraversal.teleportToCoordinate(
                player, osrsX, osrsY, plane, destinationName, "Teleport tablet");
    }

    /**
     * Returns an empty Optional for any id not declared here; the no-argument overload below
     * exposes the whole read-only map.
     */
    public static Optional<TeleportTabletDestination> byItemId(String itemId) {
        return Optional.ofNullable(BY_ITEM_ID.get(itemId));
    }

    public static Map<String, TeleportTabletDestination> byItemId() {
        return BY_ITEM_ID;
    }

    /**
     * Resolves the player's respawn transition and moves the player there directly. It always
     * returns true, because a missing respawn block still yields a transition to world spawn, and
     * only the message differs.
     */
    private static boolean teleportHome(ServerPlayer player) {
        DimensionTransition destination = player.findRespawnPositionAndUseSpawnBlock(true, DimensionTransition.DO_NOTHING);
        ServerLevel targetLevel = destination.newLevel();
        Vec3 target = destination.pos();

        // Dismounts first so the player is moved on their own rather than while attached to a
        // vehicle or mount.
        player.stopRiding();
        player.teleportTo(targetLevel, target.x, target.y, target.z,
                destination.yRot(), destination.xRot());
        // Clearing velocity and fall distance stops momentum or a fall in progress from carrying
        // over and causing damage on arrival.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0f;
        // The sound plays at the block containing the arrival point in the target level. A null
        // player argument means nearby players hear it, the teleported player included.
        BlockPos soundPosition = BlockPos.containing(target);
        targetLevel.playSound(null, soundPosition, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.8f, 1.15f);
        // missingRespawnBlock distinguishes a fallback to world spawn from a real home, so the
        // player learns why they landed elsewhere.
        player.sendSystemMessage(Component.literal(destination.missingRespawnBlock()
                ? "Your home was unavailable, so the tablet took you to world spawn."
                : "The tablet carries you home.").withStyle(ChatFormatting.GREEN));
        return true;
    }

    /**
     * Groups tablets by origin; displayName is the label for the group, not for any single tablet.
     */
    public enum Category {
        STANDARD("Standard spellbook"),
        REDIRECTED("Redirected house"),
        ANCIENT("Ancient Magicks"),
        LUNAR("Lunar spellbook"),
        ARCEUUS("Arceuus spellbook"),
        OTHER("Special");

        private final String displayName;

        Category(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }
}
