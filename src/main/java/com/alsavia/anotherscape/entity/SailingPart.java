/*
 * Loads the bundled Sailing part catalog once, when the class first loads, into an ordered map
 * keyed by part id. Lookups by id, by facility, and per-boat-kind object selection all read that
 * map.
 */
package com.alsavia.anotherscape.entity;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A Sailing part from the bundled catalog, with its level requirements and hull object ids. */
public record SailingPart(String id, String name, SailingFacility facility, int tier,
        int sailing, int construction, int[] objects, boolean integrated) {
    private static final Map<String, SailingPart> PARTS = load();

    /**
     * A missing catalog, a read failure or a repeated id throws, so the class fails to load
     * instead of running with a partial catalog.
     */
    private static Map<String, SailingPart> load() {
        var input = SailingPart.class.getResourceAsStream("/data/anotherscape/sailing/parts.json");
        if (input == null) throw new IllegalStateException("Missing Sailing part catalog");
        try (var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            // A linked map keeps catalog file order, which `basic` relies on to pick the first
            // part of a facility.
            var parts = new LinkedHashMap<String, SailingPart>();
            for (var part : new Gson().fromJson(reader, SailingPart[].class)) {
                if (parts.put(part.id, part) != null) throw new IllegalStateException("Duplicate Sailing part " + part.id);
            }
            return Collections.unmodifiableMap(parts);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<SailingPart> all() { return List.copyOf(PARTS.values()); }
    /**
     * Returns null for an unknown id.
     */
    public static SailingPart byId(String id) { return PARTS.get(id); }
    /**
     * The first catalog entry for the facility is taken as its basic part; a facility with no
     * parts throws.
     */
    public static SailingPart basic(SailingFacility facility) {
        return PARTS.values().stream()
                .filter(part -> part.facility == facility)
                .findFirst().orElseThrow();
    }

    /**
     * The boat kind's ordinal is capped at the last entry, so a one-entry array serves every kind,
     * and with two entries the third kind uses the second. An empty array gives index -1 and
     * throws.
     */
    public int object(SailingBoatKind kind) {
        return objects[Math.min(kind.ordinal(), objects.length - 1)];
    }

    /**
     * `&&` binds first, so a part fits when it has a positive object id for that kind, or when it
     * is an integrated keel.
     */
    public boolean fits(SailingBoatKind kind) {
        return object(kind) > 0 || integrated && facility == SailingFacility.KEEL;
    }
}
