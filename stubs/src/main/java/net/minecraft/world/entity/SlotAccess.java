// Stand-in for Minecraft's net.minecraft.world.entity.SlotAccess: only what AnotherScape calls.
package net.minecraft.world.entity;

public class SlotAccess {
}
