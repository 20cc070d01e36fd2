// Stand-in for Minecraft's net.minecraft.core.particles.DustColorTransitionOptions: only what AnotherScape calls.
package net.minecraft.core.particles;

public class DustColorTransitionOptions {
}
