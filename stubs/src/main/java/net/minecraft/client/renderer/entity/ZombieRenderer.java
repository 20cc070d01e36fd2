// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ZombieRenderer: only what AnotherScape calls.
package net.minecraft.client.renderer.entity;

public class ZombieRenderer {
}
