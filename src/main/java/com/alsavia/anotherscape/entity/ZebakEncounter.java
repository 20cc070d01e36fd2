/*
 * Runs the Zebak boss fight on the server, one call to tick per game tick. Each tick stops the
 * boss from moving, picks a target, and then does one of three things: continues an active
 * special, starts a new special once health has crossed another threshold, or counts down to a
 * regular bite or spit. All fight state lives in the boss's persistent NBT under keys sharing one
 * prefix, and finishSpecial clears the per-special keys. Damage checks use horizontal forward and
 * side vectors built from the boss's yaw, applied to players returned by arenaPlayers.
 * ZebakEncounterModel supplies the health thresholds and the tidal-wave hit test.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.magic.SpellElement;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side attack pattern for the Zebak encounter.
 */
final class ZebakEncounter {
    /**
     * The shared prefix keeps these keys apart from other entries in the entity's persistent data.
     */
    private static final String ROOT = "anotherscape.zebak.";
    private static final String ATTACK_COOLDOWN = ROOT + "attack_cooldown";
    private static final String ATTACK_NUMBER = ROOT + "attack_number";
    private static final String COMPLETED_SPECIALS = ROOT + "completed_specials";
    private static final String SPECIAL_KIND = ROOT + "special_kind";
    private static final String SPECIAL_TICKS = ROOT + "special_ticks";
    private static final String WAVE_START_SIDE = ROOT + "wave_start_side";
    private static final String WAVE_GAP_DEPTH = ROOT + "wave_gap_depth";
    private static final String ENRAGE_ANNOUNCED = ROOT + "enrage_announced";

    /**
     * These are the values stored under SPECIAL_KIND. A missing key reads as 0, so a fresh boss
     * starts with no special running.
     */
    private static final int SPECIAL_NONE = 0;
    private static final int SPECIAL_ROAR = 1;
    private static final int SPECIAL_WAVE = 2;
    /**
     * Durations are in ticks and count down by one per tick. The roar's three hits land when 18,
     * 12 and 6 ticks remain.
     */
    private static final int ROAR_TICKS = 132;
    private static final int WAVE_TICKS = 82;
    private static final int NORMAL_ATTACK_COOLDOWN = 84;
    private static final int ENRAGED_ATTACK_COOLDOWN = 48;
    private static final int BITE_ANIMATION_TICKS = 44;
    private static final int SPIT_ANIMATION_TICKS = 42;
    private static final double BITE_RANGE = 8.5;
    /**
     * The wave front sweeps along the side axis from +43 to -43 blocks, or the reverse.
     */
    private static final double ARENA_HALF_WIDTH = 43.0;
    /**
     * Used as the horizontal inflation of the boss's bounding box when players are gathered.
     */
    static final double ARENA_QUERY_RADIUS = 72.0;
    private static final float BITE_DAMAGE = 20.0F;
    private static final float STANDARD_DAMAGE = 10.0F;
    private static final float ROAR_DAMAGE_PER_HIT = 8.0F;
    private static final float WAVE_DAMAGE = 12.0F;

    private ZebakEncounter() {}

    /**
     * Identifies the boss by its registered entity type id rather than by Java class. A type with
     * no registry key is not managed.
     */
    static boolean manages(OsrsNpcEntity boss) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
        return id != null && "anotherscape".equals(id.getNamespace()) && "zebak".equals(id.getPath());
    }

    /**
     * The order matters here: an active special is advanced before thresholds are checked, so a
     * new special can never start in the middle of another. A tick that starts a special makes no
     * regular attack.
     */
    static void tick(OsrsNpcEntity boss) {
        if (boss.level().isClientSide() || boss.isDeadOrDying() || boss.isPlayerPet()) return;
        ServerLevel level = (ServerLevel) boss.level();
        CompoundTag data = boss.getPersistentData();
        // The freeze happens before the target check, so the boss stays put even when no player is
        // in reach.
        freeze(boss);

        LivingEntity target = acquireTarget(level, boss);
        if (target == null) return;

        int activeSpecial = data.getInt(SPECIAL_KIND);
        if (activeSpecial == SPECIAL_ROAR) {
            tickRoar(level, boss, data);
            return;
        }
        if (activeSpecial == SPECIAL_WAVE) {
            tickWave(level, boss, data);
            return;
        }

        // Math.max avoids dividing by zero max health. For example, 300 of 1000 health gives 0.30.
        double health = boss.getHealth() / Math.max(1.0, boss.getMaxHealth());
        // Once health is at or below 0.25 this branch wins, so any specials still owed at enrage
        // never start.
        if (ZebakEncounterModel.enraged(health)) {
            announceEnrage(level, boss, data);
        } else if (ZebakEncounterModel.availableSpecials(health)
                > data.getInt(COMPLETED_SPECIALS)) {
            // Only one special starts per tick, even if a single hit crosses several thresholds.
            // For example, health falling from 0.90 to 0.50 makes 3 specials owed: a roar starts
            // now, and a wave and then another roar follow, each after the previous one finishes.
            beginSpecial(level, boss, target, data, data.getInt(COMPLETED_SPECIALS));
            return;
        }

        // The cooldown drops by one per tick and the attack fires on the tick it reads 0. With 84,
        // a regular attack lands every 85 ticks.
        int cooldown = data.getInt(ATTACK_COOLDOWN);
        if (cooldown > 0) {
            data.putInt(ATTACK_COOLDOWN, cooldown - 1);
            return;
        }
        regularAttack(level, boss, target, data,
                ZebakEncounterModel.enraged(health));
    }

    private static void regularAttack(ServerLevel level, OsrsNpcEntity boss,
            LivingEntity target, CompoundTag data, boolean enraged) {
        // The counter also advances on bites, so bites shift which style the next spit uses.
        int count = data.getInt(ATTACK_NUMBER) + 1;
        data.putInt(ATTACK_NUMBER, count);
        Vec3 delta = target.position().subtract(boss.position());
        // A bite needs the target within 8.5 blocks horizontally and within the boss's height plus
        // 2 blocks vertically. Otherwise the boss spits a projectile.
        if (delta.horizontalDistanceSqr() <= BITE_RANGE * BITE_RANGE
                && Math.abs(delta.y) <= boss.getBbHeight() + 2.0) {
            target.hurt(level.damageSources().mobAttack(boss), BITE_DAMAGE);
            if (target instanceof ServerPlayer player) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }
            boss.triggerBossAnimation("melee", BITE_ANIMATION_TICKS);
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(),
                    target.getEyeY(), target.getZ(), 10, .55, .45, .55, .08);
        } else {
            // Odd counts fire ranged and even counts fire magic, so the very first attack (count
            // 1) is ranged.
            RunicEnchantingLogic.CombatStyle style = (count & 1) == 0
                    ? RunicEnchantingLogic.CombatStyle.MAGIC
                    : RunicEnchantingLogic.CombatStyle.RANGED;
            String skin = style == RunicEnchantingLogic.CombatStyle.MAGIC
                    ? "cache_boss_2176" : "cache_boss_2178";
            launch(level, boss, target.getBoundingBox().getCenter(), skin, STANDARD_DAMAGE,
                    style, null, 0, 0, 0.0, false);
            boss.triggerBossAnimation("range", SPIT_ANIMATION_TICKS);
        }
        // The enraged flag comes from tick, which shortens the gap between regular attacks.
        data.putInt(ATTACK_COOLDOWN, enraged ? ENRAGED_ATTACK_COOLDOWN
                : NORMAL_ATTACK_COOLDOWN);
    }

    private static void beginSpecial(ServerLevel level, OsrsNpcEntity boss,
            LivingEntity target, CompoundTag data, int completedSpecials) {
        // Completed counts 0 and 2 start a roar, and counts 1 and 3 start a tidal wave, so the two
        // kinds alternate.
        int kind = (completedSpecials & 1) == 0 ? SPECIAL_ROAR : SPECIAL_WAVE;
        data.putInt(COMPLETED_SPECIALS, completedSpecials + 1);
        data.putInt(SPECIAL_KIND, kind);
        data.putInt(SPECIAL_TICKS, kind == SPECIAL_ROAR ? ROAR_TICKS : WAVE_TICKS);
        data.putInt(ATTACK_COOLDOWN, NORMAL_ATTACK_COOLDOWN);

        spitAcid(level, boss, target);
        // The boolean passed here tells the raid helper whether the roar layout is needed.
        PvmRaidMechanics.zebakObjects(boss, kind == SPECIAL_ROAR);
        boss.triggerBossAnimation("range", SPIT_ANIMATION_TICKS);
        if (kind == SPECIAL_ROAR) {
            announce(level, boss,
                    "Push the water jugs to wash away poison, then shelter behind the rocks for Zebak's roar!",
                    ChatFormatting.RED);
            level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_ROAR,
                    SoundSource.HOSTILE, 1.25F, 0.72F);
        } else {
            // Bit 1 of the count sets the start side. The first wave (count 1) starts at -1 and
            // the second (count 3) at +1, so the two waves sweep in opposite directions.
            int side = (completedSpecials & 2) == 0 ? -1 : 1;
            data.putInt(WAVE_START_SIDE, side);
            // The safe gap's depth is drawn uniformly from 25 up to 47 blocks, which lies inside
            // the wave's 6–62 depth band.
            data.putDouble(WAVE_GAP_DEPTH, 25.0 + level.random.nextDouble() * 22.0);
            announce(level, boss,
                    "Zebak slams the water. Find the gap in the incoming tidal wave!",
                    ChatFormatting.AQUA);
            level.playSound(null, boss.blockPosition(), SoundEvents.GENERIC_SPLASH,
                    SoundSource.HOSTILE, 1.25F, 0.72F);
        }
    }

    /**
     * Fires four arcing poison shots, one per quarter turn around the target's feet. Each angle
     * gets up to about 0.45 rad of jitter, and each radius falls between 3 and 7 blocks.
     */
    private static void spitAcid(ServerLevel level, OsrsNpcEntity boss,
            LivingEntity target) {
        Vec3 center = target.position();
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI * .5 + level.random.nextDouble() * .45;
            double radius = 3.0 + level.random.nextDouble() * 4.0;
            Vec3 point = center.add(Math.cos(angle) * radius, .15,
                    Math.sin(angle) * radius);
            launch(level, boss, point, "cache_boss_2194", 6.0F,
                    RunicEnchantingLogic.CombatStyle.MAGIC, MobEffects.POISON,
                    100, 0, 1.0, true).configureLingeringPool(MobEffects.POISON,
                    260, 80, 2.15F);
        }
    }

    /**
     * Keeps the boss frozen for the whole roar, because the hit test relies on its facing.
     */
    private static void tickRoar(ServerLevel level, OsrsNpcEntity boss, CompoundTag data) {
        int remaining = data.getInt(SPECIAL_TICKS);
        freeze(boss);
        // Telegraph bursts appear every fourth tick while more than 18 ticks remain, that is,
        // during the wind-up before the first hit.
        if (remaining > 18 && remaining % 4 == 0) {
            Vec3 forward = forward(boss);
            level.sendParticles(ParticleTypes.SONIC_BOOM,
                    boss.getX() + forward.x * 4.0, boss.getEyeY() - 1.0,
                    boss.getZ() + forward.z * 4.0, 1, 0, 0, 0, 0);
        }
        if (remaining == 18 || remaining == 12 || remaining == 6) {
            resolveRoarHit(level, boss);
        }
        // The countdown stops at 1, where finishSpecial ends the roar, so a roar spans ROAR_TICKS
        // ticks in total.
        if (remaining > 1) {
            data.putInt(SPECIAL_TICKS, remaining - 1);
        } else {
            finishSpecial(data);
        }
    }

    /**
     * A player takes a roar hit only if they stand in the boss's front half-plane (dot product
     * with forward of at least 0), are in line of sight, and are not behind cover. A hit player is
     * pushed along the roar's direction.
     */
    private static void resolveRoarHit(ServerLevel level, OsrsNpcEntity boss) {
        boss.triggerBossAnimation("melee", 22);
        level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.HOSTILE, 1.35F, 0.82F);
        Vec3 forward = forward(boss);
        for (ServerPlayer player : arenaPlayers(level, boss)) {
            Vec3 delta = player.position().subtract(boss.position());
            if (delta.dot(forward) < 0.0) continue;
            if (!boss.hasLineOfSight(player)
                    || PvmRaidMechanics.behindZebakCover(boss, player)) continue;
            player.hurt(level.damageSources().magic(), ROAR_DAMAGE_PER_HIT);
            player.push(forward.x * .45, .12, forward.z * .45);
        }
        // Draws a particle line at 5, 10, … 55 blocks in front of the boss, which is 11 bursts.
        for (int distance = 5; distance <= 58; distance += 5) {
            level.sendParticles(ParticleTypes.SONIC_BOOM,
                    boss.getX() + forward.x * distance, boss.getEyeY() - 1.1,
                    boss.getZ() + forward.z * distance, 1, 0, 0, 0, 0);
        }
    }

    private static void tickWave(ServerLevel level, OsrsNpcEntity boss, CompoundTag data) {
        int remaining = data.getInt(SPECIAL_TICKS);
        // Elapsed runs from 0 on the first tick (82 remaining) to 81 on the last (1 remaining), so
        // progress runs from 0 to exactly 1.
        int elapsed = WAVE_TICKS - remaining;
        double progress = Math.min(1.0,
                elapsed / (double) Math.max(1, WAVE_TICKS - 1));
        int side = data.getInt(WAVE_START_SIDE) < 0 ? -1 : 1;
        // With side -1, the front moves from -43 to +43 and passes the boss's centre line at about
        // elapsed 40.
        double lateral = side * ARENA_HALF_WIDTH * (1.0 - progress * 2.0);
        double gap = data.getDouble(WAVE_GAP_DEPTH);
        Vec3 forward = forward(boss);
        // The side vector is forward rotated a quarter turn in the horizontal plane. Players are
        // projected onto it and onto forward to get boss-relative coordinates.
        Vec3 side3 = side(forward);
        renderWave(level, boss, forward, side3, lateral, gap);
        for (ServerPlayer player : arenaPlayers(level, boss)) {
            Vec3 delta = player.position().subtract(boss.position());
            double playerLateral = delta.dot(side3);
            double depth = delta.dot(forward);
            if (!ZebakEncounterModel.waveHits(playerLateral, depth, lateral, gap)) continue;
            player.hurt(level.damageSources().magic(), WAVE_DAMAGE);
            // The push points toward -side, which is the direction the front travels, so a hit
            // player is carried along with the wave.
            Vec3 push = side3.scale(-side * 2.15);
            player.push(push.x, .28, push.z);
        }
        if (remaining > 1) {
            data.putInt(SPECIAL_TICKS, remaining - 1);
        } else {
            finishSpecial(data);
        }
    }

    /**
     * Particles are sent only on even game ticks. The depths match the model's 6–62 band, and the
     * 4.5-block skip around the gap shows the safe opening.
     */
    private static void renderWave(ServerLevel level, OsrsNpcEntity boss,
            Vec3 forward, Vec3 side, double lateral, double gap) {
        if ((level.getGameTime() & 1L) != 0L) return;
        for (double depth = 6.0; depth <= 62.0; depth += 3.0) {
            if (Math.abs(depth - gap) <= 4.5) continue;
            Vec3 point = boss.position().add(side.scale(lateral)).add(forward.scale(depth));
            level.sendParticles(ParticleTypes.SPLASH, point.x, boss.getY() + .55,
                    point.z, 6, 1.25, .65, 1.25, .16);
            level.sendParticles(ParticleTypes.BUBBLE, point.x, boss.getY() + .30,
                    point.z, 3, 1.0, .2, 1.0, .08);
        }
    }

    private static void announceEnrage(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag data) {
        // The flag keeps this announcement to once per boss, even though tick calls it every tick
        // while the boss is enraged.
        if (data.getBoolean(ENRAGE_ANNOUNCED)) return;
        data.putBoolean(ENRAGE_ANNOUNCED, true);
        announce(level, boss, "Zebak becomes enraged and attacks much faster!",
                ChatFormatting.DARK_RED);
        boss.triggerBossAnimation("melee", BITE_ANIMATION_TICKS);
        level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_ROAR,
                SoundSource.HOSTILE, 1.35F, 0.62F);
    }

    /**
     * Fires from 0.55 below the boss's eyes. If the aim point is almost exactly at the start, the
     * boss's forward direction is used instead so the shot still has a heading.
     */
    private static MagicProjectile launch(ServerLevel level, OsrsNpcEntity boss,
            Vec3 point, String skinSuffix, float damage,
            RunicEnchantingLogic.CombatStyle style, Holder<MobEffect> effect,
            int duration, int amplifier, double splashRadius, boolean arc) {
        Vec3 start = boss.getEyePosition().add(0, -.55, 0);
        Vec3 delta = point.subtract(start);
        if (delta.lengthSqr() < .01) delta = forward(boss);
        MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(),
                boss, level, new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        projectile.configureImpact(damage, 0.0F, 0.0F, splashRadius, effect,
                duration, amplifier).configureFlight(128, arc ? .028 : 0.0)
                .setProjectileTexture(skinSuffix)
                .setSpellElement(effect == MobEffects.POISON
                        ? SpellElement.EARTH : SpellElement.NONE)
                .configureCombatStyle(style)
                .suppressImpactParticles();
        projectile.setPos(start.x, start.y, start.z);
        // Arcing shots aim upward by 24% of their horizontal distance and fly slower. For example,
        // a point 10 blocks away gets 2.4 blocks of extra rise at speed 0.64.
        double lift = arc ? delta.horizontalDistance() * .24 : 0.0;
        projectile.shoot(delta.x, delta.y + lift, delta.z, arc ? .64F : 1.05F, 0.0F);
        level.addFreshEntity(projectile);
        OsrsCombatSounds.playBossProjectileAttack(boss,
                effect == MobEffects.POISON ? "poison" : "", 0.0F);
        return projectile;
    }

    /**
     * The search box reaches 72 blocks horizontally and 12 vertically beyond the boss's bounds,
     * and only players passing canAttack are kept.
     */
    private static List<ServerPlayer> arenaPlayers(ServerLevel level, OsrsNpcEntity boss) {
        AABB box = boss.getBoundingBox().inflate(ARENA_QUERY_RADIUS, 12, ARENA_QUERY_RADIUS);
        return level.getEntitiesOfClass(ServerPlayer.class, box,
                NpcCombatTargeting::canAttack);
    }

    /**
     * The current target is kept while it is alive and is either a non-player or a player who can
     * still be attacked. Otherwise the nearest arena player by squared distance is chosen. That
     * result may be null, and it is also written back to the boss.
     */
    private static LivingEntity acquireTarget(ServerLevel level, OsrsNpcEntity boss) {
        LivingEntity current = boss.getTarget();
        if (current != null && current.isAlive()
                && (!(current instanceof ServerPlayer player) || NpcCombatTargeting.canAttack(player))) {
            return current;
        }
        ServerPlayer nearest = arenaPlayers(level, boss).stream()
                .min(Comparator.comparingDouble(boss::distanceToSqr)).orElse(null);
        boss.setTarget(nearest);
        return nearest;
    }

    private static void announce(ServerLevel level, OsrsNpcEntity boss,
            String message, ChatFormatting color) {
        Component component = Component.literal(message).withStyle(color, ChatFormatting.BOLD);
        for (ServerPlayer player : arenaPlayers(level, boss)) {
            player.sendSystemMessage(component);
        }
    }

    /**
     * Only yaw is used, and the y component is zeroed before normalising, so the vector stays
     * horizontal.
     */
    private static Vec3 forward(OsrsNpcEntity boss) {
        return Vec3.directionFromRotation(0.0F, boss.getYRot())
                .multiply(1, 0, 1).normalize();
    }

    /**
     * For forward (0,0,1) this gives (1,0,0).
     */
    private static Vec3 side(Vec3 forward) {
        return new Vec3(forward.z, 0.0, -forward.x);
    }

    private static void freeze(OsrsNpcEntity boss) {
        boss.getNavigation().stop();
        boss.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The special ends with a short 24-tick cooldown before the next regular attack, and the
     * wave-only keys are removed.
     */
    private static void finishSpecial(CompoundTag data) {
        data.putInt(SPECIAL_KIND, SPECIAL_NONE);
        data.remove(SPECIAL_TICKS);
        data.remove(WAVE_START_SIDE);
        data.remove(WAVE_GAP_DEPTH);
        data.putInt(ATTACK_COOLDOWN, 24);
    }
}
