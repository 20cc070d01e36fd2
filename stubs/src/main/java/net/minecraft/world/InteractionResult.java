// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only what AnotherScape calls.
package net.minecraft.world;

public class InteractionResult {
}
