// Stand-in for Minecraft's net.minecraft.world.level.Explosion: only what AnotherScape calls.
package net.minecraft.world.level;

public class Explosion {
}
