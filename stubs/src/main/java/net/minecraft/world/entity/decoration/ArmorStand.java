// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: only what AnotherScape calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
