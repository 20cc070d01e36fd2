// Stand-in for Minecraft's net.minecraft.world.entity.decoration.Painting: only what AnotherScape calls.
package net.minecraft.world.entity.decoration;

public class Painting {
}
