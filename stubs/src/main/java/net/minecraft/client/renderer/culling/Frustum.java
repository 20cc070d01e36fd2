// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: only what AnotherScape calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
