// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what AnotherScape calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<A, B> {
}
