// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData: only what AnotherScape calls.
package net.minecraft.world.level.storage;

public class ServerLevelData {
}
