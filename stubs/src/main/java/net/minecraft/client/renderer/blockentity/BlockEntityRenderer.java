// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderer: only what AnotherScape calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<A> {
}
