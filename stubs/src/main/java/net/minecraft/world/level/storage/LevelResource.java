// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: only what AnotherScape calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
