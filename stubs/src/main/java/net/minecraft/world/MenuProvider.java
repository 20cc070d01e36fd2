// Stand-in for Minecraft's net.minecraft.world.MenuProvider: only what AnotherScape calls.
package net.minecraft.world;

public class MenuProvider {
}
