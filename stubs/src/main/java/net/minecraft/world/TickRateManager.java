// Stand-in for Minecraft's net.minecraft.world.TickRateManager: the level's tick rate, 20 a second.
package net.minecraft.world;

public class TickRateManager {
    private float tickrate = 20.0F;
    public float tickrate() { return tickrate; }
}
