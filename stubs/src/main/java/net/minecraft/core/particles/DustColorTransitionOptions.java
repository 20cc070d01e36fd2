// Stand-in for Minecraft's net.minecraft.core.particles.DustColorTransitionOptions: dust fading between two colours.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustColorTransitionOptions implements ParticleOptions {
    private final Vector3f from, to;
    private final float scale;
    /**
     * Minecraft clamps scale to 0.01–4; this stub stores it unclamped.
     */
    public DustColorTransitionOptions(Vector3f from, Vector3f to, float scale) { this.from = from; this.to = to; this.scale = scale; }
    public float getScale() { return scale; }
    @Override public ParticleType<DustColorTransitionOptions> getType() { return ParticleTypes.DUST_COLOR_TRANSITION; }
}
