// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions: only what AnotherScape calls.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
