// Stand-in for Minecraft's net.minecraft.world.entity.animal.Dolphin: only what AnotherScape calls.
package net.minecraft.world.entity.animal;

public class Dolphin {
}
