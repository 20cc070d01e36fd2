// Stand-in for Minecraft's net.minecraft.world.ItemInteractionResult: only what AnotherScape calls.
package net.minecraft.world;

public class ItemInteractionResult {
}
