// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: only what AnotherScape calls.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
}
