// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the partial tick of a frame.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = partial -> 0.0F, ONE = partial -> 1.0F;
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    default float getGameTimeDeltaTicks() { return getGameTimeDeltaPartialTick(true); }
    default float getRealtimeDeltaTicks() { return getGameTimeDeltaPartialTick(false); }
}
