// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: a named folder inside a world save.
package net.minecraft.world.level.storage;

/**
 * Only some of Minecraft's constants; the lock file is absent.
 */
public class LevelResource {
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements"), PLAYER_STATS_DIR = new LevelResource("stats"),
            PLAYER_DATA_DIR = new LevelResource("playerdata"), LEVEL_DATA_FILE = new LevelResource("level.dat"), DATAPACK_DIR = new LevelResource("datapacks"), ROOT = new LevelResource(".");
    private final String id;
    public LevelResource(String id) { this.id = id; }
    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}
