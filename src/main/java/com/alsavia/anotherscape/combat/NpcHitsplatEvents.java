/*
 * Sends hitsplat payloads to players watching a server-side Mob when it takes damage, is healed or
 * shrugs off a player's hit. beforeDamage pushes a Pending record for each hit, and
 * recordHealthChange and recordMaximum fill in health lost and the hit's maximum while it
 * resolves. afterDamage then pops the record, picks a type and calls show. hurtWithType forces a
 * status type through a thread-local context that beforeDamage matches against the event's target
 * and source.
 */
package com.alsavia.anotherscape.combat;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "anotherscape")
public final class NpcHitsplatEvents {
    /**
     * A stack per entity, so a hit that triggers another hit on the same entity keeps the inner
     * record on top; weak keys let discarded entities drop out.
     */
    private static final Map<LivingEntity, ArrayDeque<Pending>> PENDING = new WeakHashMap<>();
    /**
     * Set only inside hurtWithType, and restored when it returns.
     */
    private static final ThreadLocal<StatusContext> STATUS = new ThreadLocal<>();

    private static final class Pending {
        private final DamageContainer container;
        private final HitsplatType status;
        private float dealt;
        private float maximum;

        private Pending(DamageContainer container, HitsplatType status) {
            this.container = container;
            this.status = status;
        }
    }

    private NpcHitsplatEvents() {
    }

    /** Only server-side NPC monsters/mobs, never players or client entities. */
    private static boolean eligible(LivingEntity target) {
        return target instanceof Mob && !target.level().isClientSide();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeDamage(LivingDamageEvent.Pre event) {
        if (!eligible(event.getEntity())) return;
        StatusContext status = STATUS.get();
        // Compared by identity; a nested hurt on another entity or with another source gets no
        // forced type.
        HitsplatType kind = status != null
                && status.target == event.getEntity()
                && status.source == event.getSource()
                ? status.type : null;
        PENDING.computeIfAbsent(event.getEntity(), ignored -> new ArrayDeque<>())
                .push(new Pending(event.getContainer(), kind));
    }

    public static void recordHealthChange(LivingEntity target, float before, float after) {
        if (!eligible(target)) return;
        ArrayDeque<Pending> entries = PENDING.get(target);
        if (entries == null || entries.isEmpty()) return;
        // Writes to the innermost hit in progress. If this never runs for a hit, its dealt stays 0
        // and afterDamage treats the hit as dealing nothing.
        entries.peek().dealt = HitsplatPresentation.actualDamage(before, after);
    }

    public static void recordMaximum(LivingDamageEvent.Pre event, float maximum) {
        ArrayDeque<Pending> entries = PENDING.get(event.getEntity());
        if (entries == null) return;
        for (Pending pending : entries) {
            // Matches by container identity rather than taking the top, so the value reaches the
            // right record even with other hits stacked above it.
            if (pending.container == event.getContainer()) {
                pending.maximum = maximum;
                return;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void afterDamage(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        if (!eligible(target)) return;
        ArrayDeque<Pending> entries = PENDING.get(target);
        if (entries == null || entries.isEmpty()) return;
        Pending pending = entries.pop();
        // Dropping the empty stack keeps the map from holding an entry for every entity ever hit.
        if (entries.isEmpty()) PENDING.remove(target);
        float dealt = pending.dealt;
        float absorbed = event.getReduction(DamageContainer.Reduction.ABSORPTION);
        HitsplatType type = pending.status;
        if (type == null) {
            DamageSource source = event.getSource();
            // Checked in this order, so a poison hit reduced by armour is still POISON; ARMOUR
            // applies only when no damage-type rule matched.
            type = source.is(NeoForgeMod.POISON_DAMAGE) ? HitsplatType.POISON
                    : source.is(DamageTypeTags.IS_FIRE) ? HitsplatType.BURN
                    : source.is(DamageTypes.WITHER) ? HitsplatType.CORRUPTION
                    : event.getReduction(DamageContainer.Reduction.ARMOR) > 0.0F
                    ? HitsplatType.ARMOUR : HitsplatType.DAMAGE;
        }
        if (dealt > 0.0F) {
            // Maximum styling needs a plain or armour hit and a recorded maximum of at least 2
            // that equals the dealt amount.
            boolean maximum = HitsplatPresentation.isMaximum(dealt, pending.maximum)
                    && (type == HitsplatType.DAMAGE || type == HitsplatType.ARMOUR);
            show(target, event.getSource(), dealt, type, maximum);
        } else if (absorbed <= 0.0F && event.getOriginalDamage() > 0.0F) {
            blocked(target, event.getSource());
        }
        // Absorption gets its own SHIELD hitsplat, so one hit can show both a damage splat and a
        // shield splat.
        if (absorbed > 0.0F) {
            show(target, event.getSource(), absorbed, HitsplatType.SHIELD, false);
        }
    }

    /**
     * Lowest priority with cancelled events received, so this listener sees the final cancelled
     * state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void canceledDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled() && event.getAmount() > 0.0F) {
            blocked(event.getEntity(), event.getSource());
        }
    }

    /** Shows a zero-amount block hitsplat for player-caused hits that deal nothing. */
    public static void blocked(LivingEntity target, DamageSource source) {
        if (source.getEntity() instanceof Player && target.isAlive()) {
            show(target, source, 0.0F, HitsplatType.BLOCK, false);
        }
    }

    public static void healed(LivingEntity target, float restored) {
        // With no source, the payload carries NO_OWNER.
        if (restored > 0.0F) show(target, null, restored, HitsplatType.HEAL, false);
    }

    public static boolean hurtWithType(
            LivingEntity target, DamageSource source, float amount, HitsplatType type) {
        StatusContext previous = STATUS.get();
        STATUS.set(new StatusContext(target, source, type));
        try {
            return target.hurt(source, amount);
        } finally {
            // Restores the outer context so nested calls each keep their own type.
            if (previous == null) STATUS.remove();
            else STATUS.set(previous);
        }
    }

    private record StatusContext(
            LivingEntity target, DamageSource source, HitsplatType type) {
    }

    public static void show(
            LivingEntity target, DamageSource source, float amount,
            HitsplatType type, boolean maximum) {
        if (!eligible(target) || !Float.isFinite(amount) || amount < 0.0F) return;
        Entity owner = source == null ? null : source.getEntity();
        // A tamed animal's hit is credited to its owner; a non-player owner, or none, is sent as
        // NO_OWNER.
        if (owner instanceof OwnableEntity ownable && ownable.getOwner() != null) {
            owner = ownable.getOwner();
        }
        // Zero amounts pass the check above, which is how BLOCK splats reach players tracking the
        // target.
        PacketDistributor.sendToPlayersTrackingEntity(target, new NpcHitsplatPayload(
                target.getId(), target.getUUID(),
                owner instanceof Player ? owner.getUUID() : NpcHitsplatPayload.NO_OWNER,
                amount, type, maximum));
    }
}
