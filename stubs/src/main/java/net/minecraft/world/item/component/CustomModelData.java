// Stand-in for Minecraft's net.minecraft.world.item.component.CustomModelData: only what AnotherScape calls.
package net.minecraft.world.item.component;

public class CustomModelData {
}
