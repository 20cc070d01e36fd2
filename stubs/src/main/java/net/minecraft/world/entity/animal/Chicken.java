// Stand-in for Minecraft's net.minecraft.world.entity.animal.Chicken: only what AnotherScape calls.
package net.minecraft.world.entity.animal;

public class Chicken {
}
