// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: only what AnotherScape calls.
package net.minecraft.client.particle;

public class ParticleEngine {
}
