/*
 * Resolves fairy ring destination codes to OSRS map coordinates and moves a player there, either
 * from a placed fairy ring block or through an orb. A menu id is an index into DESTINATIONS, and
 * byMenuId turns it into a Destination. travel runs canUse (dimension, dramen staff, distance,
 * block type) before handing the coordinates to OsrsMapTraversal. Destination.teleportWithOrb
 * takes a separate route through OsrsWorldDestination and does none of the canUse checks. Both
 * routes play the same sound and particles, and only when the teleport reports success.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class FairyRingNetwork {
    /**
     * Compared against squared distance, so no square root is needed; 12 * 12 = 144 lets the
     * player stand up to 12 blocks from the ring.
     */
    private static final double USE_DISTANCE_SQUARED = 12.0 * 12.0;

    /**
     * List order is the menu id order used by byMenuId: index 0 is AIQ and index 1 is AIR, so
     * inserting or reordering entries changes what every later id selects.
     */
    public static final List<Destination> DESTINATIONS = List.of(
            destination("AIQ", "Mudskipper Point", 2996, 3114),
            destination("AIR", "Island south-east of Ardougne", 2700, 3247),
            destination("AIS", "Auburn Valley", 1429, 3324),
            destination("AJP", "Avium Savannah", 1651, 3010),
            destination("AJQ", "Cave south of Dorgesh-Kaan", 2735, 5221),
            destination("AJR", "Slayer cave", 2780, 3613),
            destination("AJS", "Penguins near Miscellania", 2500, 3896),
            destination("AKP", "Necropolis", 3284, 2706),
            destination("AKQ", "Piscatoris Hunter area", 2319, 3619),
            destination("AKR", "Hosidius Vinery", 1826, 3540),
            destination("AKS", "Feldip Hunter area", 2571, 2956),
            destination("ALP", "Lighthouse island", 2503, 3636),
            destination("ALQ", "Haunted Woods", 3597, 3495),
            destination("ALR", "Abyssal Area", 3059, 4875),
            destination("ALS", "McGrubor's Wood", 2644, 3495),
            destination("BIP", "Island south-west of Mort Myre", 3410, 3324),
            destination("BIQ", "Kalphite Hive", 3251, 3095),
            destination("BIS", "Ardougne Zoo", 2635, 3266),
            destination("BJP", "Isle of Souls", 2264, 2976),
            destination("BJR", "Realm of the Fisher King", 2650, 4730),
            destination("BJS", "Island near Zul-Andra", 2150, 3070),
            destination("BKP", "South of Castle Wars", 2385, 3035),
            destination("BKQ", "Enchanted Valley", 3041, 4532),
            destination("BKR", "Mort Myre Swamp", 3469, 3431),
            destination("BKS", "Zanaris", 2412, 4434),
            destination("BLP", "TzHaar area", 2437, 5126),
            destination("BLQ", "Yu'biusk", 3572, 4372),
            destination("BLR", "Legends' Guild", 2740, 3351),
            destination("BLS", "South of Mount Quidamortem", 1295, 3493),
            destination("CIP", "Miscellania", 2513, 3884),
            destination("CIQ", "North-west of Yanille", 2528, 3127),
            destination("CIR", "North-east of the Farming Guild", 1302, 3762),
            destination("CIS", "North of the Arceuus Library", 1639, 3868),
            destination("CJQ", "The Great Conch", 3178, 2447),
            destination("CJR", "Sinclair Mansion", 2705, 3576),
            destination("CKP", "Cosmic entity's plane", 2075, 4848, 1),
            destination("CKQ", "Aldarin", 1359, 2941),
            destination("CKR", "South of Tai Bwo Wannai", 2801, 3003),
            destination("CKS", "Canifis", 3447, 3470),
            destination("CLP", "Island south of Draynor", 3082, 3206),
            destination("CLR", "Ape Atoll", 2740, 2738),
            destination("CLS", "Hazelmere's island", 2682, 3081),
            destination("DIP", "Abyssal Nexus", 3037, 4763),
            destination("DIR", "Gorak's Plane", 3038, 5348),
            destination("DIS", "Wizards' Tower", 3108, 3149),
            destination("DJP", "Tower of Life", 2658, 3230),
            destination("DJR", "Chasm of Fire", 1455, 3658),
            destination("DKP", "South of Musa Point", 2900, 3111),
            destination("DKR", "Edgeville and Grand Exchange", 3129, 3496),
            destination("DKS", "Polar Hunter area", 2744, 3719),
            destination("DLP", "Grimstone Dungeon", 2926, 10455),
            destination("DLQ", "North of Nardah", 3423, 3016),
            destination("DLR", "Poison Waste", 2213, 3099),
            destination("DLS", "Myreque hideout", 3447, 9824)
    );

    private FairyRingNetwork() {
    }

    public static Optional<Destination> byMenuId(int menuId) {
        // Negative and past-the-end ids give an empty result instead of letting List.get throw;
        // with the 54 entries listed, valid ids are 0 to 53.
        if (menuId < 0 || menuId >= DESTINATIONS.size()) {
            return Optional.empty();
        }
        return Optional.of(DESTINATIONS.get(menuId));
    }

    public static boolean isFairyRingName(String name) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so "Fairy
        // Ring" and "FAIRY RING" both match; null returns false.
        return name != null && "fairy ring".equals(name.toLowerCase(Locale.ROOT));
    }

    public static boolean canUse(ServerPlayer player, BlockPos source) {
        // The player must be in the OSRS map, player-owned house or spawn hub dimension; any other
        // dimension fails before the staff is checked.
        if (!player.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && !player.serverLevel().dimension().equals(PlayerOwnedHouseSystem.HOUSE_LEVEL)
                && !player.serverLevel().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
            return false;
        }

        if (!hasDramenStaff(player)) {
            return false;
        }

        // Distance is measured to the centre of the block's top face, so a player exactly 12
        // blocks from that point gives 144, which is not greater than the limit and passes.
        if (player.distanceToSqr(source.getX() + 0.5, source.getY() + 1.0, source.getZ() + 0.5) > USE_DISTANCE_SQUARED) {
            return false;
        }

        // The source position must still hold the fairy ring block; a position that does not hold
        // one fails even when every other check passes.
        return player.serverLevel().getBlockState(source).is(ModBlocks.OSRS_FAIRY_RING.get());
    }

    public static boolean hasDramenStaff(ServerPlayer player) {
        return player.getMainHandItem().is(ModItems.DRAMEN_STAFF.get())
                || player.getOffhandItem().is(ModItems.DRAMEN_STAFF.get());
    }

    public static boolean travel(ServerPlayer player, BlockPos source, Destination destination) {
        if (!canUse(player, source)) {
            // Only the staff is rechecked to choose the message, so every other failure (wrong
            // dimension, too far, or no ring block at source) reports "Move closer".
            String message = hasDramenStaff(player)
                    ? "Move closer to the fairy ring before travelling."
                    : "You must wield a dramen staff to use a fairy ring.";
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
            return false;
        }

        // The label passed along is the code and name joined by a single-spaced dash, e.g. "AIQ -
        // Mudskipper Point".
        boolean moved = OsrsMapTraversal.teleportToCoordinate(player, destination.osrsX(), destination.osrsY(), destination.plane(),
                destination.code() + " - " + destination.name());
        // Effects run after the move, so they appear at the arrival point; a failed teleport plays
        // nothing and returns false.
        if (moved) {
            playTravelEffects(player);
        }
        return moved;
    }

    private static void playTravelEffects(ServerPlayer player) {
        // With a null player argument the sound is sent to every nearby listener, the travelling
        // player included.
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.25F);
        // Both particle bursts are centred one block above the player's feet: 28 glow particles,
        // then 36 portal particles with a wider spread.
        player.serverLevel().sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + 1.0, player.getZ(), 28, 1.8, 2.2, 1.8, 0.025);
        player.serverLevel().sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 36, 2.2, 2.8, 2.2, 0.08);
    }

    /**
     * Defaults the plane to 0; in the list, only CKP passes a plane, 1.
     */
    private static Destination destination(String code, String name, int osrsX, int osrsY) {
        return destination(code, name, osrsX, osrsY, 0);
    }

    private static Destination destination(String code, String name, int osrsX, int osrsY, int plane) {
        return new Destination(code, name, osrsX, osrsY, plane);
    }

    public record Destination(String code, String name, int osrsX, int osrsY, int plane) {
        /**
         * The menu label puts two spaces on each side of the dash, unlike the single-spaced text
         * used when teleporting.
         */
        public Component label() {
            return Component.literal(code + "  -  " + name);
        }

        /**
         * Unlike travel, this route never calls canUse, so no staff, dimension, distance or ring
         * block is required; the orb's fixed text is passed alongside the destination label.
         */
        public boolean teleportWithOrb(ServerPlayer player) {
            boolean moved = OsrsWorldDestination.teleportWithReturn(
                    player,
                    osrsX,
                    osrsY,
                    plane,
                    code + " - " + name,
                    "Worldweaver's Orb - Fairy Ring");
            if (moved) {
                FairyRingNetwork.playTravelEffects(player);
            }
            return moved;
        }
    }
}
