// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: posts the game events the host fires.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public class EventHooks {
    // True when a listener cancels the projectile's impact.
    public static boolean onProjectileImpact(net.minecraft.world.entity.projectile.Projectile projectile, HitResult ray) {
        return NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.ProjectileImpactEvent(projectile, ray)).isCanceled();
    }
    // A stack's burn time as furnace fuel, which FurnaceFuelBurnTimeEvent may change.
    public static int getItemBurnTime(net.minecraft.world.item.ItemStack stack, int burnTime) {
        return NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.furnace.FurnaceFuelBurnTimeEvent(stack, burnTime)).getBurnTime();
    }
    public static EntityTeleportEvent.EnderPearl onEnderPearlLand(ServerPlayer entity, double targetX, double targetY, double targetZ, ThrownEnderpearl pearlEntity, float attackDamage, HitResult hitResult) {
        return NeoForge.EVENT_BUS.post(new EntityTeleportEvent.EnderPearl(entity, targetX, targetY, targetZ, pearlEntity, attackDamage, hitResult));
    }
}
