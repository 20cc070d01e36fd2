/*
 * Summons and drives one combat thrall per player, keeping all of its state in persistent entity
 * data rather than in fields. summon checks the recast cooldown, removes the previous thrall,
 * spawns the new one with its style, tier and expiry tags, and records its UUID and the next
 * allowed cast time on the player. tick advances the thrall by one step per call: it expires or
 * follows the owner, moves it across levels, picks a target from the owner's recent combat, and
 * counts down the attack cooldown. The attack interval and the lifetime are measured in calls to
 * tick and in game time respectively.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class CombatThralls {
    /**
     * The first five keys are stored on the thrall entity's persistent data; the last two are
     * stored on the owning player's.
     */
    private static final String THRALL_TAG = "AnotherscapeCombatThrall";
    private static final String THRALL_STYLE_TAG = "AnotherscapeThrallStyle";
    private static final String THRALL_TIER_TAG = "AnotherscapeThrallTier";
    private static final String THRALL_EXPIRES_TAG = "AnotherscapeThrallExpires";
    private static final String THRALL_ATTACK_COOLDOWN_TAG = "AnotherscapeThrallAttackCooldown";
    private static final String ACTIVE_THRALL_UUID_TAG = "AnotherscapeActiveThrall";
    private static final String NEXT_THRALL_CAST_TAG = "AnotherscapeNextThrallCast";

    /**
     * 200 ticks is 10 seconds at the standard 20 ticks per second.
     */
    private static final int RECAST_COOLDOWN_TICKS = 200;
    /**
     * Counted in tick calls that have a target, not in game time, because the countdown only
     * advances after a target is found.
     */
    private static final int ATTACK_INTERVAL_TICKS = 48;

    private CombatThralls() {
    }

    /**
     * Returns false for a non-thrall spell, while the cooldown runs, or if the entity cannot be
     * created or added. If adding fails, the previous thrall is already gone and no cooldown is
     * set.
     */
    public static boolean summon(ServerPlayer player, CombatSpell spell) {
        if (player == null || spell == null || !spell.isThrall() || spell.thrallStyle() == null) {
            return false;
        }
        long gameTime = player.level().getGameTime();
        long nextCast = player.getPersistentData().getLong(NEXT_THRALL_CAST_TAG);
        if (nextCast > gameTime) {
            // Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2 s, and 1 tick
            // left gives 1 s.
            long remainingSeconds = Math.max(1L, (nextCast - gameTime + 19L) / 20L);
            player.displayClientMessage(Component.literal("You can resurrect another thrall in " + remainingSeconds + "s.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        // Done before spawning so the player tracks at most one thrall UUID at a time.
        removeActiveThrall(player);

        OsrsNpcEntity thrall = entityType(spell).create(player.serverLevel());
        if (thrall == null) {
            return false;
        }
        // Places the thrall 1.4 blocks out at yaw plus 145 degrees. At yaw 0 (facing +Z) the
        // offset is about (+0.80, -1.15), behind the player and off to one side.
        double angle = Math.toRadians(player.getYRot() + 145.0f);
        thrall.moveTo(
                player.getX() + Math.sin(angle) * 1.4,
                player.getY(),
                player.getZ() + Math.cos(angle) * 1.4,
                player.getYRot(),
                0.0f
        );
        thrall.setPetOwner(player);
        thrall.getPersistentData().putBoolean(THRALL_TAG, true);
        thrall.getPersistentData().putString(THRALL_STYLE_TAG, spell.thrallStyle().name());
        thrall.getPersistentData().putInt(THRALL_TIER_TAG, spell.thrallTier());
        // Lifetime scales with Magic level: 12 ticks per level.
        thrall.getPersistentData().putLong(THRALL_EXPIRES_TAG, gameTime + Math.max(1, SkillProgress.level(player, "magic")) * 12L);
        // Keeps the thrall from despawning like an ordinary mob before its expiry tick discards
        // it.
        thrall.setPersistenceRequired();
        if (!player.serverLevel().addFreshEntity(thrall)) {
            return false;
        }
        // Written only after a successful add, so removeActiveThrall and discard never chase a
        // UUID that was never spawned.
        player.getPersistentData().putUUID(ACTIVE_THRALL_UUID_TAG, thrall.getUUID());
        player.getPersistentData().putLong(NEXT_THRALL_CAST_TAG, gameTime + RECAST_COOLDOWN_TICKS);
        player.serverLevel().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, thrall.getX(), thrall.getY() + thrall.getBbHeight() * 0.55,
                thrall.getZ(), 16, 0.35 * 0.5, 0.65 * 0.5, 0.35 * 0.5, 0.035 * 0.5);
        player.serverLevel().playSound(null, thrall.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.PLAYERS, 0.85f, 0.85f + spell.thrallTier() * 0.08f);
        player.displayClientMessage(Component.literal(spell.displayName() + " answers your call.")
                .withStyle(ChatFormatting.DARK_AQUA), true);
        return true;
    }

    public static boolean isThrall(OsrsNpcEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(THRALL_TAG);
    }

    /**
     * The order matters. The expiry and owner check runs first, and the level check must come
     * before any distance check, because distances between entities in different levels are
     * meaningless.
     */
    public static void tick(OsrsNpcEntity thrall) {
        if (!isThrall(thrall) || thrall.level().isClientSide()) {
            return;
        }
        Player owner = thrall.getPetOwner();
        long gameTime = thrall.level().getGameTime();
        // A missing expiry tag reads as 0, so such a thrall is discarded on its first tick. An
        // owner that is absent, dead or not a server player also ends it.
        if (!(owner instanceof ServerPlayer serverOwner) || !owner.isAlive() || gameTime >= thrall.getPersistentData().getLong(THRALL_EXPIRES_TAG)) {
            discard(thrall, owner);
            return;
        }
        if (owner.level() != thrall.level()) {
            transferToOwner(thrall, serverOwner);
            return;
        }
        // Leash of 24 blocks, compared squared (576).
        if (thrall.distanceToSqr(owner) > 24.0 * 24.0) {
            teleportNearOwner(thrall, owner);
        }
        LivingEntity target = combatTarget(owner, thrall);
        if (target == null) {
            followOwner(thrall, owner);
            return;
        }
        thrall.getLookControl().setLookAt(target, 30.0f, 30.0f);
        ThrallStyle style = style(thrall);
        // Zombies fight in melee at 2.2 blocks; every other style shoots from up to 12 blocks.
        double range = style == ThrallStyle.ZOMBIE ? 2.2 : 12.0;
        double distance = thrall.distanceToSqr(target);
        if (distance > range * range) {
            thrall.getNavigation().moveTo(target, 1.15);
        } else {
            thrall.getNavigation().stop();
        }
        // A fresh thrall has no cooldown tag, reads 0, and can attack at once. After an attack
        // sets 48, calls reduce it to 47, 46 and so on, and it reaches 0 on the 48th call.
        int cooldown = Math.max(0, thrall.getPersistentData().getInt(THRALL_ATTACK_COOLDOWN_TAG) - 1);
        thrall.getPersistentData().putInt(THRALL_ATTACK_COOLDOWN_TAG, cooldown);
        if (cooldown > 0 || distance > range * range || !thrall.hasLineOfSight(target)) {
            return;
        }
        thrall.getPersistentData().putInt(THRALL_ATTACK_COOLDOWN_TAG, ATTACK_INTERVAL_TICKS);
        thrall.swing(InteractionHand.MAIN_HAND);
        // Rolls damage uniformly from 0 to tier inclusive, for example 0 to 3 at tier 3. Melee
        // damage is attributed to the owner as a player attack, and a roll of 0 deals nothing.
        float maxHit = thrall.getRandom().nextInt(tier(thrall) + 1);
        if (style == ThrallStyle.ZOMBIE) {
            if (maxHit > 0.0f) {
                target.hurt(owner.damageSources().playerAttack(owner), maxHit);
            }
        } else {
            fireProjectile(thrall, serverOwner, target, style, maxHit);
        }
    }

    /**
     * Distances are squared, giving hysteresis. The thrall paths to the owner beyond about 3.46
     * blocks (12), stops inside 2 blocks (4), and keeps its current path in between.
     */
    private static void followOwner(OsrsNpcEntity thrall, Player owner) {
        double distance = thrall.distanceToSqr(owner);
        if (distance > 12.0) {
            thrall.getNavigation().moveTo(owner, 1.15);
        } else if (distance < 4.0) {
            thrall.getNavigation().stop();
        }
    }

    /**
     * Prefers the mob the owner last hurt and falls back to the mob that last hurt the owner. It
     * returns null when neither passes validTarget.
     */
    private static LivingEntity combatTarget(Player owner, OsrsNpcEntity thrall) {
        LivingEntity target = owner.getLastHurtMob();
        if (!validTarget(owner, thrall, target)) {
            target = owner.getLastHurtByMob();
        }
        if (!validTarget(owner, thrall, target)) {
            return null;
        }
        return target;
    }

    /**
     * Rejects players, the owner, thralls of any owner, entities in another level, and anything
     * beyond 32 blocks (1024 squared).
     */
    private static boolean validTarget(Player owner, OsrsNpcEntity thrall, LivingEntity target) {
        return target != null
                && target.isAlive()
                && target.level() == thrall.level()
                && target != owner
                && !(target instanceof Player)
                && !(target instanceof OsrsNpcEntity friendlyNpc && isThrall(friendlyNpc))
                && thrall.distanceToSqr(target) <= 32.0 * 32.0;
    }

    /**
     * Only the skeleton style gets an arrow and ranged style. Every other style reaching here gets
     * a soul rune display and magic style, and only the ghost style carries the SOUL element.
     */
    private static void fireProjectile(OsrsNpcEntity thrall, ServerPlayer owner, LivingEntity target, ThrallStyle style, float maxHit) {
        ItemStack display = style == ThrallStyle.SKELETON
                ? new ItemStack(Items.ARROW)
                : new ItemStack(RuneType.SOUL.item());
        MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), owner, thrall.level(), display);
        projectile.setProjectileTexture(style == ThrallStyle.SKELETON ? "thrall_ranged_projectile" : "thrall_magic_projectile");
        projectile.configureCombatStyle(style == ThrallStyle.SKELETON
                ? RunicEnchantingLogic.CombatStyle.RANGED
                : RunicEnchantingLogic.CombatStyle.MAGIC);
        projectile.setSpellElement(style == ThrallStyle.GHOST ? SpellElement.SOUL : SpellElement.NONE);
        // The rolled damage is passed through as the impact value. The projectile is owned by the
        // player, not the thrall.
        projectile.configureImpact(maxHit, 0.0f, 0.0f, 0.0, null, 0, 0);
        projectile.configureFlight(32, 0.0);
        projectile.configureHoming(target, 0.95, 0.32);
        // Launches from 0.45 blocks ahead of the thrall's eyes along its view, aimed at the
        // target's eyes, with homing toward the same target.
        Vec3 origin = thrall.getEyePosition().add(thrall.getViewVector(1.0f).scale(0.45));
        Vec3 direction = target.getEyePosition().subtract(origin).normalize();
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.shoot(direction.x, direction.y, direction.z, 0.95f, 0.0f);
        thrall.level().addFreshEntity(projectile);
    }

    /**
     * Stopping navigation drops any old path that would pull the thrall back toward where it was.
     */
    private static void teleportNearOwner(OsrsNpcEntity thrall, Player owner) {
        thrall.moveTo(owner.getX() + 1.0, owner.getY(), owner.getZ() + 1.0, owner.getYRot(), 0.0f);
        thrall.getNavigation().stop();
    }

    /**
     * Rebuilds the thrall in the owner's level as a new entity of the same type. Copying the data
     * carries over style, tier, expiry and cooldown, and the new UUID replaces the old one on the
     * owner. If creation fails, the thrall is simply discarded.
     */
    private static void transferToOwner(OsrsNpcEntity thrall, ServerPlayer owner) {
        if (owner.level() instanceof ServerLevel ownerLevel) {
            Entity replacement = thrall.getType().create(ownerLevel);
            if (replacement instanceof OsrsNpcEntity replacementThrall) {
                replacementThrall.setPetOwner(owner);
                replacementThrall.getPersistentData().merge(thrall.getPersistentData().copy());
                replacementThrall.moveTo(owner.getX() + 1.0, owner.getY(), owner.getZ() + 1.0, owner.getYRot(), 0.0f);
                replacementThrall.setPersistenceRequired();
                ownerLevel.addFreshEntity(replacementThrall);
                owner.getPersistentData().putUUID(ACTIVE_THRALL_UUID_TAG, replacementThrall.getUUID());
                thrall.discard();
                return;
            }
        }
        discard(thrall, owner);
    }

    /**
     * Searches every loaded level and stops at the first entity with the stored UUID. The tag is
     * cleared even when nothing is found, such as when the thrall sits in an unloaded area.
     */
    private static void removeActiveThrall(ServerPlayer player) {
        if (!player.getPersistentData().hasUUID(ACTIVE_THRALL_UUID_TAG)) {
            return;
        }
        UUID activeUuid = player.getPersistentData().getUUID(ACTIVE_THRALL_UUID_TAG);
        MinecraftServer server = player.getServer();
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                Entity entity = level.getEntity(activeUuid);
                if (entity != null) {
                    entity.discard();
                    break;
                }
            }
        }
        player.getPersistentData().remove(ACTIVE_THRALL_UUID_TAG);
    }

    /**
     * Clears the owner's record only when it names this thrall, so a stale thrall being removed
     * cannot erase the record of a newer one.
     */
    private static void discard(OsrsNpcEntity thrall, Player owner) {
        if (owner != null && owner.getPersistentData().hasUUID(ACTIVE_THRALL_UUID_TAG)
                && owner.getPersistentData().getUUID(ACTIVE_THRALL_UUID_TAG).equals(thrall.getUUID())) {
            owner.getPersistentData().remove(ACTIVE_THRALL_UUID_TAG);
        }
        if (thrall.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.SOUL, thrall.getX(), thrall.getY() + thrall.getBbHeight() * 0.5,
                    thrall.getZ(), 9, 0.3 * 0.5, 0.55 * 0.5, 0.3 * 0.5, 0.02 * 0.5);
        }
        thrall.discard();
    }

    /**
     * An unrecognized or absent style name falls back to ZOMBIE.
     */
    private static ThrallStyle style(OsrsNpcEntity thrall) {
        try {
            return ThrallStyle.valueOf(thrall.getPersistentData().getString(THRALL_STYLE_TAG));
        } catch (IllegalArgumentException exception) {
            return ThrallStyle.ZOMBIE;
        }
    }

    /**
     * Clamps to 1..3: a missing tag (0) becomes 1, and 5 becomes 3.
     */
    private static int tier(OsrsNpcEntity thrall) {
        return Math.max(1, Math.min(3, thrall.getPersistentData().getInt(THRALL_TIER_TAG)));
    }

    @SuppressWarnings("unchecked")
    private static EntityType<OsrsNpcEntity> entityType(CombatSpell spell) {
        return switch (spell) {
            case RESURRECT_LESSER_GHOST -> (EntityType<OsrsNpcEntity>) OsrsGeneratedContent.THRALL_GHOST_LESSER.get();
            case RESURRECT_SUPERIOR_GHOST -> (EntityType<OsrsNpcEntity>) OsrsGeneratedContent.THRALL_GHOST_SUPERIOR.get();
            case RESURRECT_GREATER_GHOST -> (EntityType<OsrsNpcEntity>) OsrsGeneratedContent.THRALL_GHOST_GREATER.get();
            case RESURRECT_LESSER_SKELETON -> (EntityType<OsrsNpcEntity>) OsrsGeneratedContent.THRALL_SKELETON_LESSER.get();
            case RESURRECT_SUPERIOR_SKELETON -> (EntityType<OsrsNpcEntity>) OsrsGeneratedContent.THRALL_SKELETON_SUPERIOR.get();
            case RESURRECT_GREATER_SKELETON -> (EntityType<OsrsNpcEntity>) OsrsGeneratedContent.THRALL_SKELETON_GREATER.get();
            case RESURRECT_LESSER_ZOMBIE -> (EntityType<OsrsNpcEntity>) OsrsGeneratedContent.THRALL_ZOMBIE_LESSER.get();
            case RESURRECT_SUPERIOR_ZOMBIE -> (EntityType<OsrsNpcEntity>) OsrsGeneratedContent.THRALL_ZOMBIE_SUPERIOR.get();
            case RESURRECT_GREATER_ZOMBIE -> (EntityType<OsrsNpcEntity>) OsrsGeneratedContent.THRALL_ZOMBIE_GREATER.get();
            default -> throw new IllegalArgumentException("Not a thrall spell: " + spell);
        };
    }
}
