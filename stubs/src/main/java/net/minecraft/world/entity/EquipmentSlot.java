// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: only what AnotherScape calls.
package net.minecraft.world.entity;

public class EquipmentSlot {
}
