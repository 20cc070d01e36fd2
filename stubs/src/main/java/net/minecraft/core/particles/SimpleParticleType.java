// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: only what AnotherScape calls.
package net.minecraft.core.particles;

public class SimpleParticleType {
}
