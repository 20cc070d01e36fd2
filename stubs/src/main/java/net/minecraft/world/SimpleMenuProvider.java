// Stand-in for Minecraft's net.minecraft.world.SimpleMenuProvider: only what AnotherScape calls.
package net.minecraft.world;

public class SimpleMenuProvider {
}
