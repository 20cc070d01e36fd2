// Stand-in for Minecraft's net.minecraft.world.Difficulty.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL("peaceful"), EASY("easy"), NORMAL("normal"), HARD("hard");
    private final String key;
    Difficulty(String key) { this.key = key; }
    public int getId() { return ordinal(); }
    public String getKey() { return key; }
    public static Difficulty byId(int id) { return values()[Math.floorMod(id, 4)]; }
}
