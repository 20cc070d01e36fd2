// Stand-in for Minecraft's net.minecraft.world.entity.Display: only what AnotherScape calls.
package net.minecraft.world.entity;

public class Display {
}
