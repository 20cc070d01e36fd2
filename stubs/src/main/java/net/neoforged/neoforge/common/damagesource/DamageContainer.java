// Stand-in for NeoForge's net.neoforged.neoforge.common.damagesource.DamageContainer: one hit's source, damage and reductions.
package net.neoforged.neoforge.common.damagesource;

import java.util.EnumMap;
import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private final EnumMap<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }
    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }
    public float getNewDamage() { return newDamage; }
    public void setNewDamage(float damage) { this.newDamage = damage; }
    public float getReduction(Reduction type) { return reductions.getOrDefault(type, 0.0F); }
    // For the host: a reduction it applies is recorded and taken off the damage.
    public void setReduction(Reduction type, float reduction) { reductions.put(type, Math.max(0.0F, reduction)); newDamage -= Math.max(0.0F, reduction); }
    public enum Reduction { INVULNERABILITY, MOB_EFFECTS, ARMOR, ENCHANTMENTS, ABSORPTION }
}
