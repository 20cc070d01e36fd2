// Stand-in for Minecraft's net.minecraft.client.renderer.entity.MinecartRenderer: only what AnotherScape calls.
package net.minecraft.client.renderer.entity;

public class MinecartRenderer<A> {
}
