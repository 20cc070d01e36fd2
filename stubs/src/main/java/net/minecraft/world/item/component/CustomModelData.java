// Stand-in for Minecraft's net.minecraft.world.item.component.CustomModelData.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {}
