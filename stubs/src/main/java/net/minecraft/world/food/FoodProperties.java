// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: only what AnotherScape calls.
package net.minecraft.world.food;

public class FoodProperties {
}
