// Stand-in for Minecraft's net.minecraft.world.level.GameRules: named boolean and integer rules kept in a map (nothing enforces them).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps each rule's value in a map and makes it from the key's default the first time it is read;
 * only the rules listed here exist.
 */
public class GameRules {
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = bool("doEntityDrops", true), RULE_DOMOBSPAWNING = bool("doMobSpawning", true), RULE_KEEPINVENTORY = bool("keepInventory", false),
            RULE_DAYLIGHT = bool("doDaylightCycle", true), RULE_WEATHER_CYCLE = bool("doWeatherCycle", true), RULE_DOMOBLOOT = bool("doMobLoot", true), RULE_DOBLOCKDROPS = bool("doTileDrops", true),
            RULE_MOBGRIEFING = bool("mobGriefing", true), RULE_NATURAL_REGENERATION = bool("naturalRegeneration", true), RULE_SHOWDEATHMESSAGES = bool("showDeathMessages", true),
            RULE_DO_IMMEDIATE_RESPAWN = bool("doImmediateRespawn", false), RULE_SENDCOMMANDFEEDBACK = bool("sendCommandFeedback", true), RULE_ANNOUNCE_ADVANCEMENTS = bool("announceAdvancements", true);
    public static final Key<IntegerValue> RULE_PLAYERS_NETHER_PORTAL_DEFAULT_DELAY = integer("playersNetherPortalDefaultDelay", 80), RULE_PLAYERS_NETHER_PORTAL_CREATIVE_DELAY = integer("playersNetherPortalCreativeDelay", 1),
            RULE_RANDOMTICKING = integer("randomTickSpeed", 3), RULE_SPAWN_RADIUS = integer("spawnRadius", 10), RULE_MAX_ENTITY_CRAMMING = integer("maxEntityCramming", 24);
    private static Key<BooleanValue> bool(String id, boolean def) { return new Key<>(id, () -> new BooleanValue(def)); }
    private static Key<IntegerValue> integer(String id, int def) { return new Key<>(id, () -> new IntegerValue(def)); }
    private final Map<Key<?>, Value<?>> rules = new HashMap<>();
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.computeIfAbsent(key, k -> k.factory.get()); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final java.util.function.Supplier<T> factory;
        Key(String id, java.util.function.Supplier<T> factory) { this.id = id; this.factory = factory; }
        public String getId() { return id; }
        @Override public String toString() { return id; }
    }
    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
    }
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        public BooleanValue(boolean value) { this.value = value; }
        public boolean get() { return value; }
        /**
         * The server is ignored. Minecraft's set also runs the rule's change callback, and that
         * callback never runs here.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
        @Override public String serialize() { return Boolean.toString(value); }
    }
    public static class IntegerValue extends Value<IntegerValue> {
        private int value;
        public IntegerValue(int value) { this.value = value; }
        public int get() { return value; }
        /**
         * This also ignores the server and skips Minecraft's change callback.
         */
        public void set(int value, MinecraftServer server) { this.value = value; }
        @Override public String serialize() { return Integer.toString(value); }
    }
}
