// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only what AnotherScape calls.
package net.minecraft.core.particles;

public class ParticleOptions {
}
