// Stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption: only what AnotherScape calls.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
