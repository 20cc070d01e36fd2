// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials: only what AnotherScape calls.
package net.minecraft.world.item;

public class ArmorMaterials {
}
