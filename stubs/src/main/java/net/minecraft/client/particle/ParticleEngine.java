// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: keeps the particles added.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    public void add(Particle particle) { particles.add(particle); }
    public List<Particle> particles() { return particles; }
}
