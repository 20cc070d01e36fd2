// Stand-in for Minecraft's net.minecraft.world.InteractionHand: only what AnotherScape calls.
package net.minecraft.world;

public class InteractionHand {
}
