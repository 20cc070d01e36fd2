// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: a kind of damage named by its message id.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) { this(msgId, 0.1F); }
}
