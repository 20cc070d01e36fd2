/*
 * Loads every rooftop agility section once from a bundled JSON survey into an immutable map, keyed
 * by course id and then section index. A player's progress through one section lives in a
 * CompoundTag: STEP holds the index of the next waypoint and CROSSED marks a completed crossing
 * teleport. use handles right-clicks at a crossing and teleports the player to the path's first
 * waypoint. advance moves STEP forward one reached waypoint at a time, and complete reports when
 * the section is done. guide shows particles and action-bar hints, and the jump helpers teleport a
 * player standing on a reached takeoff to the next waypoint. The "Started" and "Next" keys in the
 * same tag are read here but written elsewhere.
 */
package com.alsavia.anotherscape.world.osrs;

import com.google.gson.Gson;
import com.alsavia.anotherscape.ModBlocks;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Rooftop agility sections loaded from the bundled survey resource. */
public final class RooftopSections {
    /**
     * Keys in the player's progress tag: STEP counts waypoints reached, and CROSSED is set once
     * the crossing teleport succeeds.
     */
    private static final String STEP = "RoofStep", CROSSED = "RoofCrossed";
    /**
     * Filled during class initialization, so a missing or malformed survey fails the first use of
     * this class.
     */
    private static final Map<String, Map<Integer, Section>> SECTIONS = load();

    /**
     * A jump above zero marks the waypoint as a takeoff, and jumpVelocity passes that value on
     * unchanged.
     */
    public record Waypoint(double x, double y, double z, double jump) {
        Vec3 position() { return new Vec3(x, y, z); }

        /**
         * Example with a waypoint at (10, 64, 10) and feet at (10.8, 64.2, 10.7): the rise is 0.2
         * and the horizontal distance is about 1.06. A walking waypoint counts as reached, but a
         * takeoff fails the 0.65 radius.
         */
        boolean reached(Vec3 feet) {
            // Jump takeoffs use tighter tolerances than walking waypoints.
            return Math.abs(feet.y - y) <= (jump > 0 ? .2 : .25)
                    && Math.hypot(feet.x - x, feet.z - z) <= (jump > 0 ? .65 : 1.15);
        }
    }

    public record Section(String course, int index, boolean crossing, Waypoint source, List<Waypoint> path) {
        /**
         * The path is copied before it is checked. At least two waypoints are required because use
         * reads both the first and the second as landing and facing.
         */
        public Section {
            path = List.copyOf(path);
            if (course == null || source == null || index < 0 || path.size() < 2
                    || path.stream().anyMatch(p -> !Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)))
                throw new IllegalArgumentException("Invalid rooftop section: " + course + "/" + index);
        }
    }

    private RooftopSections() {}

    /**
     * The survey is a JSON array of sections, grouped by course id and then index. A repeated
     * course and index pair is rejected. A missing resource, a duplicate or an invalid section is
     * caught and rethrown wrapped in one IllegalStateException.
     */
    private static Map<String, Map<Integer, Section>> load() {
        try (InputStream input = RooftopSections.class.getResourceAsStream(
                "/data/anotherscape/osrs_map/rooftop_sections.json")) {
            if (input == null) throw new IllegalStateException("Missing rooftop section survey");
            Map<String, Map<Integer, Section>> result = new HashMap<>();
            for (Section section : new Gson().fromJson(
                    new InputStreamReader(input, StandardCharsets.UTF_8), Section[].class))
                if (result.computeIfAbsent(section.course(), ignored -> new HashMap<>())
                        .put(section.index(), section) != null)
                    throw new IllegalStateException("Duplicate rooftop section");
            // Both map levels are copied into immutable maps, so the shared SECTIONS cannot change
            // after loading.
            result.replaceAll((id, sections) -> Map.copyOf(sections));
            return Map.copyOf(result);
        } catch (Exception e) { throw new IllegalStateException("Cannot read rooftop section survey", e); }
    }

    static Section section(OsrsAgilityCourses.Route route, int index) {
        // Returns null when the course has no sections or has none at this index.
        return SECTIONS.getOrDefault(route.course().id(), Map.of()).get(index);
    }

    static boolean hasSections(OsrsAgilityCourses.Route route) {
        return SECTIONS.containsKey(route.course().id());
    }

    /** Whether the position lies near a crossing source or on a jump takeoff surface. */
    public static boolean isInteractivePosition(BlockPos pos) {
        // Every section of every course is scanned. A crossing matches when the block centre is
        // within 3 of the source horizontally and the block y lies from 3 below to 2 above the
        // source.
        for (Map<Integer, Section> course : SECTIONS.values())
        for (Section section : course.values()) {
            Waypoint source = section.source();
            if (section.crossing() && Math.abs(pos.getX() + .5 - source.x) <= 3
                    && Math.abs(pos.getZ() + .5 - source.z) <= 3 && pos.getY() >= source.y - 3
                    && pos.getY() <= source.y + 2)
                return true;
            for (Waypoint takeoff : section.path()) if (takeoff.jump() > 0 && isTakeoffSurface(takeoff, pos)) return true;
        }
        return false;
    }

    static boolean complete(Section section, CompoundTag progress) {
        // A null section counts as complete. Otherwise STEP must equal the path size, and a
        // crossing section also needs CROSSED.
        return section == null || ((!section.crossing() || progress.getBoolean(CROSSED))
                && progress.getInt(STEP) >= section.path().size());
    }

    static void reset(CompoundTag progress) { progress.remove(STEP); progress.remove(CROSSED); }

    static boolean advance(Section section, CompoundTag progress, Vec3 feet) {
        // A missing STEP reads as 0. Each call advances at most one waypoint, and only while the
        // player's feet are on the next one.
        int step = Math.max(0, progress.getInt(STEP));
        if ((section.crossing() && !progress.getBoolean(CROSSED)) || step >= section.path().size()
                || !section.path().get(step).reached(feet)) return false;
        progress.putInt(STEP, step + 1); return true;
    }

    /**
     * Returns false only when the route has no section at this index. Every other case, including
     * a refusal with a message, returns true.
     */
    static boolean use(ServerPlayer player, OsrsAgilityCourses.Route route, int index, BlockPos clicked,
            CompoundTag progress) {
        Section section = section(route, index);
        if (section == null) return false;
        if (!OsrsAgilityCourses.canTraverse(player)) return true;
        if (!section.crossing()) {
            player.displayClientMessage(Component.literal("Follow the roof trail to the next checkpoint.")
                    .withStyle(ChatFormatting.AQUA), true);
            return true;
        }
        BlockState state = player.level().getBlockState(clicked);
        if (!isCrossingInteraction(section, clicked, state)) {
            player.displayClientMessage(Component.literal("Right-click the green checkpoint or nearby roof edge to cross.")
                    .withStyle(ChatFormatting.AQUA), true);
            return true;
        }
        // Crossing is only allowed once the course expects the checkpoint that follows this section.
        if (progress.getBoolean("Started") && progress.getInt("Next") == (index + 1) % route.pads().size()) {
            Waypoint first = section.path().getFirst(), facing = section.path().get(1);
            if (OsrsAgilityCourses.teleportToLanding(player, first.position(), facing.position())) {
                // Progress is reset and CROSSED is set only when the teleport reports success, so
                // a failed teleport leaves the previous state.
                reset(progress); progress.putBoolean(CROSSED, true);
            }
            return true;
        }
        player.displayClientMessage(Component.literal("Complete the preceding roof section first.")
                .withStyle(ChatFormatting.YELLOW), true);
        return true;
    }

    static boolean isCrossingInteraction(Section section, BlockPos clicked, BlockState state) {
        if (!section.crossing()) return false;
        // The pad is the block under the source point. A checkpoint click must hit lime terracotta
        // or oak planks in the 3x3 at pad height. An obstacle click may hit a map collision or
        // traversal block within 3 blocks of the source.
        BlockPos pad = BlockPos.containing(section.source().position()).below();
        boolean checkpoint = clicked.getY() == pad.getY() && Math.abs(clicked.getX() - pad.getX()) <= 1
                && Math.abs(clicked.getZ() - pad.getZ()) <= 1
                && (state.is(Blocks.LIME_TERRACOTTA) || state.is(Blocks.OAK_PLANKS));
        boolean obstacle = Math.abs(clicked.getX() + .5 - section.source().x()) <= 3
                && Math.abs(clicked.getZ() + .5 - section.source().z()) <= 3
                && Math.abs(clicked.getY() - pad.getY()) <= 3
                && (state.is(ModBlocks.OSRS_MAP_COLLISION.get()) || state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get()));
        return checkpoint || obstacle;
    }

    private static boolean isTakeoffSurface(Waypoint takeoff, BlockPos clicked) {
        // The block must sit within 1 of the takeoff's centre horizontally and 1 to 2 blocks under
        // it. For a takeoff at y=70.0, blocks at 68 and 69 qualify.
        return Math.abs(clicked.getX() + .5 - takeoff.x()) <= 1
                && Math.abs(clicked.getZ() + .5 - takeoff.z()) <= 1
                && clicked.getY() < takeoff.y() && clicked.getY() >= takeoff.y() - 2;
    }

    /**
     * The last reached waypoint, at STEP-1, must be a jump takeoff that the feet still occupy and
     * the clicked block supports. The landing returned is then the waypoint at STEP. STEP outside
     * 1..size-1 gives null.
     */
    static Waypoint jumpRecoveryLanding(Section section, CompoundTag progress, Vec3 feet, BlockPos clicked) {
        if (section == null || !progress.getBoolean("Started")
                || (section.crossing() && !progress.getBoolean(CROSSED))) return null;
        int step = progress.getInt(STEP);
        if (step <= 0 || step >= section.path().size()) return null;
        Waypoint takeoff = section.path().get(step - 1);
        return takeoff.jump() > 0 && takeoff.reached(feet) && isTakeoffSurface(takeoff, clicked)
                ? section.path().get(step) : null;
    }

    static boolean useJump(ServerPlayer player, Section section, CompoundTag progress, BlockPos clicked) {
        if (!OsrsAgilityCourses.canTraverse(player)) return false;
        Waypoint landing = jumpRecoveryLanding(section, progress, player.position(), clicked);
        if (landing == null) return false;
        // The facing target is the waypoint after the landing. When the landing is the last
        // waypoint, the player's offset is mirrored past the landing: a player at x=8 and a
        // landing at x=10 face x=12.
        int following = progress.getInt(STEP) + 1;
        Vec3 facing = following < section.path().size() ? section.path().get(following).position()
                : landing.position().add(landing.position().subtract(player.position()));
        // Returns true once a landing was found, whatever the teleport reports.
        OsrsAgilityCourses.teleportToLanding(player, landing.position(), facing);
        return true;
    }

    static void guide(ServerPlayer player, OsrsAgilityCourses.Route route, int index, CompoundTag progress) {
        Section section = section(route, index);
        // Guidance stops once the section is complete. While a crossing is still needed, the
        // target is the block above this section's pad rather than a waypoint.
        if (section == null || complete(section, progress)) return;
        boolean needsCrossing = section.crossing() && !progress.getBoolean(CROSSED);
        Waypoint waypoint = guideWaypoint(section, progress, player.position());
        Vec3 target = needsCrossing
                ? Vec3.atBottomCenterOf(route.pads().get(index).above())
                : waypoint.position();
        // Players more than 96 blocks away get no hints. Particles show every 10 ticks and the
        // message every 20 ticks.
        if (player.position().distanceToSqr(target) > 96 * 96) return;
        if (player.tickCount % 10 == 0)
            player.serverLevel().sendParticles(player, ParticleTypes.END_ROD, false,
                    target.x, target.y + .25, target.z, 2, .08, .08, .08, 0);
        if (player.tickCount % 20 == 0)
            player.displayClientMessage(Component.literal(route.course().name() + " - " + (needsCrossing
                    ? "Right-click the green checkpoint or roof edge to cross"
                    : (jumpVelocity(section, progress, player.position()) > 0
                    ? "Sprint-jump or right-click this takeoff ("
                    : waypoint.jump() > 0 && !waypoint.reached(player.position())
                    ? "Move onto the marked takeoff (" : "Follow the roof trail (")
                    + progress.getInt(STEP) + "/" + section.path().size() + ")")
                    + " - Next checkpoint: " + ((index + 1) % route.pads().size() + 1))
                    .withStyle(ChatFormatting.AQUA), true);
    }

    static Waypoint guideWaypoint(Section section, CompoundTag progress, Vec3 feet) {
        // STEP is clamped to 0..size. If the last reached waypoint is a takeoff that the player
        // has left, the guide points back to it. Otherwise it points to the waypoint at STEP,
        // capped at the last one.
        int step = Math.max(0, Math.min(progress.getInt(STEP), section.path().size()));
        if (step > 0 && step < section.path().size()) {
            Waypoint takeoff = section.path().get(step - 1);
            if (takeoff.jump() > 0 && !takeoff.reached(feet)) return takeoff;
        }
        return section.path().get(Math.min(step, section.path().size() - 1));
    }

    /** Jump value of the last reached takeoff while the player still stands on it, otherwise zero. */
    static double jumpVelocity(Section section, CompoundTag progress, Vec3 feet) {
        // Before a required crossing has been done there is no takeoff to report.
        if (section == null || (section.crossing() && !progress.getBoolean(CROSSED))) return 0;
        // previous is the last reached waypoint; with STEP 0 it is -1, which returns zero.
        int previous = progress.getInt(STEP) - 1;
        if (previous < 0 || previous >= section.path().size()) return 0;
        Waypoint takeoff = section.path().get(previous);
        return takeoff.reached(feet) ? takeoff.jump() : 0;
    }
}
