// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: only what AnotherScape calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<A> {
}
