/*
 * Loads tab-separated transport tables from classpath resources once, during class initialization,
 * and answers route lookups by tile. Each catalog file is read line by line. Rows with both a
 * source and a destination become direct routes. Rows with only one of the two are paired within
 * the same file into a network from each such source to each such destination. loadRoutes labels
 * the routes and drops repeated source/destination pairs, and that list feeds a per-source-tile
 * index and a one-route-per-source list. routesNear scans the square around a tile and keeps
 * routes only from the nearest sources that have any.
 */
package com.alsavia.anotherscape.world.osrs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OsrsQuickTravelCatalog {
	/** Chebyshev radius searched around a tile for catalogued route sources. */
	public static final int SOURCE_SEARCH_RADIUS_TILES = 3;

	/**
	 * Matches a word-bounded token such as COINS=150 anywhere in a column; fareGp takes the first
	 * match it finds across a row's columns.
	 */
	private static final Pattern COIN_REQUIREMENT = Pattern.compile("\\bCOINS=(\\d+)\\b");

	// Coordinates of the player-owned house interior and its Spirit Tree.
	private static final int PLAYER_OWNED_HOUSE_INTERIOR_X = 1923;
	private static final int PLAYER_OWNED_HOUSE_INTERIOR_Y = 5709;
	private static final int PLAYER_OWNED_HOUSE_INTERIOR_PLANE = 0;
	private static final int PLAYER_OWNED_HOUSE_SPIRIT_TREE_X = 2007;
	private static final int PLAYER_OWNED_HOUSE_SPIRIT_TREE_Y = 5700;
	private static final int PLAYER_OWNED_HOUSE_SPIRIT_TREE_PLANE = 0;

	/**
	 * The leading slash makes Class.getResourceAsStream resolve this path from the classpath root
	 * rather than relative to this package.
	 */
	private static final String RESOURCE_ROOT = "/data/anotherscape/osrs_map/transports/";
	/**
	 * Files are read in this order, and loadRoutes keeps the first route for each
	 * source/destination pair, so an earlier file wins a duplicate. The mode strings are also
	 * compared literally by isMaritimeMode and the Spirit Tree checks in Route.
	 */
	private static final List<Catalog> CATALOGS = List.of(
			catalog("boats.tsv", "Boat travel"),
			catalog("ships.tsv", "Ship travel"),
			catalog("charter_ships.tsv", "Charter ship"),
			catalog("canoes.tsv", "Canoe travel"),
			catalog("dungeon_passages.tsv", "Dungeon passage"),
			catalog("gnome_gliders.tsv", "Gnome glider"),
			catalog("hot_air_balloons.tsv", "Hot-air balloon"),
			catalog("magic_carpets.tsv", "Magic carpet"),
			catalog("magic_mushtrees.tsv", "Magic Mushtree"),
			catalog("minecarts.tsv", "Minecart travel"),
			catalog("spirit_trees.tsv", "Spirit Tree"),
			catalog("teleportation_boxes.tsv", "Teleportation furniture"),
			catalog("teleportation_levers.tsv", "Teleport lever"),
			catalog("teleportation_portals.tsv", "Portal travel"),
			catalog("wilderness_obelisks.tsv", "Wilderness obelisk"));

	/**
	 * Static fields initialize in text order, so CATALOGS and COIN_REQUIREMENT must stay above
	 * this line, and the two derived fields below must stay after it.
	 */
	private static final List<Route> ROUTES = loadRoutes();
	private static final List<Route> TRIGGER_ROUTES = distinctSources(ROUTES);
	private static final Map<Long, List<Route>> ROUTES_BY_SOURCE = indexBySource(ROUTES);

	/**
	 * Words here must appear as whole words (see containsWord), while the phrases below only need
	 * to appear as substrings.
	 */
	private static final Set<String> QUICK_TRAVEL_WORDS = Set.of(
			"airship", "balloon", "barge", "boat", "canoe", "cart", "dinghy", "ferry", "ferries",
			"glider", "gondola", "lever", "minecart", "obelisk", "portal", "raft", "ship",
			"teleporter", "tram");
	private static final Set<String> QUICK_TRAVEL_PHRASES = Set.of(
			"boat station", "charter ship", "gnome glider", "hot air balloon", "hot-air balloon",
			"magic carpet", "magic mushtree", "mine cart", "row boat", "spirit tree", "teleportation box",
			"travel cart");

	private OsrsQuickTravelCatalog() {
	}

	public static List<Route> routes() {
		return ROUTES;
	}

	/** One route per distinct source tile. */
	public static List<Route> triggerRoutes() {
		return TRIGGER_ROUTES;
	}

	public static List<Route> routesNear(int plane, int osrsX, int osrsY) {
		return routesNear(plane, osrsX, osrsY, route -> true);
	}

	/**
	 * Offsets are visited with x ascending, then y ascending, and the nearest ring with eligible
	 * routes wins. For example, a source at offset (-3,-3) first sets bestDistance to 3. A later
	 * source at offset (1,0) clears those routes and sets it to 1, and farther offsets are skipped
	 * from then on. Sources at equal distance are merged. For each destination tile, the first
	 * route met in scan order is kept.
	 */
	private static List<Route> routesNear(int plane, int osrsX, int osrsY, Predicate<Route> eligible) {
		int bestDistance = Integer.MAX_VALUE;
		Map<DestinationKey, Route> destinations = new LinkedHashMap<>();
		for (int offsetX = -SOURCE_SEARCH_RADIUS_TILES;
				offsetX <= SOURCE_SEARCH_RADIUS_TILES; offsetX++) {
			for (int offsetY = -SOURCE_SEARCH_RADIUS_TILES;
					offsetY <= SOURCE_SEARCH_RADIUS_TILES; offsetY++) {
				int distance = Math.max(Math.abs(offsetX), Math.abs(offsetY));
				// Uses > rather than >=, so other sources at the current best distance are still
				// collected.
				if (distance > bestDistance) continue;
				List<Route> routes = ROUTES_BY_SOURCE.getOrDefault(
						sourceKey(plane, osrsX + offsetX, osrsY + offsetY), List.of()).stream()
						.filter(eligible)
						.toList();
				if (routes.isEmpty()) continue;
				if (distance < bestDistance) {
					destinations.clear();
					bestDistance = distance;
				}
				for (Route route : routes) {
					destinations.putIfAbsent(new DestinationKey(
							route.destinationX(), route.destinationY(), route.destinationPlane()), route);
				}
			}
		}
		// Stream.sorted is stable on this ordered stream, so labels that differ only in case keep
		// their scan order.
		return destinations.values().stream()
				.sorted(Comparator.comparing(Route::destinationLabel, String.CASE_INSENSITIVE_ORDER))
				.toList();
	}

	/**
	 * Runs the full unfiltered scan and builds the sorted list just to test emptiness.
	 */
	public static boolean hasRoutesNear(int plane, int osrsX, int osrsY) {
		return !routesNear(plane, osrsX, osrsY).isEmpty();
	}

	/** Routes leaving from near the player-owned house Spirit Tree. */
	public static List<Route> playerOwnedHouseSpiritTreeRoutes() {
		return routesNear(PLAYER_OWNED_HOUSE_SPIRIT_TREE_PLANE,
				PLAYER_OWNED_HOUSE_SPIRIT_TREE_X, PLAYER_OWNED_HOUSE_SPIRIT_TREE_Y);
	}

	/** Routes near the tile whose source description ends with the given actor's name. */
	public static List<Route> routesNearActor(int plane, int osrsX, int osrsY, String actorName) {
		// A null actor name is treated as empty, so it falls under the length check and yields an
		// empty list.
		String normalizedActor = actorName == null ? "" :
				actorName.toLowerCase(Locale.ROOT).trim();
		// Names shorter than three characters match nothing.
		if (normalizedActor.length() < 3) return List.of();
		// Both of these actor names are matched against rows whose description ends in captain
		// tobias.
		String stationActor = switch (normalizedActor) {
			case "seaman lorris", "seaman thresnor" -> "captain tobias";
			default -> normalizedActor;
		};
		return routesNear(plane, osrsX, osrsY, route -> {
			// Strips a trailing number before matching, so "dock seaman 2" becomes "dock seaman".
			// The leading space in the suffix test makes "seaman" match it, but not "man".
			String section = route.sourceDescription().toLowerCase(Locale.ROOT)
					.replaceFirst("\\s+\\d+$", "");
			return section.endsWith(" " + stationActor);
		});
	}

	/** Heuristic match of an object name against known travel phrases and words. */
	public static boolean isQuickTravelObjectName(String objectName) {
		// Phrases are tested first as substrings, then three compound words, then single words
		// that must stand alone. For example, "cartographer" fails because "cart" is followed by a
		// letter, while "ship's ladder" matches because "'" is not a letter or digit.
		String name = objectName == null ? "" : objectName.toLowerCase(Locale.ROOT).trim();
		if (name.isEmpty()) return false;
		for (String phrase : QUICK_TRAVEL_PHRASES) {
			if (name.contains(phrase)) return true;
		}
		// These compounds are checked as substrings because the whole-word test would reject them;
		// in "longship", "ship" follows the letter g.
		if (name.contains("rowboat") || name.contains("longship") || name.contains("mushtree")) return true;
		for (String word : QUICK_TRAVEL_WORDS) {
			if (containsWord(name, word)) return true;
		}
		return false;
	}

	/**
	 * Every catalog is read before any labeling, so a destination can take a station name from a
	 * section header in any file. A label falls back from the cleaned display column, to
	 * canonicalLabel, to that station name, to the raw coordinate text.
	 */
	private static List<Route> loadRoutes() {
		List<RawRoute> rawRoutes = new ArrayList<>();
		Map<Coordinate, String> stationNames = new LinkedHashMap<>();
		for (Catalog catalog : CATALOGS) readCatalog(catalog, rawRoutes, stationNames);

		Map<RouteKey, Route> unique = new LinkedHashMap<>();
		for (RawRoute raw : rawRoutes) {
			String label = cleanLabel(raw.destinationLabel());
			if (label.isEmpty()) label = canonicalLabel(raw.destination());
			if (label.isEmpty()) label = stationNames.getOrDefault(raw.destination(), coordinateLabel(raw.destination()));
			Route route = new Route(
					raw.source().x(), raw.source().y(), raw.source().plane(),
					raw.destination().x(), raw.destination().y(), raw.destination().plane(),
					label, raw.mode(), raw.sourceDescription(), raw.fareGp());
			unique.putIfAbsent(new RouteKey(raw.source(), raw.destination()), route);
		}
		return List.copyOf(unique.values());
	}

	private static void readCatalog(
			Catalog catalog, List<RawRoute> routes, Map<Coordinate, String> stationNames) {
		// A missing resource file is skipped and contributes no routes.
		InputStream stream = OsrsQuickTravelCatalog.class
				.getResourceAsStream(RESOURCE_ROOT + catalog.fileName());
		if (stream == null) return;

		// These lists are local to one file, so network pairing never crosses catalogs.
		List<Source> networkSources = new ArrayList<>();
		List<Destination> networkDestinations = new ArrayList<>();
		String section = "";
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// A "#" line sets the current section used as a station name. A header starting
				// with "origin" (any case) leaves the previous section in place.
				if (line.startsWith("#")) {
					String candidate = line.substring(1).trim();
					if (!candidate.toLowerCase(Locale.ROOT).startsWith("origin")) section = candidate;
					continue;
				}
				if (line.isBlank()) continue;
				// The -1 limit keeps trailing empty columns, so a row ending in a tab still counts
				// that empty last column for the display label.
				String[] columns = line.split("\\t", -1);
				if (columns.length < 2) continue;
				Coordinate source = coordinate(columns[0]);
				Coordinate destination = coordinate(columns[1]);
				// With exactly three columns, column 2 serves as both the display label and the
				// interaction text.
				String display = columns.length > 2 ? columns[columns.length - 1].trim() : "";
				// A source tile keeps the name of the first section it appears under.
				if (source != null && !section.isBlank()) stationNames.putIfAbsent(source, cleanSection(section));
				if (source != null && destination != null) {
					routes.add(new RawRoute(source, destination, display, catalog.mode(),
							interaction(columns), fareGp(catalog.mode(), columns)));
				} else if (source != null) {
					networkSources.add(new Source(source, catalog.mode(),
							interaction(columns), fareGp(catalog.mode(), columns)));
				} else if (destination != null) {
					networkDestinations.add(new Destination(destination, display));
				}
			}
		} catch (IOException exception) {
			// Thrown during static initialization, this surfaces as ExceptionInInitializerError,
			// and later uses of the class fail with NoClassDefFoundError.
			throw new IllegalStateException("Could not read OSRS quick-travel catalog " + catalog.fileName(),
					exception);
		}

		for (Source source : networkSources) {
			for (Destination destination : networkDestinations) {
				// Pairs a source and destination when they are on different planes or more than
				// the search radius apart. For example, (100,100,0) and (102,103,0) are 3 apart
				// and are skipped, while (100,104,0) is 4 apart and becomes a route.
				if (source.coordinate().plane() != destination.coordinate().plane()
						|| Math.max(Math.abs(source.coordinate().x() - destination.coordinate().x()),
						Math.abs(source.coordinate().y() - destination.coordinate().y())) > SOURCE_SEARCH_RADIUS_TILES) {
					routes.add(new RawRoute(source.coordinate(), destination.coordinate(), destination.label(),
							source.mode(), source.description(), source.fareGp()));
				}
			}
		}
	}

	/**
	 * Keeps the first route for each source tile, in ROUTES order.
	 */
	private static List<Route> distinctSources(List<Route> routes) {
		Map<Coordinate, Route> result = new java.util.LinkedHashMap<>();
		for (Route route : routes) {
			result.putIfAbsent(new Coordinate(route.sourceX(), route.sourceY(), route.sourcePlane()), route);
		}
		return List.copyOf(result.values());
	}

	private static Map<Long, List<Route>> indexBySource(List<Route> routes) {
		Map<Long, List<Route>> mutable = new java.util.LinkedHashMap<>();
		for (Route route : routes) {
			mutable.computeIfAbsent(sourceKey(route.sourcePlane(), route.sourceX(), route.sourceY()),
					ignored -> new ArrayList<>()).add(route);
		}
		Map<Long, List<Route>> result = new java.util.LinkedHashMap<>();
		mutable.forEach((key, value) -> result.put(key, List.copyOf(value)));
		return Map.copyOf(result);
	}

	/**
	 * Packs the plane's low 2 bits into bits 62-63, x's low 31 bits into bits 31-61 and y's low 31
	 * bits into bits 0-30. Because of the masks, plane 4 packs to the same key as plane 0.
	 */
	private static long sourceKey(int plane, int osrsX, int osrsY) {
		return ((long) (plane & 0x3) << 62)
				| ((long) (osrsX & 0x7fff_ffff) << 31)
				| (osrsY & 0x7fff_ffffL);
	}

	/**
	 * Expects exactly three whitespace-separated integers in x, y, plane order, as in "3029 3217
	 * 0". Any other text returns null, so that column counts as neither a source nor a
	 * destination.
	 */
	private static Coordinate coordinate(String value) {
		String[] parts = value.trim().split("\\s+");
		if (parts.length != 3) return null;
		try {
			return new Coordinate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	private static String cleanLabel(String label) {
		// Removes a leading tag made of capital letters or digits followed by a colon, so "2: Musa
		// Point" becomes "Musa Point". A tag containing lowercase letters is kept.
		return label == null ? "" : label.trim().replaceFirst("^[0-9A-Z]+:\\s*", "");
	}

	private static String cleanSection(String section) {
		// Drops one trailing parenthetical, so "Dock (north)" becomes "Dock".
		return section.replaceFirst("\\s*\\([^)]*\\)\\s*$", "").trim();
	}

	private static String interaction(String[] columns) {
		// This text becomes Route.sourceDescription, which routesNearActor and
		// entersPlayerOwnedHouse match against.
		return columns.length > 2 ? columns[2].trim() : "";
	}

	private static boolean isMaritimeMode(String mode) {
		return mode.equals("Boat travel") || mode.equals("Ship travel") || mode.equals("Charter ship");
	}

	/**
	 * Scans all columns and returns the first COINS= amount, for example 150 from COINS=150, or 0
	 * when no column has one.
	 */
	private static int fareGp(String mode, String[] columns) {
		for (String column : columns) {
			Matcher coins = COIN_REQUIREMENT.matcher(column);
			if (coins.find()) return Integer.parseInt(coins.group(1));
		}
		return 0;
	}

	/**
	 * Produces "OSRS 3029, 3217" on plane 0, and appends ", plane 1" on other planes.
	 */
	private static String coordinateLabel(Coordinate coordinate) {
		return "OSRS " + coordinate.x() + ", " + coordinate.y()
				+ (coordinate.plane() == 0 ? "" : ", plane " + coordinate.plane());
	}

	/**
	 * Consulted only when a row's display label cleans to empty, and it takes precedence over
	 * names derived from section headers.
	 */
	private static String canonicalLabel(Coordinate coordinate) {
		if (coordinate.plane() == 0 && coordinate.x() == 2909 && coordinate.y() == 10174) {
			return "Keldagrim";
		}
		if (coordinate.plane() == 0 && coordinate.x() == 2995 && coordinate.y() == 9835) {
			return "Dwarven Mine";
		}
		if (coordinate.plane() == 0 && coordinate.x() == 2876 && coordinate.y() == 9868) {
			return "White Wolf Mountain";
		}
		if (coordinate.plane() == 0 && coordinate.x() == 3141 && coordinate.y() == 3504) {
			return "Grand Exchange";
		}
		if (coordinate.plane() == 0 && coordinate.x() == 3148 && coordinate.y() == 2843) {
			return "Ruins of Unkah";
		}
		if (coordinate.plane() == 0 && coordinate.x() == 3272 && coordinate.y() == 3143) {
			return "Al Kharid";
		}
		return "";
	}

	/**
	 * After a match that fails the boundary test, the search resumes one character later, so
	 * "carts cart" is still found at its second occurrence.
	 */
	private static boolean containsWord(String value, String word) {
		for (int from = 0; from < value.length();) {
			int index = value.indexOf(word, from);
			if (index < 0) return false;
			int end = index + word.length();
			boolean left = index == 0 || !Character.isLetterOrDigit(value.charAt(index - 1));
			boolean right = end == value.length() || !Character.isLetterOrDigit(value.charAt(end));
			if (left && right) return true;
			from = index + 1;
		}
		return false;
	}

	private static Catalog catalog(String fileName, String mode) {
		return new Catalog(fileName, mode);
	}

	/**
	 * The compact constructor rejects negative fares; the nine-argument constructor supplies a
	 * fare of 0.
	 */
	public record Route(int sourceX, int sourceY, int sourcePlane,
			int destinationX, int destinationY, int destinationPlane,
			String destinationLabel, String mode, String sourceDescription,
			int fareGp) {
		public Route {
			if (fareGp < 0) throw new IllegalArgumentException("Travel fare cannot be negative");
		}

		public Route(int sourceX, int sourceY, int sourcePlane,
				int destinationX, int destinationY, int destinationPlane,
				String destinationLabel, String mode, String sourceDescription) {
			this(sourceX, sourceY, sourcePlane, destinationX, destinationY, destinationPlane,
					destinationLabel, mode, sourceDescription, 0);
		}

		public boolean isMaritime() {
			return isMaritimeMode(mode);
		}

		public String fareLabel() {
			// Locale.ROOT with %,d groups thousands with commas, so 1500 becomes "1,500 GP".
			return String.format(Locale.ROOT, "%,d GP", fareGp);
		}

		/** Whether this Home Portal route leads into the player-owned house interior. */
		public boolean entersPlayerOwnedHouse() {
			return destinationX == PLAYER_OWNED_HOUSE_INTERIOR_X
					&& destinationY == PLAYER_OWNED_HOUSE_INTERIOR_Y
					&& destinationPlane == PLAYER_OWNED_HOUSE_INTERIOR_PLANE
					&& sourceDescription.regionMatches(true, 0, "Home Portal", 0, "Home Portal".length());
		}

		/**
		 * The mode must equal the Spirit Tree catalog's mode string, ignoring case.
		 */
		public boolean entersPlayerOwnedHouseViaSpiritTree() {
			return destinationX == PLAYER_OWNED_HOUSE_SPIRIT_TREE_X
					&& destinationY == PLAYER_OWNED_HOUSE_SPIRIT_TREE_Y
					&& destinationPlane == PLAYER_OWNED_HOUSE_SPIRIT_TREE_PLANE
					&& mode.equalsIgnoreCase("Spirit Tree");
		}

		public boolean startsAtPlayerOwnedHouseSpiritTree() {
			return sourceX == PLAYER_OWNED_HOUSE_SPIRIT_TREE_X
					&& sourceY == PLAYER_OWNED_HOUSE_SPIRIT_TREE_Y
					&& sourcePlane == PLAYER_OWNED_HOUSE_SPIRIT_TREE_PLANE
					&& mode.equalsIgnoreCase("Spirit Tree");
		}
	}

	private record Catalog(String fileName, String mode) {
	}

	/**
	 * Record equality makes this a value key for the station-name, dedup and source maps.
	 */
	private record Coordinate(int x, int y, int plane) {
	}

	private record Source(Coordinate coordinate, String mode, String description, int fareGp) {
	}

	private record Destination(Coordinate coordinate, String label) {
	}

	private record RawRoute(Coordinate source, Coordinate destination,
			String destinationLabel, String mode, String sourceDescription, int fareGp) {
	}

	/**
	 * The pair key used by loadRoutes, so one route survives per source and destination.
	 */
	private record RouteKey(Coordinate source, Coordinate destination) {
	}

	private record DestinationKey(int x, int y, int plane) {
	}
}
