// Stand-in for Minecraft's net.minecraft.world.BossEvent: only what AnotherScape calls.
package net.minecraft.world;

public class BossEvent {
}
