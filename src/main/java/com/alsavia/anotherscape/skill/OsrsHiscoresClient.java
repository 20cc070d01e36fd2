/*
 * Fetches a player's public OSRS Hiscores JSON over HTTP and turns it into an immutable Snapshot
 * of skills and activities. fetch validates the display name and builds the lite JSON request for
 * the chosen Mode's endpoint. It returns a CompletableFuture whose thenApply stage turns HTTP
 * status codes into exceptions and hands the body to parse. parse keeps only skills named in
 * SKILL_IDS and fails unless at least one is present. Callers also use validateDisplayName on its
 * own to reject bad names before any request.
 */
package com.alsavia.anotherscape.skill;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Reads an account's public Old School RuneScape Hiscores JSON snapshot.
 */
final class OsrsHiscoresClient {
    /**
     * The anotherscape.hiscoresBase system property can replace this base; the mode's endpoint and
     * path are appended to it unchanged.
     */
    private static final String HISCORES_BASE = System.getProperty("anotherscape.hiscoresBase", "https://secure.runescape.com/m=");
    /**
     * One client shared by every request, with a 10 s connect timeout; each request adds its own
     * 20 s timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    /**
     * Maps Hiscores skill names to internal ids, with "Runecraft" becoming "runecrafting"; names
     * absent here are skipped by parse.
     */
    private static final Map<String, String> SKILL_IDS = Map.ofEntries(
        Map.entry("Attack", "attack"),
        Map.entry("Defence", "defence"),
        Map.entry("Strength", "strength"),
        Map.entry("Hitpoints", "hitpoints"),
        Map.entry("Ranged", "ranged"),
        Map.entry("Prayer", "prayer"),
        Map.entry("Magic", "magic"),
        Map.entry("Cooking", "cooking"),
        Map.entry("Woodcutting", "woodcutting"),
        Map.entry("Fletching", "fletching"),
        Map.entry("Fishing", "fishing"),
        Map.entry("Firemaking", "firemaking"),
        Map.entry("Crafting", "crafting"),
        Map.entry("Smithing", "smithing"),
        Map.entry("Mining", "mining"),
        Map.entry("Herblore", "herblore"),
        Map.entry("Agility", "agility"),
        Map.entry("Thieving", "thieving"),
        Map.entry("Slayer", "slayer"),
        Map.entry("Farming", "farming"),
        Map.entry("Runecraft", "runecrafting"),
        Map.entry("Hunter", "hunter"),
        Map.entry("Construction", "construction"),
        Map.entry("Sailing", "sailing")
    );

    private OsrsHiscoresClient() {}

    enum Mode {
        MAIN("main", "hiscore_oldschool", "Main"),
        IRONMAN("ironman", "hiscore_oldschool_ironman", "Ironman"),
        ULTIMATE("ultimate", "hiscore_oldschool_ultimate", "Ultimate Ironman"),
        HARDCORE("hardcore", "hiscore_oldschool_hardcore_ironman", "Hardcore Ironman");

        private final String id;
        private final String endpoint;
        private final String displayName;

        Mode(String id, String endpoint, String displayName) {
            this.id = id;
            this.endpoint = endpoint;
            this.displayName = displayName;
        }

        String id() { return id; }
        String endpoint() { return endpoint; }
        String displayName() { return displayName; }

        /**
         * Case-insensitive match; unknown or null ids fall back to MAIN instead of failing.
         */
        static Mode fromId(String value) {
            for (Mode mode : values()) {
                if (mode.id.equalsIgnoreCase(value)) return mode;
            }
            return MAIN;
        }
    }

    /**
     * rank can be -1 when the JSON omits it, since parse does not clamp it.
     */
    record SkillStat(int level, long experience, int rank) {}
    record ActivityStat(long score, int rank) {}

    record Snapshot(
        String displayName,
        Mode mode,
        int overallLevel,
        long overallExperience,
        Map<String, SkillStat> skills,
        Map<String, ActivityStat> activities,
        long fetchedAtEpochMillis
    ) {
        /**
         * Trims the name, rejects a null name or mode, and stores unmodifiable copies of both
         * maps, so a snapshot can't change after construction.
         */
        Snapshot {
            displayName = Objects.requireNonNull(displayName, "displayName").trim();
            mode = Objects.requireNonNull(mode, "mode");
            skills = Map.copyOf(skills);
            activities = Map.copyOf(activities);
        }
    }

    static CompletableFuture<Snapshot> fetch(String rawDisplayName, Mode mode) {
        // An invalid name throws IllegalArgumentException directly from fetch, before any future
        // exists.
        String displayName = validateDisplayName(rawDisplayName);
        // URLEncoder turns spaces into "+", which is replaced with %20, so "Foo Bar" is sent as
        // "Foo%20Bar".
        String encoded = URLEncoder.encode(displayName, StandardCharsets.UTF_8).replace("+", "%20");
        URI uri = URI.create(HISCORES_BASE + mode.endpoint() + "/index_lite.json?player=" + encoded);
        HttpRequest request = HttpRequest.newBuilder(uri)
            .GET()
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .header("User-Agent", "AnotherScape public Hiscores importer")
            .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenApply(response -> {
                // A 404 gets its own readable message, and any other non-2xx status becomes a
                // generic HTTP error; both, like parse failures, complete the future
                // exceptionally.
                if (response.statusCode() == 404) {
                    throw new IllegalArgumentException("That public Hiscores profile was not found in " + mode.displayName() + ".");
                }
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new IllegalStateException("Hiscores returned HTTP " + response.statusCode() + ".");
                }
                return parse(response.body(), mode);
            });
    }

    static String validateDisplayName(String rawDisplayName) {
        // Collapses runs of whitespace to one space, so "  Foo   Bar " becomes "Foo Bar", 7 code
        // points.
        String displayName = rawDisplayName == null ? "" : rawDisplayName.trim().replaceAll("\\s+", " ");
        if (displayName.isEmpty() || displayName.codePointCount(0, displayName.length()) > 12) {
            throw new IllegalArgumentException("An Old School RuneScape display name must be 1 to 12 characters.");
        }
        // Steps by code point, so a supplementary character is checked and counted once;
        // isLetterOrDigit accepts letters and digits of any script.
        for (int offset = 0; offset < displayName.length();) {
            int codePoint = displayName.codePointAt(offset);
            if (!(Character.isLetterOrDigit(codePoint) || codePoint == ' ' || codePoint == '-' || codePoint == '_')) {
                throw new IllegalArgumentException("Use only letters, numbers, spaces, hyphens, or underscores in the display name.");
            }
            offset += Character.charCount(codePoint);
        }
        return displayName;
    }

    static Snapshot parse(String responseBody, Mode mode) {
        JsonElement parsed = JsonParser.parseString(responseBody);
        if (!parsed.isJsonObject()) {
            throw new IllegalStateException("Hiscores returned an invalid JSON response.");
        }
        JsonObject root = parsed.getAsJsonObject();
        String displayName = text(root, "name");
        if (displayName.isBlank()) {
            throw new IllegalStateException("Hiscores did not return an account name.");
        }

        int overallLevel = 1;
        long overallExperience = 0L;
        Map<String, SkillStat> skills = new LinkedHashMap<>();
        for (JsonElement element : array(root, "skills")) {
            if (!element.isJsonObject()) continue;
            JsonObject source = element.getAsJsonObject();
            String sourceName = text(source, "name");
            // The "Overall" row fills the totals instead of a skill entry; without that row they
            // stay at 1 and 0.
            if ("Overall".equals(sourceName)) {
                overallLevel = Math.max(1, integer(source, "level"));
                overallExperience = Math.max(0L, longValue(source, "xp"));
                continue;
            }
            String skillId = SKILL_IDS.get(sourceName);
            if (skillId == null) continue;
            // Level is floored at 1 and xp at 0, but rank stays -1 when absent.
            skills.put(skillId, new SkillStat(
                Math.max(1, integer(source, "level")),
                Math.max(0L, longValue(source, "xp")),
                integer(source, "rank")
            ));
        }
        if (skills.isEmpty()) {
            throw new IllegalStateException("Hiscores returned no supported skill records.");
        }

        Map<String, ActivityStat> activities = new LinkedHashMap<>();
        for (JsonElement element : array(root, "activities")) {
            if (!element.isJsonObject()) continue;
            JsonObject source = element.getAsJsonObject();
            String name = text(source, "name");
            if (!name.isBlank()) {
                // Activities are keyed by name, so a repeated name keeps the later row.
                activities.put(name, new ActivityStat(longValue(source, "score"), integer(source, "rank")));
            }
        }
        // fetchedAtEpochMillis is the local parse time, not a value from the response.
        return new Snapshot(displayName, mode, overallLevel, overallExperience, skills, activities, System.currentTimeMillis());
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing or non-array key yields an empty array, so the loops simply do nothing.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static int integer(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // -1 marks a missing or JSON-null value here and in longValue.
        return value == null || value.isJsonNull() ? -1 : value.getAsInt();
    }

    private static long longValue(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? -1L : value.getAsLong();
    }
}
