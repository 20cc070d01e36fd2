// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder: only what AnotherScape calls.
package net.minecraft.world;

public class InteractionResultHolder<A> {
}
