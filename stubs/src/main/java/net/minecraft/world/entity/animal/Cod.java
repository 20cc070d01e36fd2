// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cod: only what AnotherScape calls.
package net.minecraft.world.entity.animal;

public class Cod {
}
