/*
 * Turns a bundled JSON catalog of agility courses into block-position routes over the map data,
 * writes and erases their pads, ropes, walkways and climb shafts one chunk at a time, and moves
 * players between checkpoints. Routes are built lazily for each OsrsMapData and version argument
 * and cached in weak maps. A second pass computes arrival cells, and it needs the whole route list
 * of the same set. Every block edit goes through set or removeLegacyBlock, which ignore cells
 * outside the owning chunk, so a course is drawn by calling the builders for each chunk it
 * touches. Checkpoint travel is throttled by a cooldown kept in player persistent data, and a
 * post-tick handler removes the course jump modifier from every server player.
 */
package com.alsavia.anotherscape.world.osrs;

import com.google.gson.Gson;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.AgilityRopeBlock;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class OsrsAgilityCourses {
	/**
	 * Persistent-data keys: ACTIVE and PROGRESS are carried across player cloning by onClone,
	 * while COOLDOWN holds the game tick before which tryTravel refuses to move the player.
	 */
	private static final String ACTIVE = "anotherscapeMapAgilityCourse";
	private static final String PROGRESS = "anotherscapeMapAgilityProgress";
	private static final String COOLDOWN = "anotherscapeMapAgilityTravelTick";
	/**
	 * Id of the transient jump-strength modifier that updateJumpStrength adds, updates and
	 * removes.
	 */
	static final ResourceLocation COURSE_JUMP =
		ResourceLocation.fromNamespaceAndPath("anotherscape", "map_course_jump");
	/**
	 * Read once during class initialisation, so a missing or unreadable catalog makes the class
	 * fail to load.
	 */
	private static final List<Course> COURSES = loadCourses();
	/**
	 * Keys are held weakly, so a cached route list goes away once its OsrsMapData is no longer
	 * strongly reachable; the synchronized wrapper holds its lock during computeIfAbsent, so
	 * concurrent callers build each list once.
	 */
	private static final Map<OsrsMapData, List<Route>> ROUTES =
		Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Route lists built with version 9, used only by the removal passes.
	 */
	private static final Map<OsrsMapData, List<Route>> LEGACY_ROUTES =
		Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Route lists built with version 12, read by removeGeneratedCourses and
	 * removeFloatingFaladorCourse.
	 */
	private static final Map<OsrsMapData, List<Route>> V12_ROUTES =
		Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Keyed by Route, a record with component equality, so equal routes share one velocity array.
	 */
	private static final Map<Route, double[]> JUMP_VELOCITIES =
		Collections.synchronizedMap(new WeakHashMap<>());

	private OsrsAgilityCourses() {
	}

	/**
	 * One checkpoint: x and y are map coordinates converted to block coordinates through
	 * OsrsMapData, plane picks the surface layer, and the offsets shift the resulting pad in
	 * blocks; offsetY is applied only when createRoutes runs with a version of 10 or higher.
	 */
	public record Point(
		int x,
		int y,
		int plane,
		int objectId,
		int orientation,
		String label,
		boolean rope,
		int offsetX,
		int offsetZ,
		int offsetY
	) {
	}

	public record Course(
		String id,
		String name,
		boolean roof,
		double maxJumpHeight,
		List<Point> points
	) {
		public Course {
			// A zero height falls back to 5 for roof courses and 4 otherwise; after that, anything
			// non-finite or outside 3 to 8 is rejected, so 2.5 or 9 throws.
			if (maxJumpHeight == 0) {
				maxJumpHeight = roof ? 5.0 : 4.0;
			}
			if (!Double.isFinite(maxJumpHeight) || maxJumpHeight < 3 || maxJumpHeight > 8) {
				throw new IllegalArgumentException("Invalid agility jump height for " + id);
			}
		}
	}

	/**
	 * pads and arrivals are index-aligned, one entry per course point; entry is the ground-level
	 * cell under the first pad, and climb may be null.
	 */
	record Route(
		Course course,
		List<BlockPos> pads,
		BlockPos entry,
		List<BlockPos> arrivals,
		AgilityEntrance climb
	) {
		/**
		 * Builds the XZ bounding box of all pads, arrivals and the climb top, widens it by 3
		 * blocks, and tests it for overlap with the chunk. The margin counts geometry drawn up to
		 * 3 blocks from a point, such as 3x3 landings or shafts. For example, a pad at x=30
		 * touches a chunk spanning x 32 to 47 because 30+3 reaches 32.
		 */
		boolean touches(ChunkPos chunk) {
			int minX = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int minZ = Integer.MAX_VALUE;
			int maxZ = Integer.MIN_VALUE;
			for (List<BlockPos> points : List.of(pads, arrivals)) {
				for (BlockPos p : points) {
					minX = Math.min(minX, p.getX());
					maxX = Math.max(maxX, p.getX());
					minZ = Math.min(minZ, p.getZ());
					maxZ = Math.max(maxZ, p.getZ());
				}
			}
			if (climb != null) {
				minX = Math.min(minX, climb.top().getX());
				maxX = Math.max(maxX, climb.top().getX());
				minZ = Math.min(minZ, climb.top().getZ());
				maxZ = Math.max(maxZ, climb.top().getZ());
			}
			return minX - 3 <= chunk.getMaxBlockX() && maxX + 3 >= chunk.getMinBlockX() &&
				minZ - 3 <= chunk.getMaxBlockZ() && maxZ + 3 >= chunk.getMinBlockZ();
		}

		// Prefer the side given by the first point's orientation, but reject lanes that contain another pad.
		Direction legacyOutside() {
			Direction preferred = switch (course.points().getFirst().orientation() & 3) {
				case 1 -> Direction.NORTH;
				case 2 -> Direction.EAST;
				case 3 -> Direction.SOUTH;
				default -> Direction.WEST;
			};
			BlockPos top = pads.getFirst();
			// Candidates are tried in the order preferred, clockwise, opposite, counter-clockwise.
			for (Direction direction : new Direction[] {
				preferred,
				preferred.getClockWise(),
				preferred.getOpposite(),
				preferred.getCounterClockWise()
			}) {
				// The lane is tested 3 blocks out from the first pad; a later pad within 2 blocks
				// of that cell horizontally, and between entry-2 and top+2 vertically, rejects the
				// direction.
				BlockPos back = top.relative(direction, 3);
				boolean clear = true;
				for (int i = 1; i < pads.size(); i++) {
					BlockPos other = pads.get(i);
					if (Math.abs(other.getX() - back.getX()) <= 2 &&
						Math.abs(other.getZ() - back.getZ()) <= 2 &&
						other.getY() >= entry.getY() - 2 &&
						other.getY() <= top.getY() + 2) {
						clear = false;
						break;
					}
				}
				if (clear) return direction;
			}
			// If all four sides are occupied, the preferred side is used anyway.
			return preferred;
		}
	}

	/**
	 * Any failure, including a parse error or a null array element rejected by List.of, is
	 * rethrown as IllegalStateException.
	 */
	private static List<Course> loadCourses() {
		try (InputStream stream = OsrsAgilityCourses.class.getResourceAsStream(
			"/data/anotherscape/osrs_map/agility_courses.json")) {
			if (stream == null) throw new IllegalStateException("Missing agility course catalog");
			return List.of(new Gson().fromJson(
				new InputStreamReader(stream, StandardCharsets.UTF_8), Course[].class));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read agility course catalog", e);
		}
	}

	/**
	 * Version 13 layout, built once for each map data object.
	 */
	static List<Route> routes(OsrsMapData data) {
		return ROUTES.computeIfAbsent(data, ignored -> createRoutes(data, 13));
	}

	static List<Route> legacyRoutes(OsrsMapData data) {
		return LEGACY_ROUTES.computeIfAbsent(data, ignored -> createRoutes(data, 9));
	}

	static List<Route> v12Routes(OsrsMapData data) {
		return V12_ROUTES.computeIfAbsent(data, ignored -> createRoutes(data, 12));
	}

	/**
	 * For versions below 13 the falador course is rebuilt with zero X and Z offsets and a fixed Y
	 * offset per point. The table is indexed by point position, so the catalog course must have no
	 * more than 14 points; every other course passes through unchanged.
	 */
	private static Course courseAtVersion(Course course, int version) {
		if (version < 13 && course.id().equals("falador")) {
			int[] heights = {9, 13, 12, 3, 3, 7, 4, 3, 15, 4, 10, 4, 10, 5};
			List<Point> points = new ArrayList<>();
			for (int i = 0; i < course.points().size(); i++) {
				Point p = course.points().get(i);
				points.add(new Point(
					p.x(), p.y(), p.plane(), p.objectId(), p.orientation(), p.label(),
					p.rope(), 0, 0, heights[i]
				));
			}
			return new Course(course.id(), course.name(), course.roof(),
				course.maxJumpHeight(), List.copyOf(points));
		}
		return course;
	}

	/**
	 * First pass: each pad sits at the centre of its map tile plus offsetX and offsetZ, one block
	 * above the surface of the point's plane. Entry uses the plane-0 surface under the first
	 * point, so it is the ground cell below a raised start.
	 */
	private static List<Route> createRoutes(OsrsMapData data, int version) {
		List<Route> result = new ArrayList<>();
		for (Course authored : COURSES) {
			Course course = courseAtVersion(authored, version);
			List<BlockPos> pads = new ArrayList<>();
			for (Point point : course.points()) {
				pads.add(new BlockPos(
					OsrsMapData.minecraftCenterX(point.x()) + point.offsetX(),
					data.surfaceY(point.plane(), point.x(), point.y()) + 1,
					OsrsMapData.minecraftCenterZ(point.y()) + point.offsetZ()));
			}
			Point start = course.points().getFirst();
			BlockPos entry = new BlockPos(
				pads.getFirst().getX(),
				data.surfaceY(0, start.x(), start.y()) + 1,
				pads.getFirst().getZ());
			// A roof course starting at ground level gets its first pad lifted to the first raised pad.
			if (course.roof() && start.plane() == 0) {
				// Example: with entry y=65 and later pads at y 66 and 80, the first pad more than
				// 2 above entry is 80, so pad 0 moves to y=80. With no raised pad it goes to 73,
				// and it is never placed higher than entry+48.
				int top = pads.stream()
					.skip(1)
					.filter(p -> p.getY() > entry.getY() + 2)
					.mapToInt(Vec3i::getY)
					.findFirst()
					.orElse(entry.getY() + 8);
				pads.set(0, new BlockPos(entry.getX(), Math.min(entry.getY() + 48, top), entry.getZ()));
			}
			// Applied after the roof lift, so offsetY adds to the lifted height; with version 9
			// pads stay one above the surface.
			if (version >= 10) {
				for (int i = 0; i < pads.size(); i++) {
					pads.set(i, pads.get(i).above(course.points().get(i).offsetY()));
				}
			}
			// A climb-less route is built first only because AgilityEntrance.find takes a Route;
			// its last argument is true only for falador at version 13 or higher.
			Route route = new Route(course, List.copyOf(pads), entry, List.of(), null);
			result.add(new Route(
				course,
				route.pads(),
				entry,
				List.of(),
				AgilityEntrance.find(data, route, version >= 13 && course.id().equals("falador"))));
		}
		// Second pass, which needs every route's pads: an arrival equals its pad unless the
		// crossing from the previous point is TELEPORT, in which case approach picks a separated
		// cell. floorMod makes the last point the predecessor of point 0, so each course is
		// treated as a loop.
		List<Route> completed = new ArrayList<>();
		for (Route route : result) {
			List<BlockPos> arrivals = new ArrayList<>();
			for (int i = 0; i < route.pads().size(); i++) {
				int previous = Math.floorMod(i - 1, route.pads().size());
				// Uses originalCrossing, the geometry rule alone, without the jump-velocity check
				// that crossing layers on top.
				arrivals.add(originalCrossing(route, previous) == AgilityTraversalRules.Crossing.TELEPORT
					? approach(route, i, result)
					: route.pads().get(i));
			}
			completed.add(new Route(route.course(), route.pads(), route.entry(),
				List.copyOf(arrivals), route.climb()));
		}
		return List.copyOf(completed);
	}

	/**
	 * Delegates entirely to OsrsAgilityTeleports.
	 */
	static boolean build(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
		return OsrsAgilityTeleports.build(chunk, chunkPos);
	}

	static boolean removeGeneratedCourses(ChunkAccess chunk, ChunkPos owner, OsrsMapData data) {
		// The non-short-circuit | runs all three removals even after one has changed something.
		boolean changed = removeLegacyRopes(chunk, owner, data) |
			removeLegacyLadders(chunk, owner, data) |
			removeFaladorAnnexCheckpoint(chunk, owner);
		// Sweeps the version 9, 12 and 13 layouts in turn; removeLegacyBlock only clears blocks of
		// the expected type, so cells that a layout never built are left alone.
		for (List<Route> generation : List.of(legacyRoutes(data), v12Routes(data), routes(data))) {
			for (Route route : generation) {
				if (!route.touches(owner)) continue;
				changed |= removeCourseGeometry(chunk, owner, route);
				// Non-roof climbs get a collision-block landing at their bottom, which
				// removeCourseGeometry does not look for, so it is cleared here.
				if (!route.course().roof() && route.climb() != null) {
					for (int dx = -1; dx <= 1; dx++) {
						for (int dz = -1; dz <= 1; dz++) {
							changed |= removeLegacyBlock(chunk, owner,
								route.climb().bottom().offset(dx, 0, dz),
								ModBlocks.OSRS_MAP_COLLISION.get());
						}
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Returns whether any block in the chunk changed.
	 */
	static boolean buildRoutes(ChunkAccess chunk, ChunkPos chunkPos, List<Route> routes) {
		boolean changed = false;
		// Ropes and approach walkways first; pads and climbs are laid over them afterwards.
		for (Route route : routes) {
			if (!route.touches(chunkPos)) continue;
			for (int i = 0; i < route.pads().size(); i++) {
				BlockPos from = route.pads().get(i);
				BlockPos to = route.pads().get((i + 1) % route.pads().size());
				// Ropes are skipped where RooftopSections claims the segment.
				if (crossing(route, i) == AgilityTraversalRules.Crossing.ROPE &&
					RooftopSections.section(route, i) == null) {
					changed |= rope(chunk, chunkPos, from, to);
				}
				BlockPos arrival = route.arrivals().get(i);
				int previous = Math.floorMod(i - 1, route.pads().size());
				// Walkways are drawn only into points whose arrival differs from the pad and whose
				// incoming segment is not a rooftop section: planks with 3 blocks of headroom,
				// diagonal corners opened, and a light-blue landing at the arrival.
				if (!arrival.equals(from) && RooftopSections.section(route, previous) == null) {
					for (BlockPos pos : path(arrival, from)) {
						changed |= set(chunk, chunkPos, pos, Blocks.OAK_PLANKS.defaultBlockState());
						for (int h = 1; h <= 3; h++) {
							changed |= clear(chunk, chunkPos, pos.above(h));
						}
					}
					changed |= clearDiagonalPassage(chunk, chunkPos, path(arrival, from));
					changed |= landing(chunk, chunkPos, arrival, Blocks.LIGHT_BLUE_TERRACOTTA.defaultBlockState());
				}
			}
		}
		// set lets later writes replace planks and rope, so the pads drawn here win wherever they
		// overlap the first pass.
		for (Route route : routes) {
			if (!route.touches(chunkPos)) continue;
			for (BlockPos pad : route.pads()) {
				changed |= landing(chunk, chunkPos, pad);
			}
			BlockPos top = route.pads().getFirst();
			if (route.climb() != null) {
				// A roof climb is marked only by a gold block at its bottom; the rest of this loop
				// body is skipped.
				if (route.course().roof()) {
					changed |= landing(chunk, chunkPos, route.climb().bottom(), Blocks.GOLD_BLOCK.defaultBlockState());
					continue;
				}
				BlockPos shaft = route.climb().top();
				BlockState support = ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState();
				// For a non-roof climb the bottom landing is made entirely of collision blocks,
				// both centre and edge.
				changed |= landing(chunk, chunkPos, route.climb().bottom(), support, support);
				// Collision-block walkway from the shaft to the first pad, leaving out both end
				// cells.
				for (BlockPos step : path(shaft, top)) {
					if (step.equals(shaft) || step.equals(top)) continue;
					changed |= set(chunk, chunkPos, step, support);
					for (int h = 1; h <= 3; h++) {
						changed |= clear(chunk, chunkPos, step.above(h));
					}
				}
				// Column of traversal blocks in the shaft from one above the climb bottom to two
				// above the first pad, followed by one cleared cell above the shaft top.
				for (int y = route.climb().bottom().getY() + 1; y <= top.getY() + 2; y++) {
					BlockPos rung = new BlockPos(shaft.getX(), y, shaft.getZ());
					changed |= set(chunk, chunkPos, rung, ModBlocks.OSRS_MAP_TRAVERSAL.get().defaultBlockState());
				}
				changed |= clear(chunk, chunkPos, shaft.above(3));
			}
		}
		return changed;
	}

	private static boolean landing(ChunkAccess chunk, ChunkPos owner, BlockPos pad) {
		return landing(chunk, owner, pad, Blocks.LIME_TERRACOTTA.defaultBlockState());
	}

	/**
	 * Lime-terracotta centre with plank edges is the default pad look.
	 */
	private static boolean landing(ChunkAccess chunk, ChunkPos owner, BlockPos pad, BlockState center) {
		return landing(chunk, owner, pad, center, Blocks.OAK_PLANKS.defaultBlockState());
	}

	/**
	 * Lays a 3x3 floor at the pad's Y, using center for the middle cell and edge for the other
	 * eight, and clears 3 blocks above each cell.
	 */
	private static boolean landing(
		ChunkAccess chunk,
		ChunkPos owner,
		BlockPos pad,
		BlockState center,
		BlockState edge
	) {
		boolean changed = false;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				BlockPos floor = pad.offset(dx, 0, dz);
				changed |= set(chunk, owner, floor, dx == 0 && dz == 0 ? center : edge);
				for (int h = 1; h <= 3; h++) {
					changed |= clear(chunk, owner, floor.above(h));
				}
			}
		}
		return changed;
	}

	/**
	 * Steps along the longer horizontal axis, rounding the other coordinate, and takes Y from
	 * ropeHeight. For example, (0,0) to (3,1) gives length 3 and the cells (0,0), (1,0), (2,1),
	 * (3,1), because round(2/3)=1. Equal X and Z return the start alone.
	 */
	static List<BlockPos> path(BlockPos from, BlockPos to) {
		int length = Math.max(Math.abs(to.getX() - from.getX()), Math.abs(to.getZ() - from.getZ()));
		List<BlockPos> path = new ArrayList<>();
		if (length == 0) return List.of(from);
		for (int i = 0; i <= length; i++) {
			path.add(new BlockPos(
				from.getX() + (int) Math.round((double) (to.getX() - from.getX()) * i / length),
				AgilityTraversalRules.ropeHeight(from.getY(), to.getY(), i, length),
				from.getZ() + (int) Math.round((double) (to.getZ() - from.getZ()) * i / length)));
		}
		return List.copyOf(path);
	}

	/**
	 * Only interior cells become rope, since both ends are pads.
	 */
	private static boolean rope(ChunkAccess chunk, ChunkPos owner, BlockPos from, BlockPos to) {
		boolean changed = false;
		List<BlockPos> path = path(from, to);
		for (int i = 1; i < path.size() - 1; i++) {
			BlockPos pos = path.get(i);
			BlockPos before = path.get(i - 1);
			BlockPos after = path.get(i + 1);
			// Each rope cell records links towards its two path neighbours.
			int links = AgilityRopeBlock.link(
				before.getX() - pos.getX(), before.getZ() - pos.getZ()) |
				AgilityRopeBlock.link(after.getX() - pos.getX(), after.getZ() - pos.getZ());
			// An existing rope in the owner chunk keeps its links, so two ropes crossing one cell
			// stay connected both ways.
			if (new ChunkPos(pos).equals(owner) &&
				chunk.getBlockState(pos).is(ModBlocks.AGILITY_ROPE.get())) {
				links |= chunk.getBlockState(pos).getValue(AgilityRopeBlock.LINKS);
			}
			changed |= set(chunk, owner, pos, ModBlocks.AGILITY_ROPE.get().defaultBlockState()
				.setValue(AgilityRopeBlock.LINKS, links));
			for (int h = 1; h <= 3; h++) {
				changed |= clear(chunk, owner, pos.above(h));
			}
		}
		changed |= clearDiagonalPassage(chunk, owner, path);
		return changed;
	}

	// A diagonal step needs headroom in both corner cells it cuts past.
	private static boolean clearDiagonalPassage(ChunkAccess chunk, ChunkPos owner, List<BlockPos> path) {
		boolean changed = false;
		for (int i = 1; i < path.size(); i++) {
			BlockPos a = path.get(i - 1);
			BlockPos b = path.get(i);
			if (a.getX() == b.getX() || a.getZ() == b.getZ()) continue;
			int floor = Math.max(a.getY(), b.getY());
			for (int h = 1; h <= 3; h++) {
				changed |= clear(chunk, owner, new BlockPos(a.getX(), floor + h, b.getZ()));
				changed |= clear(chunk, owner, new BlockPos(b.getX(), floor + h, a.getZ()));
			}
		}
		return changed;
	}

	/**
	 * Searches for an arrival cell 5 to 12 blocks from the target pad in the eight compass and
	 * diagonal directions. The directions are sorted so the side facing the previous pad is tried
	 * first, and the nearest passing candidate wins. If none passes, the exception escapes to
	 * createRoutes and the cache lookup that asked for the routes.
	 */
	private static BlockPos approach(Route route, int index, List<Route> all) {
		BlockPos target = route.pads().get(index);
		BlockPos from = route.pads().get(Math.floorMod(index - 1, route.pads().size()));
		List<BlockPos> directions = new ArrayList<>(List.of(
			new BlockPos(0, 0, -1), new BlockPos(1, 0, 0),
			new BlockPos(0, 0, 1), new BlockPos(-1, 0, 0),
			new BlockPos(1, 0, -1), new BlockPos(1, 0, 1),
			new BlockPos(-1, 0, 1), new BlockPos(-1, 0, -1)));
		directions.sort(Comparator.comparingDouble(d -> target.offset(d.multiply(5)).distSqr(from)));
		for (int distance = 5; distance <= 12; distance++) {
			for (BlockPos direction : directions) {
				BlockPos arrival = target.offset(direction.multiply(distance));
				boolean clear = true;
				for (Route other : all) {
					for (BlockPos pad : other.pads()) {
						// Only pads of any route within 3 blocks vertically of the target take
						// part in the spacing checks.
						if (Math.abs(pad.getY() - target.getY()) > 3) continue;
						// A candidate closer than 5 blocks on both axes to such a pad is rejected;
						// the target itself never fails this, since every candidate is at least 5
						// away on one axis.
						if (Math.abs(pad.getX() - arrival.getX()) < 5 &&
							Math.abs(pad.getZ() - arrival.getZ()) < 5) {
							clear = false;
							break;
						}
						if (pad.equals(target)) continue;
						for (BlockPos step : path(arrival, target)) {
							// The walkway must also keep more than 1 block from other pads, or
							// more than 2 from pads above the target.
							int clearance = pad.getY() > target.getY() ? 2 : 1;
							if (Math.abs(step.getX() - pad.getX()) <= clearance &&
								Math.abs(step.getZ() - pad.getZ()) <= clearance) {
								clear = false;
								break;
							}
						}
					}
					BlockPos top = other.pads().getFirst();
					BlockPos shaft = other.climb() == null ? top : other.climb().top();
					// Keep the approach walkway clear of another route's climb shaft at overlapping heights.
					if (other.climb() != null &&
						target.getY() >= other.climb().bottom().getY() - 3 &&
						target.getY() <= top.getY() + 3) {
						for (BlockPos step : path(arrival, target)) {
							if (Math.abs(step.getX() - shaft.getX()) <= 1 &&
								Math.abs(step.getZ() - shaft.getZ()) <= 1) {
								clear = false;
							}
						}
					}
					if (!clear) break;
				}
				if (clear) return arrival;
			}
		}
		throw new IllegalStateException("No separated arrival for "
			+ route.course().id() + " checkpoint " + index);
	}

	/**
	 * Walks the X-then-Z rope cells of each version-9 rope crossing, excluding both ends, and
	 * collects rope blocks whose LINKS value is 0. Positions are collected first and removed
	 * afterwards, so the corner check below still sees neighbouring ropes.
	 */
	static boolean removeLegacyRopes(ChunkAccess chunk, ChunkPos owner, OsrsMapData data) {
		HashSet<BlockPos> remove = new HashSet<>();
		for (Route route : legacyRoutes(data)) {
			if (!route.touches(owner)) continue;
			for (int i = 0; i < route.pads().size(); i++) {
				if (crossing(route, i) != AgilityTraversalRules.Crossing.ROPE) continue;
				BlockPos from = route.pads().get(i);
				BlockPos to = route.pads().get((i + 1) % route.pads().size());
				int acrossX = Math.abs(to.getX() - from.getX());
				int acrossZ = Math.abs(to.getZ() - from.getZ());
				int length = acrossX + acrossZ;
				for (int step = 1; step < length; step++) {
					BlockPos pos = legacyRopeCell(from, to, step);
					if (!new ChunkPos(pos).equals(owner)) continue;
					BlockState current = chunk.getBlockState(pos);
					boolean legacy = current.is(ModBlocks.AGILITY_ROPE.get()) &&
						current.getValue(AgilityRopeBlock.LINKS) == 0;
					// At the turning cell (step equal to acrossX, with movement on both axes) a
					// plank block is also removed when a neighbouring cell holds such a rope.
					if (step == acrossX && acrossX > 0 && acrossZ > 0 &&
						current.is(Blocks.OAK_PLANKS)) {
						for (int neighbor : new int[] {step - 1, step + 1}) {
							BlockPos side = legacyRopeCell(from, to, neighbor);
							if (!new ChunkPos(side).equals(owner)) continue;
							BlockState state = chunk.getBlockState(side);
							legacy |= state.is(ModBlocks.AGILITY_ROPE.get()) &&
								state.getValue(AgilityRopeBlock.LINKS) == 0;
						}
					}
					if (legacy) remove.add(pos);
				}
			}
		}
		for (BlockPos pos : remove) {
			chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
		}
		return !remove.isEmpty();
	}

	/**
	 * Only routes whose first pad is more than one block above the entry had a ladder: rungs 2
	 * blocks out on the legacyOutside side, planks one block further out, and a lime and plank
	 * landing at entry height around the shaft base.
	 */
	static boolean removeLegacyLadders(ChunkAccess chunk, ChunkPos owner, OsrsMapData data) {
		boolean changed = false;
		for (Route route : legacyRoutes(data)) {
			BlockPos top = route.pads().getFirst();
			if (!route.touches(owner) || top.getY() <= route.entry().getY() + 1) continue;
			Direction outside = route.legacyOutside();
			BlockPos shaft = top.relative(outside, 2);
			for (int y = route.entry().getY() + 1; y <= top.getY() + 1; y++) {
				BlockPos rung = new BlockPos(shaft.getX(), y, shaft.getZ());
				changed |= removeLegacyBlock(chunk, owner, rung, Blocks.LADDER);
				changed |= removeLegacyBlock(chunk, owner, rung.relative(outside), Blocks.OAK_PLANKS);
			}
			BlockPos base = new BlockPos(shaft.getX(), route.entry().getY(), shaft.getZ());
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					changed |= removeLegacyBlock(chunk, owner, base.offset(dx, 0, dz),
						dx == 0 && dz == 0 ? Blocks.LIME_TERRACOTTA : Blocks.OAK_PLANKS);
				}
			}
		}
		return changed;
	}

	/**
	 * Selects version-9 routes in which some point has a non-zero offsetY; version 9 ignores
	 * offsetY, so these are the courses whose pads differ from the version-13 layout.
	 */
	static boolean removeBuriedRoofCourse(ChunkAccess chunk, ChunkPos owner, OsrsMapData data) {
		boolean changed = false;
		for (Route route : legacyRoutes(data)) {
			if (route.touches(owner) && !route.course().points().stream()
				.noneMatch(p -> p.offsetY() != 0)) {
				changed |= removeCourseGeometry(chunk, owner, route);
			}
		}
		return changed;
	}

	/**
	 * Clears the version-12 falador geometry only.
	 */
	static boolean removeFloatingFaladorCourse(ChunkAccess chunk, ChunkPos owner, OsrsMapData data) {
		boolean changed = false;
		for (Route route : v12Routes(data)) {
			if (route.course().id().equals("falador") && route.touches(owner)) {
				changed |= removeCourseGeometry(chunk, owner, route);
			}
		}
		return changed;
	}

	/**
	 * Clears a 3x3 lime and plank landing centred on one fixed position; as everywhere, only
	 * matching blocks inside the owner chunk change.
	 */
	static boolean removeFaladorAnnexCheckpoint(ChunkAccess chunk, ChunkPos owner) {
		BlockPos old = new BlockPos(-521, 81, -420);
		boolean changed = false;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				changed |= removeLegacyBlock(chunk, owner, old.offset(dx, 0, dz),
					dx == 0 && dz == 0 ? Blocks.LIME_TERRACOTTA : Blocks.OAK_PLANKS);
			}
		}
		return changed;
	}

	/**
	 * Removes what buildRoutes draws for a route: pad and arrival landings, walkways, ropes along
	 * path, the gold and plank climb landing, the collision walkway and the traversal column. Each
	 * cell is cleared only when it holds the expected block.
	 */
	private static boolean removeCourseGeometry(ChunkAccess chunk, ChunkPos owner, Route route) {
		boolean changed = false;
		for (int i = 0; i < route.pads().size(); i++) {
			BlockPos pad = route.pads().get(i);
			BlockPos arrival = route.arrivals().get(i);
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					changed |= removeLegacyBlock(chunk, owner, pad.offset(dx, 0, dz),
						dx == 0 && dz == 0 ? Blocks.LIME_TERRACOTTA : Blocks.OAK_PLANKS);
					if (!arrival.equals(pad)) {
						changed |= removeLegacyBlock(chunk, owner, arrival.offset(dx, 0, dz),
							dx == 0 && dz == 0 ? Blocks.LIGHT_BLUE_TERRACOTTA : Blocks.OAK_PLANKS);
					}
				}
			}
			if (!arrival.equals(pad)) {
				for (BlockPos step : path(arrival, pad)) {
					changed |= removeLegacyBlock(chunk, owner, step, Blocks.OAK_PLANKS);
				}
			}
			if (crossing(route, i) == AgilityTraversalRules.Crossing.ROPE) {
				for (BlockPos step : path(pad, route.pads().get((i + 1) % route.pads().size()))) {
					changed |= removeLegacyBlock(chunk, owner, step, ModBlocks.AGILITY_ROPE.get());
				}
			}
		}
		if (route.climb() != null) {
			BlockPos bottom = route.climb().bottom();
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					changed |= removeLegacyBlock(chunk, owner, bottom.offset(dx, 0, dz),
						dx == 0 && dz == 0 ? Blocks.GOLD_BLOCK : Blocks.OAK_PLANKS);
				}
			}
			BlockPos shaft = route.climb().top();
			for (BlockPos step : path(shaft, route.pads().getFirst())) {
				if (step.equals(shaft) || step.equals(route.pads().getFirst())) continue;
				changed |= removeLegacyBlock(chunk, owner, step,
					ModBlocks.OSRS_MAP_COLLISION.get());
			}
			for (int y = route.climb().bottom().getY() + 1; y <= shaft.getY() + 2; y++) {
				changed |= removeLegacyBlock(chunk, owner,
					new BlockPos(shaft.getX(), y, shaft.getZ()),
					ModBlocks.OSRS_MAP_TRAVERSAL.get());
			}
		}
		return changed;
	}

	/**
	 * Returns true only when a matching block inside the owner chunk was replaced with air.
	 */
	private static boolean removeLegacyBlock(ChunkAccess chunk, ChunkPos owner, BlockPos pos, Block expected) {
		if (!new ChunkPos(pos).equals(owner) || !chunk.getBlockState(pos).is(expected)) return false;
		chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
		return true;
	}

	/**
	 * At version 13, for every course except falador, removes arrival landings and walkways that
	 * lead into points whose incoming segment is a rooftop section, the same cases buildRoutes
	 * skips.
	 */
	static boolean removeRooftopApproaches(ChunkAccess chunk, ChunkPos owner, OsrsMapData data) {
		boolean changed = false;
		for (Route route : routes(data)) {
			if (route.course().id().equals("falador") || !route.touches(owner)) continue;
			for (int i = 0; i < route.pads().size(); i++) {
				int previous = Math.floorMod(i - 1, route.pads().size());
				if (RooftopSections.section(route, previous) == null) continue;
				BlockPos pad = route.pads().get(i);
				BlockPos arrival = route.arrivals().get(i);
				if (pad.equals(arrival)) continue;
				for (int dx = -1; dx <= 1; dx++) {
					for (int dz = -1; dz <= 1; dz++) {
						changed |= removeLegacyBlock(chunk, owner, arrival.offset(dx, 0, dz),
							dx == 0 && dz == 0 ? Blocks.LIGHT_BLUE_TERRACOTTA : Blocks.OAK_PLANKS);
					}
				}
				for (BlockPos step : path(arrival, pad)) {
					changed |= removeLegacyBlock(chunk, owner, step, Blocks.OAK_PLANKS);
				}
			}
		}
		return changed;
	}

	/**
	 * Clears traversal blocks from the shafts of roof climbs in the version 9 and 13 layouts;
	 * buildRoutes gives roof climbs only a gold marker.
	 */
	static boolean removeRoofClimbs(ChunkAccess chunk, ChunkPos owner, OsrsMapData data) {
		boolean changed = false;
		for (List<Route> generation : List.of(legacyRoutes(data), routes(data))) {
			for (Route route : generation) {
				if (!route.course().roof() || route.climb() == null || !route.touches(owner)) continue;
				BlockPos bottom = route.climb().bottom();
				BlockPos top = route.climb().top();
				for (int y = bottom.getY() + 1; y <= top.getY() + 2; y++) {
					changed |= removeLegacyBlock(chunk, owner, new BlockPos(top.getX(), y, top.getZ()),
						ModBlocks.OSRS_MAP_TRAVERSAL.get());
				}
			}
		}
		return changed;
	}

	// Cell of a rope laid along X first and then along Z, used to find legacy ropes.
	private static BlockPos legacyRopeCell(BlockPos from, BlockPos to, int step) {
		int acrossX = Math.abs(to.getX() - from.getX());
		int acrossZ = Math.abs(to.getZ() - from.getZ());
		return new BlockPos(
			from.getX() + Integer.signum(to.getX() - from.getX()) * Math.min(step, acrossX),
			AgilityTraversalRules.ropeHeight(from.getY(), to.getY(), step, acrossX + acrossZ),
			from.getZ() + Integer.signum(to.getZ() - from.getZ()) * Math.max(0, step - acrossX));
	}

	private static boolean clear(ChunkAccess chunk, ChunkPos owner, BlockPos pos) {
		return set(chunk, owner, pos, Blocks.AIR.defaultBlockState());
	}

	/**
	 * Writes only inside the owner chunk's columns and the build-height range, and reports whether
	 * a change happened. Block states are shared instances, so == detects an identical state.
	 */
	private static boolean set(ChunkAccess chunk, ChunkPos owner, BlockPos pos, BlockState replacement) {
		if (pos.getX() < owner.getMinBlockX() || pos.getX() > owner.getMaxBlockX() ||
			pos.getZ() < owner.getMinBlockZ() || pos.getZ() > owner.getMaxBlockZ() ||
			pos.getY() < chunk.getMinBuildHeight() || pos.getY() >= chunk.getMaxBuildHeight()) return false;
		BlockState current = chunk.getBlockState(pos);
		if (current == replacement) return false;
		// Ropes never overwrite a pad center, and walkways or ropes never overwrite an arrival center.
		if (replacement.is(ModBlocks.AGILITY_ROPE.get()) &&
			current.is(Blocks.LIME_TERRACOTTA)) return false;
		if (current.is(Blocks.LIGHT_BLUE_TERRACOTTA) &&
			(replacement.is(Blocks.OAK_PLANKS) || replacement.is(ModBlocks.AGILITY_ROPE.get()))) {
			return false;
		}
		// Only air, light, non-door collision blocks, traversal blocks, resource trunks, rope,
		// ladders, planks and the two terracotta markers may be replaced; any other block is left
		// in place.
		if (!current.isAir() && !current.is(Blocks.LIGHT) &&
			(!current.is(ModBlocks.OSRS_MAP_COLLISION.get()) ||
				current.getValue(OsrsMapCollisionBlock.DOOR)) &&
			!current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get()) &&
			(!current.is(ModBlocks.OSRS_RESOURCE.get()) ||
				!OsrsResourceBlock.isTrunk(current)) &&
			!current.is(ModBlocks.AGILITY_ROPE.get()) && !current.is(Blocks.LADDER) &&
			!current.is(Blocks.OAK_PLANKS) && !current.is(Blocks.LIME_TERRACOTTA) &&
			!current.is(Blocks.LIGHT_BLUE_TERRACOTTA)) return false;
		chunk.setBlockState(pos, replacement, false);
		return true;
	}

	/**
	 * ROPE comes from geometry; other segments are JUMP when a positive jump velocity exists and
	 * TELEPORT otherwise.
	 */
	static AgilityTraversalRules.Crossing crossing(Route route, int index) {
		if (originalCrossing(route, index) == AgilityTraversalRules.Crossing.ROPE) {
			return AgilityTraversalRules.Crossing.ROPE;
		}
		return jumpVelocity(route, index) > 0
			? AgilityTraversalRules.Crossing.JUMP
			: AgilityTraversalRules.Crossing.TELEPORT;
	}

	/**
	 * Measures the segment from point index to the next point, wrapping to point 0 after the last.
	 */
	private static AgilityTraversalRules.Crossing originalCrossing(Route route, int index) {
		BlockPos from = route.pads().get(index);
		BlockPos to = route.pads().get((index + 1) % route.pads().size());
		return AgilityTraversalRules.crossing(
			to.getX() - from.getX(),
			to.getY() - from.getY(),
			to.getZ() - from.getZ(),
			route.course().points().get(index).rope());
	}

	// Jump velocities are computed once per route and cached.
	static double jumpVelocity(Route route, int index) {
		// The first call computes every segment of the route at once; index must be below the pad
		// count.
		return JUMP_VELOCITIES.computeIfAbsent(route, key -> {
			double[] velocities = new double[key.pads().size()];
			for (int i = 0; i < velocities.length; i++) {
				velocities[i] = computeJumpVelocity(key, i);
			}
			return velocities;
		})[index];
	}

	private static double computeJumpVelocity(Route route, int index) {
		// A rope-flagged point gets 0, so if the geometry rule does not return ROPE it becomes a
		// TELEPORT.
		if (route.course().points().get(index).rope()) return 0;
		BlockPos from = route.pads().get(index);
		BlockPos to = route.pads().get((index + 1) % route.pads().size());
		return AgilityTraversalRules.jumpVelocity(
			to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ(),
			route.course().maxJumpHeight());
	}

	/**
	 * Rooftop sections and ropes have no recovery cell; otherwise the arrival cell of the
	 * following point is returned, wrapping after the last.
	 */
	static BlockPos recoveryLanding(Route route, int index) {
		if (RooftopSections.section(route, index) != null ||
			crossing(route, index) == AgilityTraversalRules.Crossing.ROPE) {
			return null;
		}
		return route.arrivals().get((index + 1) % route.pads().size());
	}

	static boolean canTraverse(ServerPlayer player) {
		return player.isAlive() && player.onGround() && !player.isSpectator() &&
			!player.getAbilities().flying && !player.isFallFlying() && !player.isPassenger();
	}

	/**
	 * Matches the gold marker that buildRoutes places at the bottom of a roof climb.
	 */
	static List<Route> rooftopEntrances(List<Route> routes, BlockPos marker) {
		return routes.stream()
			.filter(route -> route.course().roof() && route.climb() != null &&
				route.climb().bottom().equals(marker))
			.toList();
	}

	static boolean teleportToLanding(ServerPlayer player, Vec3 feet, Vec3 facing) {
		return tryTravel(player.getPersistentData(), player.level().getGameTime(),
			() -> teleportToPreparedLanding(player, feet, facing));
	}

	/**
	 * Example: at now=100 with no stored tick (read as 0), the cooldown is set to 120; success
	 * lowers it to 104, while a failure leaves 120, so retries are refused for 20 ticks.
	 */
	static boolean tryTravel(CompoundTag data, long now, BooleanSupplier travel) {
		if (now < data.getLong(COOLDOWN)) return false;
		// A blocked checkpoint otherwise replays the failure and sound on the next tick.
		data.putLong(COOLDOWN, now + 20);
		if (!travel.getAsBoolean()) return false;
		// After a successful travel only a short cooldown remains; failed attempts keep the longer one.
		data.putLong(COOLDOWN, now + 4);
		return true;
	}

	/**
	 * Prepares the chunks under the 3x3 block area around the destination, deduplicated in the
	 * set, so the landing is generated before it is tested. The move is refused when the body box
	 * would collide, when fluid fills the feet or head cell, or when no collision box below
	 * touches the thin slab just under the feet.
	 */
	private static boolean teleportToPreparedLanding(ServerPlayer player, Vec3 feet, Vec3 facing) {
		BlockPos destination = BlockPos.containing(feet);
		ServerLevel level = player.serverLevel();
		HashSet<ChunkPos> owners = new HashSet<>();
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				owners.add(new ChunkPos(destination.offset(dx, 0, dz)));
			}
		}
		for (ChunkPos owner : owners) {
			OsrsMapChunkMaterializer.ensureTraversalChunk(level, owner);
		}
		AABB body = player.getBoundingBox().move(feet.subtract(player.position()));
		BlockPos support = BlockPos.containing(feet.x, feet.y - 0.05, feet.z);
		// The feet must rest on a collision shape directly below them.
		VoxelShape supportShape = level.getBlockState(support).getCollisionShape(level, support);
		if (!level.noCollision(player, body) ||
			!level.getFluidState(destination).isEmpty() ||
			!level.getFluidState(destination.above()).isEmpty() ||
			supportShape.isEmpty() ||
			supportShape.toAabbs().stream().noneMatch(box -> box.move(support).intersects(
				new AABB(feet.x - 0.1, feet.y - 0.06, feet.z - 0.1,
					feet.x + 0.1, feet.y + 0.01, feet.z + 0.1)))) {
			player.displayClientMessage(Component.literal("The agility landing is blocked.")
				.withStyle(ChatFormatting.RED), true);
			return false;
		}
		player.stopRiding();
		player.teleportTo(level,
			feet.x, feet.y, feet.z,
			(float) Math.toDegrees(Math.atan2(-(facing.x - feet.x), facing.z - feet.z)), 0);
		// Clearing motion and fall distance means the landing deals no fall damage.
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0;
		player.playNotifySound(SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.6F, 1.2F);
		return true;
	}

	/**
	 * Copies course progress and the active course to the new player entity; the travel cooldown
	 * is not copied, so it starts again from 0.
	 */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		CompoundTag original = event.getOriginal().getPersistentData();
		event.getEntity().getPersistentData().put(PROGRESS,
			original.getCompound(PROGRESS).copy());
		event.getEntity().getPersistentData().putString(ACTIVE,
			original.getString(ACTIVE));
	}

	/**
	 * Runs for every server player after each tick and removes the course jump modifier.
	 */
	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			updateJumpStrength(player.getAttribute(Attributes.JUMP_STRENGTH), 0);
		}
	}

	/**
	 * The bonus is the part of velocity above the base jump strength: base 0.42 and velocity 0.6
	 * add 0.18, while a velocity at or below base removes the modifier. The modifier is re-added
	 * only when its amount differs by more than 1e-8.
	 */
	static void updateJumpStrength(AttributeInstance attribute, double velocity) {
		if (attribute == null) return;
		double bonus = velocity > 0
			? Math.max(0, velocity - attribute.getBaseValue())
			: 0;
		if (bonus == 0) {
			attribute.removeModifier(COURSE_JUMP);
		} else {
			AttributeModifier current = attribute.getModifier(COURSE_JUMP);
			if (current == null || Math.abs(current.amount() - bonus) > 1.0E-8) {
				attribute.addOrUpdateTransientModifier(new AttributeModifier(
					COURSE_JUMP, bonus, AttributeModifier.Operation.ADD_VALUE));
			}
		}
	}
}
