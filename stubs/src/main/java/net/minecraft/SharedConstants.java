// Stand-in for Minecraft's net.minecraft.SharedConstants: the game version constants.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {}
    public static final int TICKS_PER_SECOND = 20;
    private static final WorldVersion CURRENT = new WorldVersion("1.21.1", 3955);
    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
