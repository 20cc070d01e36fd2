// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what AnotherScape calls.
package net.minecraft.world.entity;

public class Mob {
}
