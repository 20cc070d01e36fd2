// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial: only what AnotherScape calls.
package net.minecraft.world.item;

public class ArmorMaterial {
}
