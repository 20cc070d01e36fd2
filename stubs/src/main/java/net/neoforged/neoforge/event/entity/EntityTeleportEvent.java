// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityTeleportEvent: an entity about to teleport; cancelling stops it.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityTeleportEvent extends Event implements ICancellableEvent {
    private final Entity entity;
    public EntityTeleportEvent(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
    public static class EnderPearl extends EntityTeleportEvent {
        /**
         * The target coordinates, pearl and hit result are dropped; NeoForge keeps the target,
         * which listeners can read and change.
         */
        public EnderPearl(ServerPlayer entity, double targetX, double targetY, double targetZ, ThrownEnderpearl pearlEntity, float attackDamage, HitResult hitResult) { super(entity); }
    }
    public static class ChorusFruit extends EntityTeleportEvent {
        public ChorusFruit(LivingEntity entity, double targetX, double targetY, double targetZ) { super(entity); }
    }
}
