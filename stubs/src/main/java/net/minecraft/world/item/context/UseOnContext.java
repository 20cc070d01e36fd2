// Stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext: only what AnotherScape calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
