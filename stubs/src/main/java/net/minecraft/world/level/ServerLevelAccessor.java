// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor: only what AnotherScape calls.
package net.minecraft.world.level;

public class ServerLevelAccessor {
}
