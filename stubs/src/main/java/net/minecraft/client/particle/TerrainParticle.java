// Stand-in for Minecraft's net.minecraft.client.particle.TerrainParticle: only what AnotherScape calls.
package net.minecraft.client.particle;

public class TerrainParticle {
}
