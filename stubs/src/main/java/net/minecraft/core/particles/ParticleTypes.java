// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: only what AnotherScape calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
