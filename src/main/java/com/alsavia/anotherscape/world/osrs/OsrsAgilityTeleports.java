/*
 * Loads a JSON catalog of agility courses from the classpath once, when the class initializes, and
 * indexes every obstacle under each chunk its bounding box touches. That index serves three uses:
 * placing traversal blocks while a chunk is built, answering shape and interactivity queries for a
 * block, and handling main-hand right-clicks in the map dimension. A click gathers the obstacles
 * under the clicked block near the player and keeps one per course using saved progress. It then
 * picks the active course (shift-click cycles), teleports the player to the obstacle's landing
 * point, and only after that succeeds advances ordered checkpoint progress, saves it and awards
 * experience.
 */
package com.alsavia.anotherscape.world.osrs;

import com.google.gson.Gson;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;
import com.alsavia.anotherscape.skill.AgilityCheckpointRewards;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Agility obstacle clusters backed by the generated catalog; right-clicking an obstacle teleports across it. */
@EventBusSubscriber(modid = "anotherscape")
public final class OsrsAgilityTeleports {
    /** Varrock rooftop plank object id. */
    static final int VARROCK_ROOFTOP_PLANKS = 57691;
    /**
     * Keys in the player's persistent data: PROGRESS holds one compound per course id, and ACTIVE
     * holds the id of the last course crossed, which is preferred when several courses share a
     * clicked obstacle.
     */
    private static final String PROGRESS = "anotherscapeMapAgilityProgress", ACTIVE = "anotherscapeMapAgilityCourse";
    /**
     * BY_CHUNK and CACHE_SURFACES read COURSES during static initialization, so they must stay
     * below this field; a missing or unreadable catalog makes class initialization fail.
     */
    private static final List<Course> COURSES = load();
    private static final Map<Long, List<Stop>> BY_CHUNK = index();
    /**
     * Object ids of every obstacle labelled Ice, Stepping stone or Tightrope in any course,
     * matched without regard to case.
     */
    private static final Set<Integer> CACHE_SURFACES = COURSES.stream()
            .flatMap(c -> c.obstacles().stream())
            .filter(o -> o.label().equalsIgnoreCase("Ice")
                    || o.label().equalsIgnoreCase("Stepping stone")
                    || o.label().equalsIgnoreCase("Tightrope"))
            .map(Obstacle::objectId)
            .collect(Collectors.toUnmodifiableSet());

    private OsrsAgilityTeleports() {}

    /**
     * bounds holds minX, minY, minZ, maxX, maxY, maxZ in world coordinates; source and target are
     * x, y, z points where the player stands before and after crossing.
     */
    public record Obstacle(int objectId, String label, int x, int y, int plane, int orientation,
                           double[] bounds, double[] source, double[] target,
                           int[] destination, String endpointSource) {
        public AABB box() { return new AABB(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]); }
        public Vec3 landing() { return new Vec3(target[0], target[1], target[2]); }
        public Vec3 approach() { return new Vec3(source[0], source[1], source[2]); }
        /**
         * AABB.intersects compares strictly, so a box that only touches a face of the block does
         * not count.
         */
        boolean contains(BlockPos pos) { return box().intersects(new AABB(pos)); }
    }
    public record Course(String id, String name, boolean rooftop, int requiredLevel, long obstacleXp,
                         long lapXp, List<Obstacle> obstacles) {
        /**
         * Rejects a course unless its level is 1 to 99, it has at least two obstacles and positive
         * obstacle XP, and lapXp exceeds all obstacle XP combined, which keeps completionBonusXp
         * positive; for example, 5 obstacles at 10 XP need lapXp above 50.
         */
        public Course {
            obstacles = List.copyOf(obstacles);
            if (requiredLevel < 1 || requiredLevel > 99 || obstacleXp <= 0
                    || obstacles.size() < 2 || lapXp <= obstacleXp * obstacles.size()) {
                throw new IllegalArgumentException("Invalid agility course progression: " + id);
            }
        }
        public boolean unlocked(int agilityLevel) { return agilityLevel >= requiredLevel; }
        /** Reward beyond the already awarded obstacle XP. */
        public long completionBonusXp() { return lapXp - obstacleXp * obstacles.size(); }
        /**
         * A full lap totals exactly lapXp: with 5 obstacles at 10 XP and lapXp 80, four
         * checkpoints give 40 and the lap gives 10 + 30 = 40; NONE falls to the default and gives
         * 0.
         */
        long experience(AgilityCheckpointProgress.Result result) {
            return switch (result) {
                case CHECKPOINT -> obstacleXp;
                case LAP -> obstacleXp + completionBonusXp();
                default -> 0;
            };
        }
    }
    /**
     * A course paired with one of its obstacles; index is that obstacle's place in the checkpoint
     * order.
     */
    record Stop(Course course, int index) { Obstacle obstacle() { return course.obstacles().get(index); } }

    public static List<Course> courses() { return COURSES; }

    /** Obstacle objects whose cache surfaces are supported. */
    static boolean supportsCacheSurface(int objectId) {
        // Also accepts the ids from 21120 to 21124 and the rooftop plank id, whatever their
        // labels.
        return CACHE_SURFACES.contains(objectId)
                || (objectId >= 21_120 && objectId <= 21_124)
                || objectId == VARROCK_ROOFTOP_PLANKS;
    }
    /**
     * Any failure, including a course rejected by its validation, is rethrown as
     * IllegalStateException; List.of also rejects null entries in the parsed array.
     */
    private static List<Course> load() {
        try (InputStream stream = OsrsAgilityTeleports.class.getResourceAsStream(
                "/data/anotherscape/osrs_map/agility_teleports.json")) {
            if (stream == null) throw new IllegalStateException("Missing agility teleport catalog");
            return List.of(new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Course[].class));
        } catch (Exception e) { throw new IllegalStateException("Cannot read agility teleport catalog", e); }
    }
    /**
     * Chunk coordinates come from floor(x) >> 4, with .001 taken off the max side so a box ending
     * exactly on a border stays out of the next chunk; for example, minX 14.5 and maxX 32.0 give
     * chunks 0 to 1. An obstacle spanning chunks is listed under each of them.
     */
    private static Map<Long, List<Stop>> index() {
        var result = new HashMap<Long, List<Stop>>();
        for (var course : COURSES) for (int i = 0; i < course.obstacles().size(); i++) {
            AABB box = course.obstacles().get(i).box();
            for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX - .001) >> 4; x++)
                for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ - .001) >> 4; z++)
                    result.computeIfAbsent(ChunkPos.asLong(x, z), ignored -> new ArrayList<>()).add(new Stop(course, i));
        }
        // Makes every list and the map immutable, so the index is read-only after initialization.
        result.replaceAll((key, value) -> List.copyOf(value));
        return Map.copyOf(result);
    }
    public static boolean isInteractivePosition(BlockPos pos) {
        // Only the position's own chunk is searched, which is enough because the index lists an
        // obstacle under every chunk its box covers.
        return BY_CHUNK.getOrDefault(new ChunkPos(pos).toLong(), List.of()).stream().anyMatch(stop -> stop.obstacle().contains(pos));
    }
    /**
     * Unions each overlapping obstacle box, clipped to this block and shifted into block-local 0
     * to 1 coordinates; for example, a box starting at x 10.25 gives 0.25 to 1 for block x 10. The
     * result is empty when nothing overlaps.
     */
    public static VoxelShape shape(BlockPos pos) {
        VoxelShape result = Shapes.empty();
        for (var stop : BY_CHUNK.getOrDefault(new ChunkPos(pos).toLong(), List.of())) if (stop.obstacle().contains(pos)) {
            result = Shapes.or(result, Shapes.create(stop.obstacle().box().intersect(new AABB(pos)).move(-pos.getX(), -pos.getY(), -pos.getZ())));
        }
        return result;
    }

    /**
     * Fills air and still water inside each obstacle box with course-flagged traversal blocks and
     * leaves every other block; returns whether anything was placed. The .001 on the max corner
     * keeps a box ending on a whole coordinate from claiming the next block.
     */
    static boolean build(ChunkAccess chunk, ChunkPos owner) {
        boolean changed = false;
        for (var stop : BY_CHUNK.getOrDefault(owner.toLong(), List.of())) {
            AABB box = stop.obstacle().box();
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX - .001, box.maxY - .001, box.maxZ - .001))) {
                // Cells that belong to a neighbouring chunk, or that lie outside build height, are
                // skipped here; that chunk fills its own cells when it is built.
                if (!new ChunkPos(pos).equals(owner) || pos.getY() < chunk.getMinBuildHeight() || pos.getY() >= chunk.getMaxBuildHeight()) continue;
                var existing = chunk.getBlockState(pos);
                // Only source water becomes a waterlogged traversal block; flowing water is left
                // as it is.
                boolean water = existing.is(Blocks.WATER) && existing.getFluidState().isSource();
                if (existing.isAir() || water) {
                    chunk.setBlockState(pos, ModBlocks.OSRS_MAP_TRAVERSAL.get().defaultBlockState()
                            .setValue(OsrsMapTraversalBlock.PLANE, stop.obstacle().plane())
                            .setValue(OsrsMapTraversalBlock.COURSE, true)
                            .setValue(OsrsMapTraversalBlock.WATERLOGGED, water)
                            .setValue(OsrsMapTraversalBlock.LINK, true), false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Keeps obstacles overlapping the clicked block whose box, grown 4 horizontally and 2
     * vertically, holds the feet, and whose approach point is within 3 blocks in height. They are
     * sorted by nearest approach point, which branchChoices relies on for its fallback.
     */
    static List<Stop> choices(BlockPos clicked, Vec3 feet) {
        return BY_CHUNK.getOrDefault(new ChunkPos(clicked).toLong(), List.of()).stream()
                .filter(stop -> stop.obstacle().contains(clicked))
                .filter(stop -> stop.obstacle().box().inflate(4, 2, 4).contains(feet))
                .filter(stop -> Math.abs(feet.y - stop.obstacle().approach().y) <= 3)
                .sorted(Comparator.comparingDouble(stop -> stop.obstacle().approach().distanceToSqr(feet)))
                .toList();
    }

    /** Intersecting courses may share an object id; keep the remembered next branch, otherwise the nearest. */
    static List<Stop> branchChoices(List<Stop> nearby, CompoundTag progress) {
        // Insertion order keeps the nearest course first. For each course the first, nearest stop
        // is kept unless a later stop matches the saved Next; for example, stops 2 then 5 with
        // Next 5 keep stop 5, and with Next 3 they keep stop 2. Progress without TeleportVersion 1
        // counts Next as 0.
        var courses = new LinkedHashMap<String, Stop>();
        for (var stop : nearby) {
            var saved = progress.getCompound(stop.course().id());
            int next = saved.getInt("TeleportVersion") == 1 ? saved.getInt("Next") : 0;
            if (!courses.containsKey(stop.course().id()) || stop.index() == next) {
                courses.put(stop.course().id(), stop);
            }
        }
        return List.copyOf(courses.values());
    }

    /** Applies one ordered checkpoint; obstacles taken out of order award nothing. */
    static AgilityCheckpointProgress.Result complete(CompoundTag progress, int count, int index) {
        // An index out of range, or a course with fewer than two obstacles, changes nothing.
        if (index < 0 || index >= count || count < 2) return AgilityCheckpointProgress.Result.NONE;
        // getInt gives 0 for a missing key, so brand-new progress also passes through this reset.
        if (progress.getInt("TeleportVersion") != 1) {
            // Progress saved in an older format starts over.
            progress.putInt("Next", 0);
            progress.putBoolean("Started", false);
            progress.putInt("TeleportVersion", 1);
            RooftopSections.reset(progress);
        }
        int next = progress.getInt("Next");
        // Crossing out of order pays nothing; taking obstacle 0 out of order restarts the lap, so
        // with Next 3 it sets Next 1 and Started true and still returns NONE.
        if (index != next) {
            if (index == 0) { progress.putInt("Next", 1); progress.putBoolean("Started", true); }
            return AgilityCheckpointProgress.Result.NONE;
        }
        // Wraps around: with 4 obstacles, crossing index 3 sets Next 0 and Started false, then
        // counts a lap.
        progress.putInt("Next", (index + 1) % count);
        progress.putBoolean("Started", index + 1 < count);
        if (index + 1 == count) {
            progress.putInt("Laps", progress.getInt("Laps") + 1);
            return AgilityCheckpointProgress.Result.LAP;
        }
        return AgilityCheckpointProgress.Result.CHECKPOINT;
    }

    /** Keeps progress and XP behind the same teleport-success boundary as the player mutation. */
    record Crossing(boolean moved, AgilityCheckpointProgress.Result result) {}
    /**
     * A locked course never calls the teleport, and a failed teleport leaves progress untouched,
     * so progress and XP only follow a real move.
     */
    static Crossing cross(Stop stop, CompoundTag progress, int agilityLevel, BooleanSupplier teleport) {
        if (!stop.course().unlocked(agilityLevel) || !teleport.getAsBoolean()) {
            return new Crossing(false, AgilityCheckpointProgress.Result.NONE);
        }
        return new Crossing(true, complete(progress, stop.course().obstacles().size(), stop.index()));
    }
    /**
     * Runs at highest priority but still yields to events that are already canceled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                || !OsrsAgilityCourses.canTraverse(player)) return;
        BlockState block = player.level().getBlockState(event.getPos());
        if (!block.is((Block) ModBlocks.OSRS_MAP_COLLISION.get()) && !block.is((Block) ModBlocks.OSRS_MAP_TRAVERSAL.get())
                && !block.is((Block) ModBlocks.OSRS_RESOURCE.get())) return;
        // Ignores clicks whose hit point is more than 6 blocks from the eyes (36 is the squared
        // distance).
        if (player.getEyePosition().distanceToSqr(event.getHitVec().getLocation()) > 36) return;

        // getCompound returns an empty compound when the key is absent, so changes only persist
        // because they are written back after a successful crossing.
        CompoundTag all = player.getPersistentData().getCompound(PROGRESS);
        var nearby = branchChoices(choices(event.getPos(), player.position()), all);
        if (nearby.isEmpty()) return;
        String active = player.getPersistentData().getString(ACTIVE);
        // Prefers the last active course, otherwise the nearest one.
        var chosen = nearby.stream().filter(stop -> stop.course().id().equals(active))
                .findFirst().orElse(nearby.getFirst());
        // Shift-click takes the course after the preferred one in list order, wrapping to the
        // first.
        if (player.isShiftKeyDown() && nearby.size() > 1) chosen = nearby.get((nearby.indexOf(chosen) + 1) % nearby.size());
        // The click is consumed before the teleport is tried, so a locked course or a failed
        // teleport still blocks other handling.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        var course = chosen.course();
        Vec3 target = chosen.obstacle().landing();
        // After the last obstacle the player is pointed back at the first obstacle's approach,
        // matching the wraparound in complete.
        Vec3 next = chosen.index() + 1 < course.obstacles().size()
                ? course.obstacles().get(chosen.index() + 1).approach()
                : course.obstacles().getFirst().approach();

        CompoundTag progress = all.getCompound(course.id());
        int agilityLevel = SkillProgress.level(player, "agility");
        var crossing = cross(chosen, progress, agilityLevel,
                () -> OsrsAgilityCourses.teleportToLanding(player, target, next));
        // Only a locked course gets a message; a failed teleport returns silently.
        if (!crossing.moved()) {
            if (!course.unlocked(agilityLevel)) {
                player.displayClientMessage(Component.literal(course.name() + " requires Agility level "
                        + course.requiredLevel() + " (you are level " + agilityLevel + ").")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        var result = crossing.result();
        // Saved after any successful move, so an out-of-order restart and the active course are
        // stored even when the result is NONE.
        all.put(course.id(), progress); player.getPersistentData().put(PROGRESS, all); player.getPersistentData().putString(ACTIVE, course.id());
        long experience = course.experience(result);
        // NONE yields 0 XP, so an out-of-order crossing also skips the reward roll.
        if (experience > 0) {
            SkillProgress.addExperience(player, "agility", experience);
            AgilityCheckpointRewards.roll(player);
        }
        player.displayClientMessage(Component.literal(course.name() + " - " + chosen.obstacle().label()
                + " (" + (chosen.index() + 1) + "/" + course.obstacles().size() + ")"
                + (nearby.size() > 1 ? " - Shift-right-click switches courses" : ""))
                .withStyle(ChatFormatting.AQUA), true);
        // Laps is read after complete has incremented it, so the message shows the lap just
        // finished.
        if (result == AgilityCheckpointProgress.Result.LAP) {
            player.sendSystemMessage(Component.literal(course.name() + " lap " + progress.getInt("Laps")
                    + " complete! Base completion bonus: +" + course.completionBonusXp()
                    + " Agility XP (" + course.lapXp() + " base XP per lap).")
                    .withStyle(ChatFormatting.GREEN));
        }
    }
}
