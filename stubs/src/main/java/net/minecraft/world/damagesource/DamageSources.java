// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: makes the damage sources the project deals.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> TYPES = new HashMap<>();
    public DamageSources() {}
    /**
     * The registries are ignored here; the game reads its damage types from them.
     */
    public DamageSources(RegistryAccess registries) {}
    public static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        // Builds each type on first request and shares it across every instance, with the key's
        // path as message id and exhaustion 0.1; the game's types come from data, with their own
        // ids and values.
        synchronized (TYPES) { return TYPES.computeIfAbsent(key, k -> Holder.direct(new DamageType(k.location().getPath()))); }
    }
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(holder(key), direct, causing); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity thrower) { return source(DamageTypes.MOB_PROJECTILE, projectile, thrower); }
    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource thorns(Entity source) { return source(DamageTypes.THORNS, source); }
    public DamageSource indirectMagic(Entity source, @Nullable Entity indirect) { return source(DamageTypes.INDIRECT_MAGIC, source, indirect); }
    public DamageSource explosion(@Nullable Entity source, @Nullable Entity indirect) { return source(DamageTypes.EXPLOSION, source, indirect); }
    public DamageSource explosion(Vec3 position) { return new DamageSource(holder(DamageTypes.EXPLOSION), position); }
}
