/*
 * Loads a JSON music catalog and answers which named area contains a map point. read checks ids
 * and cross-references (playlists name tracks, areas name playlists, boss entries name tracks),
 * then records each area's outer-ring bounding box and its size, which is the outer area minus its
 * holes. The constructor files every area under each 64-unit grid cell its bounding box touches
 * and sorts each cell's list smallest first. atPoint tests only the candidates in the point's
 * cell, applying the bounding box, the outer ring and then the hole rings.
 */
package com.alsavia.anotherscape.client.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class OsrsMusicCatalog {
    private final Map<String, Track> tracks;
    private final Map<String, List<String>> playlists;
    private final List<Area> areas;
    private final Map<String, String> bossTracks;
    /**
     * Maps a packed grid-cell key to the areas whose bounding boxes overlap that cell.
     */
    private final Map<Long, List<Area>> regions = new HashMap<>();

    private OsrsMusicCatalog(Map<String, Track> tracks, Map<String, List<String>> playlists,
            List<Area> areas, Map<String, String> bossTracks) {
        this.tracks = Map.copyOf(tracks);
        this.playlists = Map.copyOf(playlists);
        this.areas = List.copyOf(areas);
        this.bossTracks = Map.copyOf(bossTracks);
        // An area with minX 100 and maxX 200 lands in x-cells 1, 2 and 3 (floor of 100/64 through
        // floor of 200/64).
        for (Area area : areas) {
            for (int x = region(area.minX); x <= region(area.maxX); x++) {
                for (int y = region(area.minY); y <= region(area.maxY); y++) {
                    regions.computeIfAbsent(regionKey(x, y), ignored -> new ArrayList<>()).add(area);
                }
            }
        }
        // Smallest areas first so nested areas win over the ones enclosing them.
        regions.values().forEach(list -> list.sort(Comparator.comparingDouble(Area::size)
                .thenComparing(Area::event)));
    }

    public static OsrsMusicCatalog read(Reader reader) {
        // The tracks, playlists and areas sections are read unconditionally, while boss_tracks is
        // read only if present; any failed check throws IllegalArgumentException.
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        Map<String, Track> tracks = new LinkedHashMap<>();
        root.getAsJsonObject("tracks").entrySet().forEach(entry -> {
            String id = entry.getKey();
            // Ids are restricted to lowercase letters, digits and underscores, which is why
            // findTrack lowercases its input before the exact lookup.
            if (!id.matches("[a-z0-9_]+")) throw new IllegalArgumentException("Invalid music track ID: " + id);
            JsonObject track = entry.getValue().getAsJsonObject();
            tracks.put(id, new Track(id, track.get("title").getAsString(), track.get("unlock").getAsString()));
        });
        Map<String, List<String>> playlists = new HashMap<>();
        // Playlists are parsed after tracks so each listed id can be checked against them.
        root.getAsJsonObject("playlists").entrySet().forEach(entry -> {
            List<String> ids = new ArrayList<>();
            entry.getValue().getAsJsonArray().forEach(value -> {
                String id = value.getAsString();
                if (!tracks.containsKey(id)) throw new IllegalArgumentException("Unknown music track: " + id);
                ids.add(id);
            });
            // A playlist must be non-empty and its key must have the form music.area.<id>.
            if (ids.isEmpty() || !entry.getKey().matches("music\\.area\\.[a-z0-9_]+"))
                throw new IllegalArgumentException("Invalid area playlist: " + entry.getKey());
            playlists.put(entry.getKey(), List.copyOf(ids));
        });
        List<Area> areas = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("areas")) {
            JsonObject object = element.getAsJsonObject();
            String event = object.get("event").getAsString();
            // The event must name a playlist that was already parsed.
            if (!playlists.containsKey(event)) throw new IllegalArgumentException("Unknown area playlist: " + event);
            List<List<Point>> rings = new ArrayList<>();
            for (JsonElement ringElement : object.getAsJsonArray("rings")) {
                List<Point> ring = new ArrayList<>();
                for (JsonElement pointElement : ringElement.getAsJsonArray()) {
                    JsonArray point = pointElement.getAsJsonArray();
                    Point p = new Point(point.get(0).getAsDouble(), point.get(1).getAsDouble());
                    if (!Double.isFinite(p.x) || !Double.isFinite(p.y))
                        throw new IllegalArgumentException("Non-finite music area coordinate");
                    ring.add(p);
                }
                // A ring needs at least three vertices to enclose any area.
                if (ring.size() < 3) throw new IllegalArgumentException("Music area ring requires at least three vertices");
                rings.add(List.copyOf(ring));
            }
            if (rings.isEmpty()) throw new IllegalArgumentException("Empty music area");
            // The first ring is the outline and the rest are holes; for example, a 10x10 outline
            // with one 4x4 hole gives a size of 100 - 16 = 84.
            List<Point> outer = rings.getFirst();
            double size = area(outer);
            for (int i = 1; i < rings.size(); i++) size -= area(rings.get(i));
            // The bounding box comes from the outer ring alone, since holes lie within it.
            areas.add(new Area(object.get("name").getAsString(), event, List.copyOf(rings),
                    outer.stream().mapToDouble(p -> p.x).min().orElseThrow(),
                    outer.stream().mapToDouble(p -> p.y).min().orElseThrow(),
                    outer.stream().mapToDouble(p -> p.x).max().orElseThrow(),
                    outer.stream().mapToDouble(p -> p.y).max().orElseThrow(), size));
        }
        Map<String, String> bossTracks = new HashMap<>();
        // Keys are entity registry paths, matched by OsrsAreaMusic against the path of each NPC's
        // type, and each value must be a known track id.
        if (root.has("boss_tracks")) root.getAsJsonObject("boss_tracks").entrySet()
                .forEach(entry -> {
                    String track = entry.getValue().getAsString();
                    if (!tracks.containsKey(track)) throw new IllegalArgumentException("Unknown boss track: " + track);
                    bossTracks.put(entry.getKey(), track);
                });
        return new OsrsMusicCatalog(tracks, playlists, areas, bossTracks);
    }

    public Optional<Area> at(int osrsX, int osrsY) {
        // Tests the centre of the tile, so tile (10, 20) is checked at (10.5, 20.5) and never lies
        // exactly on an integer polygon edge.
        return atPoint(osrsX + 0.5D, osrsY + 0.5D);
    }

    public Optional<Area> atPoint(double x, double y) {
        // Checking a single cell is enough because every area was filed in every cell its box
        // overlaps; since lists are sorted smallest first, the first match is the innermost area.
        for (Area area : regions.getOrDefault(regionKey(region(x), region(y)), List.of())) {
            if (area.contains(x, y)) return Optional.of(area);
        }
        return Optional.empty();
    }
    public Map<String, Track> tracks() { return tracks; }
    public Map<String, List<String>> playlists() { return playlists; }
    public List<Area> areas() { return areas; }
    public Map<String, String> bossTracks() { return bossTracks; }
    public Optional<Track> findTrack(String name) {
        // Tries an exact id match first, then falls back to a case-insensitive title match.
        Track exact = tracks.get(name.toLowerCase(Locale.ROOT));
        return exact != null ? Optional.of(exact) : tracks.values().stream()
                .filter(track -> track.title.equalsIgnoreCase(name)).findFirst();
    }

    /**
     * Math.floor keeps negative coordinates in the correct cell; for example, -0.5 maps to cell
     * -1, not 0.
     */
    private static int region(double coordinate) { return (int) Math.floor(coordinate / 64.0D); }
    /**
     * Shift binds tighter than ^, which binds tighter than &, so x fills the high 32 bits and y,
     * masked to its low 32 bits, fills the rest; for example, x = 1 and y = -1 give 0x1FFFFFFFF.
     */
    private static long regionKey(int x, int y) { return (long) x << 32 ^ y & 0xFFFFFFFFL; }

    // Even-odd ray casting point-in-polygon test.
    private static boolean inside(List<Point> ring, double x, double y) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Point a = ring.get(i);
            Point b = ring.get(j);
            // The edge must straddle the horizontal line through y, which also guarantees a.y !=
            // b.y for the division; the crossing counts only if it lies to the right of x.
            if (((a.y > y) != (b.y > y)) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    // Shoelace formula.
    private static double area(List<Point> ring) {
        double sum = 0.0D;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            // The pair (j, i) walks each edge once, including the closing edge from the last
            // vertex back to the first, and Math.abs makes the result independent of winding
            // direction.
            sum += ring.get(j).x * ring.get(i).y - ring.get(i).x * ring.get(j).y;
        }
        return Math.abs(sum) / 2.0D;
    }

    public record Track(String id, String title, String unlock) {
    }

    public record Point(double x, double y) {
    }

    public record Area(String name, String event, List<List<Point>> rings,
            double minX, double minY, double maxX, double maxY, double size) {
        public boolean contains(double x, double y) {
            // The cheap bounding-box check runs before the polygon test; the box is half-open, so
            // points on maxX or maxY count as outside.
            if (x < minX || y < minY || x >= maxX || y >= maxY
                    || !inside(rings.getFirst(), x, y)) return false;
            // A point inside any hole ring is excluded from the area.
            for (int i = 1; i < rings.size(); i++) if (inside(rings.get(i), x, y)) return false;
            return true;
        }
    }
}
