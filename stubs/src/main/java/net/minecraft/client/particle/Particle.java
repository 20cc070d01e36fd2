// Stand-in for Minecraft's net.minecraft.client.particle.Particle: position, motion, power and size kept; no drawing.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z, xd, yd, zd;
    protected float quadSize = 0.1F;
    /**
     * Keeps the given motion as it is, while Minecraft's constructor adds random spread to it.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level; this.x = x; this.y = y; this.z = z; this.xd = xd; this.yd = yd; this.zd = zd;
    }
    public Particle setPower(float multiplier) { xd *= multiplier; yd = (yd - 0.1) * multiplier + 0.1; zd *= multiplier; return this; }
    public Particle scale(float scale) { quadSize *= scale; return this; }
}
