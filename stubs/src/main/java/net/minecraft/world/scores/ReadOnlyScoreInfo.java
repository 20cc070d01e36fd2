// Stand-in for Minecraft's net.minecraft.world.scores.ReadOnlyScoreInfo: a score's value.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
    default boolean isLocked() { return false; }
}
