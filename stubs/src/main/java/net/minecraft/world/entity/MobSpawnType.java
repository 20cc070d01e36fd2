// Stand-in for Minecraft's net.minecraft.world.entity.MobSpawnType: only what AnotherScape calls.
package net.minecraft.world.entity;

public class MobSpawnType {
}
