/*
 * Implements a configurable spell or ranged projectile: callers build it with the chainable
 * configure and set methods, spawn it, and the server then moves it, checks hits and applies
 * damage, effects, area hits, pools and explosions before discarding it. Texture, gravity, spell
 * element and combat style are synced entity data so the client can fly it the same way and draw
 * its trails, while the rest of the state is server-side fields. Each tick either steers a
 * feeding-return shot toward one recorded NPC, or runs the widened NPC hit check, homing and range
 * limit. Every impact path (direct hit, block hit, range expiry) ends in discard, so a projectile
 * acts once.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.arena.TobFinalEncounterPlan;
import com.alsavia.anotherscape.arena.ZukShieldEncounter;
import com.alsavia.anotherscape.combat.CombatStyleVisuals;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.magic.ElementalWeaknesses;
import com.alsavia.anotherscape.magic.SpellElement;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class MagicProjectile extends ThrowableItemProjectile {
      /**
       * Persistent-data key whose mere presence switches the projectile into feeding-return mode;
       * tick, canHitEntity and onHit all branch on it through isXarpusFeedingReturn.
       */
      private static final String XARPUS_FEEDING_RETURN = "anotherscapeTobXarpusFeedingReturn";
    /**
     * Used by explodeOnImpact only after the shot has passed a barrier: it damages and knocks back
     * Mob instances only, so players and other non-mob entities near the blast take nothing.
     */
    private static final ExplosionDamageCalculator PVM_EXPLOSION = new ExplosionDamageCalculator() {
        @Override public boolean shouldDamageEntity(net.minecraft.world.level.Explosion explosion, Entity entity) {
            return entity instanceof Mob;
        }
        @Override public float getKnockbackMultiplier(Entity entity) {
            return entity instanceof Mob ? 1.0F : 0.0F;
        }
    };
    /**
     * Green dust given to lingering pools whose effect is poison or venom.
     */
    private static final net.minecraft.core.particles.DustParticleOptions POISON_POOL_PARTICLE =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.06F, 0.82F, 0.12F), 1.35F);

    /**
     * These four values are synced to clients; their starting values are set in defineSynchedData
     * and the setters below overwrite them on the server.
     */
    private static final EntityDataAccessor<String> DATA_TEXTURE_KEY =
            SynchedEntityData.defineId(MagicProjectile.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_GRAVITY =
            SynchedEntityData.defineId(MagicProjectile.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> DATA_SPELL_ELEMENT =
            SynchedEntityData.defineId(MagicProjectile.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_COMBAT_STYLE =
            SynchedEntityData.defineId(MagicProjectile.class, EntityDataSerializers.STRING);
    /**
     * Base damage before accessory and elemental adjustments in hitLiving; configureImpact clamps
     * it to zero or more.
     */
    private float impactDamage = 7.0F;
    private float explosionPower = 0.0F;
    private float ownerHealOnEntityHit = 0.0F;
    private double impactKnockback = 0.0D;
    private double areaRadius = 0.0D;
    /**
     * Serves both as a distance limit and, times 6, as a tick limit in hasExceededRange.
     */
    private int maxRangeBlocks = 12;
    /**
     * Launch point, captured on the first tick after movement so the range check measures from
     * where the projectile actually started.
     */
    private double startX;
    private double startY;
    private double startZ;
    private net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect;
    private int effectDuration;
    private int effectAmplifier;
    /**
     * Compared against nextFloat(), which lies in [0, 1), so a chance of 1.0 applies the effect on
     * every hit.
     */
    private float effectChance = 1.0F;
    private int teleportBlockDuration;
    private net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> lingeringPoolEffect;
    private int lingeringPoolDuration;
    private int lingeringPoolEffectDuration;
    private float lingeringPoolRadius;
    /**
     * Private copy of the weapon used for runic impact effects; EMPTY means no weapon.
     */
    private ItemStack runicEnchantmentSource = ItemStack.EMPTY;
    /**
     * Cleared by updateHomingFlight once the target dies or leaves this level, after which the
     * projectile flies ballistically.
     */
    private net.minecraft.world.entity.LivingEntity homingTarget;
    private double homingSpeed;
    private double homingTurn;
    /**
     * Set together by configureOlmFireTrap and cleared together by triggerOlmFireTrap, so the trap
     * fires at most once per projectile.
     */
    private UUID olmFireTrapTarget;
    private net.minecraft.core.BlockPos olmFireTrapPosition;
    private boolean suppressImpactParticles;
    /**
     * Stored only for outside readers through getProtectedDamageFraction; nothing in this class
     * uses it for damage.
     */
    private float protectedDamageFraction;
    /**
     * Set when a player's magic shot continues past a barrier block; from then on only Mob targets
     * can be hit or damaged and explosions use PVM_EXPLOSION.
     */
    private boolean passedPvmBarrier;

    /**
     * Registry constructor, used when the entity is created without an owner, as on the client.
     */
    public MagicProjectile(EntityType<? extends MagicProjectile> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Owner-aware constructor; the display item decides what the thrown item renders as.
     */
    public MagicProjectile(EntityType<? extends MagicProjectile> entityType, LivingEntity owner, Level level, ItemStack displayItem) {
        super(entityType, owner, level);
        this.setItem(displayItem);
    }

    /**
     * Defaults: orange texture, 0.045 gravity per tick, no element and MAGIC style, which is how
     * an unconfigured projectile behaves.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TEXTURE_KEY, "magic_projectile_orange");
        builder.define(DATA_GRAVITY, 0.045F);
        builder.define(DATA_SPELL_ELEMENT, SpellElement.NONE.name());
        builder.define(DATA_COMBAT_STYLE, RunicEnchantingLogic.CombatStyle.MAGIC.name());
    }

    /**
     * Negative inputs clamp to zero. A zero damage still lets the status effect apply in
     * hitLiving, because only the hurt call is skipped.
     */
    public MagicProjectile configureImpact(float impactDamage, float explosionPower, float ownerHealOnEntityHit, double areaRadius, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect, int effectDuration, int effectAmplifier) {
        this.impactDamage = Math.max(0.0F, impactDamage);
        this.explosionPower = Math.max(0.0F, explosionPower);
        this.ownerHealOnEntityHit = Math.max(0.0F, ownerHealOnEntityHit);
        this.areaRadius = Math.max(0.0D, areaRadius);
        this.effect = effect;
        this.effectDuration = Math.max(0, effectDuration);
        this.effectAmplifier = Math.max(0, effectAmplifier);
        return this;
    }

    /**
     * Clamps into [0, 1]; for example 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    public MagicProjectile configureEffectChance(float chance) {
        this.effectChance = Math.max(0.0F, Math.min(1.0F, chance));
        return this;
    }



    /**
     * The block is only applied when the owner is a player and the target a server player that
     * prayer did not protect.
     */
    public MagicProjectile configureTeleportBlock(int durationTicks) {
        this.teleportBlockDuration = Math.max(0, durationTicks);
        return this;
    }

    /**
     * Range is at least one block and negative gravity becomes zero; gravity goes into synced data
     * so client motion matches the server.
     */
    public MagicProjectile configureFlight(int maxRangeBlocks, double gravity) {
        this.maxRangeBlocks = Math.max(1, maxRangeBlocks);
        this.getEntityData().set(DATA_GRAVITY, (float) Math.max(0.0D, gravity));
        return this;
    }

    public MagicProjectile configureKnockback(double impactKnockback) {
        this.impactKnockback = Math.max(0.0D, impactKnockback);
        return this;
    }

    /**
     * Speed has a floor of 0.05 and the turn rate is kept in [0.01, 1]; a turn rate of 1 replaces
     * the velocity entirely with the target direction each tick.
     */
    public MagicProjectile configureHoming(net.minecraft.world.entity.LivingEntity target, double speed, double turnRate) {
        this.homingTarget = target;
        this.homingSpeed = Math.max(0.05D, speed);
        this.homingTurn = Math.max(0.01D, Math.min(1.0D, turnRate));
        return this;
    }

    /**
     * Records target UUID, heal amount, deadline game time and packed splat position in persistent
     * data, which puts the projectile into feeding-return mode. Homing is dropped and gravity
     * turned off because prepareXarpusFeedingReturn steers it directly every tick.
     */
    public MagicProjectile configureXarpusFeedingReturn(
            com.alsavia.anotherscape.entity.OsrsNpcEntity target, float healAmount, long deadline, net.minecraft.core.BlockPos sourceSplat) {
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.putUUID("Target", target.getUUID());
        data.putFloat("HealAmount", Math.max(0.0F, healAmount));
        data.putLong("Deadline", deadline);
        data.putLong("Source", sourceSplat.asLong());
        this.getPersistentData().put(XARPUS_FEEDING_RETURN, data);
        this.homingTarget = null;
        this.setNoGravity(true);
        return this.configureFlight(64, 0.0D);
    }

    /**
     * Captures the player's block position now, so the trap is placed where the player stood at
     * launch, not where they are at impact.
     */
    public MagicProjectile configureOlmFireTrap(net.minecraft.server.level.ServerPlayer target) {
        this.olmFireTrapTarget = target.getUUID();
        this.olmFireTrapPosition = target.blockPosition().immutable();
        this.homingTarget = null;
        return this;
    }

    /**
     * Each value has a floor (duration and effect duration 1 tick, radius 0.5) so a configured
     * pool is never degenerate.
     */
    public MagicProjectile configureLingeringPool(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> poolEffect,
            int poolDuration, int appliedEffectDuration, float poolRadius) {
        lingeringPoolEffect = poolEffect;
        lingeringPoolDuration = Math.max(1, poolDuration);
        lingeringPoolEffectDuration = Math.max(1, appliedEffectDuration);
        lingeringPoolRadius = Math.max(0.5F, poolRadius);
        return this;
    }

    /**
     * Null or blank keys fall back to the orange texture, matching the synced default.
     */
    public MagicProjectile setProjectileTexture(String textureKey) {
        this.getEntityData().set(DATA_TEXTURE_KEY, textureKey == null || textureKey.isBlank()
                ? "magic_projectile_orange" : textureKey);
        return this;
    }

    public MagicProjectile setSpellElement(SpellElement element) {
        // Stored by name because the synced field is a string; null maps to NONE.
        this.getEntityData().set(DATA_SPELL_ELEMENT, (element == null ? SpellElement.NONE : element).name());
        return this;
    }

    /**
     * Converts the synced name back through SpellElement.byName.
     */
    public SpellElement getSpellElement() {
        return SpellElement.byName(this.getEntityData().get(DATA_SPELL_ELEMENT));
    }

    public MagicProjectile configureCombatStyle(RunicEnchantingLogic.CombatStyle style) {
        // Null falls back to MAGIC, the same default getCombatStyle uses.
        this.getEntityData().set(DATA_COMBAT_STYLE, (style == null ? RunicEnchantingLogic.CombatStyle.MAGIC : style).name());
        return this;
    }


    public MagicProjectile configurePrayerChipDamage(float protectedDamageFraction) {
        // Clamped into [0, 1].
        this.protectedDamageFraction = Math.max(0.0F, Math.min(1.0F, protectedDamageFraction));
        return this;
    }

    public float getProtectedDamageFraction() {
        return protectedDamageFraction;
    }

    /**
     * Blank or unknown names decode as MAGIC rather than throwing, so a bad synced value still
     * renders and resolves.
     */
    public RunicEnchantingLogic.CombatStyle getCombatStyle() {
        String style = this.getEntityData().get(DATA_COMBAT_STYLE);
        if (style.isBlank()) {
            return RunicEnchantingLogic.CombatStyle.MAGIC;
        }
        try {
            return RunicEnchantingLogic.CombatStyle.valueOf(style);
        } catch (IllegalArgumentException exception) {
            return RunicEnchantingLogic.CombatStyle.MAGIC;
        }
    }

    /**
     * Disables the default impact particles in explodeOnImpact; an explosion still happens if
     * explosionPower is set.
     */
    public MagicProjectile suppressImpactParticles() {
        this.suppressImpactParticles = true;
        return this;
    }

    public MagicProjectile setRunicEnchantmentSource(ItemStack source) {
        // Copies the stack so later changes to the caller's stack do not alter impact effects.
        this.runicEnchantmentSource = source.isEmpty() ? ItemStack.EMPTY : source.copy();
        return this;
    }

    /**
     * Returns a copy so callers cannot mutate the stored weapon.
     */
    public ItemStack getSourceWeapon() {
        return runicEnchantmentSource.copy();
    }

    public String getProjectileTexture() {
        return this.getEntityData().get(DATA_TEXTURE_KEY);
    }

    /**
     * Item shown when no display item was given.
     */
    @Override protected Item getDefaultItem() {
        return MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get();
    }

    /**
     * Order matters: feeding-return steering runs before super.tick so the new velocity is used
     * for this tick's movement, and the widened hit is computed from the pre-move position and
     * velocity but applied only if the normal movement did not already remove the projectile.
     * Homing runs after movement and so shapes the next tick.
     */
    @Override public void tick() {
        boolean feedingReturn = this.isXarpusFeedingReturn();
        // When preparation fails the projectile was discarded or has already hit, so the rest of
        // the tick must not run.
        if (!this.level().isClientSide() && feedingReturn && !this.prepareXarpusFeedingReturn()) {
            return;
        }
        EntityHitResult expandedTargetHit = !this.level().isClientSide() && !feedingReturn
                ? this.expandedCombatTargetHit() : null;
        super.tick();
        if (!this.level().isClientSide() && !this.isRemoved() && expandedTargetHit != null) {
            this.onHit(expandedTargetHit);
        }
        if (this.isRemoved()) {
            return;
        }
        if (!this.level().isClientSide() && !feedingReturn) {
            this.updateHomingFlight();
        }
        // tickCount becomes 1 inside the first super.tick, so the launch point is recorded after
        // the first move and the range check starts from the next tick.
        if (this.tickCount == 1) {
            this.startX = this.getX();
            this.startY = this.getY();
            this.startZ = this.getZ();
        } else if (!this.level().isClientSide() && !feedingReturn && this.hasExceededRange()) {
            this.triggerOlmFireTrap();
            RunicEnchantingLogic.applyProjectileImpactEffects(
                    this.runicEnchantmentSource, this.getOwner(), this.level(), this.blockPosition());
            this.explodeOnImpact(null);
            this.discard();
            return;
        }
        // Client-only cosmetic trails keyed by texture, element and, for NPC owners, combat style.
        if (this.level().isClientSide() && "warped_sceptre_projectile".equals(this.getProjectileTexture())) {
            this.level().addParticle(ParticleTypes.SOUL, this.getX(), this.getY() + 0.25D, this.getZ(),
                    (this.random.nextDouble() - 0.5D) * 0.05D, 0.025D, (this.random.nextDouble() - 0.5D) * 0.05D);
            this.level().addParticle(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 0.25D, this.getZ(),
                    (this.random.nextDouble() - 0.5D) * 0.04D, 0.010D, (this.random.nextDouble() - 0.5D) * 0.04D);
        }
        if (this.level().isClientSide() && this.getSpellElement() != SpellElement.NONE) {
            this.spawnElementalTrail();
        }
        if (this.level().isClientSide() && this.getOwner() instanceof com.alsavia.anotherscape.entity.OsrsNpcEntity) {
            this.spawnCombatStyleTrail();
        }
    }

    /**
     * Sweeps the movement segment for NPCs that use an expanded combat target, inside a box
     * inflated by 4.75 blocks (radius plus one). Double.MAX_VALUE removes the distance cap. A
     * block clip along the same segment cancels the hit when a block is at least as close as the
     * entity hit point, so walls still stop the shot.
     */
    private EntityHitResult expandedCombatTargetHit() {
        Vec3 movement = this.getDeltaMovement();
        // A near-zero move has no segment to sweep.
        if (movement.lengthSqr() < 1.0e-8D) {
            return null;
        }
        Vec3 start = this.position();
        Vec3 end = start.add(movement);
        double radius = 3.75D;
        AABB search = this.getBoundingBox().expandTowards(movement).inflate(radius + 1.0D);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(this, start, end, search,
                candidate -> this.canHitEntity(candidate)
                        && candidate instanceof com.alsavia.anotherscape.entity.OsrsNpcEntity npc
                        && npc.usesExpandedCombatTarget(), Double.MAX_VALUE);
        if (entityHit == null) {
            return null;
        }
        HitResult blockHit = this.level().clip(
                new net.minecraft.world.level.ClipContext(start, end,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (blockHit.getType() != HitResult.Type.MISS
                && start.distanceToSqr(blockHit.getLocation()) <= start.distanceToSqr(entityHit.getLocation())) {
            return null;
        }
        return entityHit;
    }

    /**
     * Magic style emits one particle at half drift; any other style emits three at full drift, for
     * a denser, more spread trail.
     */
    private void spawnCombatStyleTrail() {
        RunicEnchantingLogic.CombatStyle style = this.getCombatStyle();
        if (style == null) {
            return;
        }
        DustParticleOptions particle = CombatStyleVisuals.particleFor(style);
        boolean magic = style == RunicEnchantingLogic.CombatStyle.MAGIC;
        double drift = magic ? 0.5D : 1.0D;
        int count = magic ? 1 : 3;
        for (int index = 0; index < count; index++) {
            this.level().addParticle(particle, this.getX(), this.getY() + 0.12D, this.getZ(),
                    (this.random.nextDouble() - 0.5D) * 0.055D * drift,
                    (this.random.nextDouble() - 0.5D) * 0.030D * drift,
                    (this.random.nextDouble() - 0.5D) * 0.055D * drift);
        }
    }

    /**
     * The switch must cover every element, so NONE has a case even though tick only calls this for
     * other elements.
     */
    private void spawnElementalTrail() {
        SimpleParticleType particle = switch (this.getSpellElement()) {
            case AIR -> ParticleTypes.CLOUD;
            case WATER -> ParticleTypes.SPLASH;
            case EARTH -> ParticleTypes.POOF;
            case FIRE -> ParticleTypes.FLAME;
            case SMOKE -> ParticleTypes.SMOKE;
            case SHADOW -> ParticleTypes.PORTAL;
            case BLOOD -> ParticleTypes.DAMAGE_INDICATOR;
            case ICE -> ParticleTypes.SNOWFLAKE;
            case SOUL, DEMONBANE -> ParticleTypes.SOUL_FIRE_FLAME;
            case LUNAR -> ParticleTypes.ENCHANT;
            case NONE -> ParticleTypes.ENCHANT;
        };
        this.level().addParticle(particle, this.getX(), this.getY() + 0.12D, this.getZ(),
                (this.random.nextDouble() - 0.5D) * 0.030D,
                (this.random.nextDouble() - 0.5D) * 0.020D,
                (this.random.nextDouble() - 0.5D) * 0.030D);
    }

    /**
     * Blends velocity toward the target centre: new = old × (1 − turn) + direction × speed × turn.
     * For example, turn 0.25, speed 1, old (1, 0, 0) and target straight along +z gives (0.75, 0,
     * 0.25).
     */
    private void updateHomingFlight() {
        if (this.homingTarget == null || !this.homingTarget.isAlive() || this.homingTarget.level() != this.level()) {
            this.homingTarget = null;
            return;
        }
        Vec3 desired = this.homingTarget.getBoundingBox().getCenter().subtract(this.position());
        // Within 0.01 blocks of the centre the direction cannot be normalised reliably, so
        // velocity is left as is.
        if (desired.lengthSqr() < 1.0e-4D) {
            return;
        }
        Vec3 redirected = desired.normalize().scale(this.homingSpeed);
        this.setDeltaMovement(this.getDeltaMovement().scale(1.0D - this.homingTurn).add(redirected.scale(this.homingTurn)));
    }

    private boolean isXarpusFeedingReturn() {
        return this.getPersistentData().contains(XARPUS_FEEDING_RETURN);
    }

    /**
     * Resolves the stored UUID only on the server and only to a living NPC of the feeding type;
     * anything else yields null, which callers treat as no target.
     */
    private com.alsavia.anotherscape.entity.OsrsNpcEntity xarpusFeedingTarget(net.minecraft.nbt.CompoundTag data) {
        if (!(this.level() instanceof ServerLevel level) || !data.hasUUID("Target")) {
            return null;
        }
        Entity target = level.getEntity(data.getUUID("Target"));
        return target instanceof com.alsavia.anotherscape.entity.OsrsNpcEntity npc && npc.isAlive()
                && npc.getType() == com.alsavia.anotherscape.generated.OsrsGeneratedContent.XARPUS_FEEDING.get()
                ? npc : null;
    }

    /**
     * The splat counts as blocked when any living, non-spectator player in the target's raid stage
     * is at an offset from the splat's block centre (0.5 added on x and z) that
     * xarpusBlocksExhumed accepts.
     */
    private boolean xarpusSourceBlocked(com.alsavia.anotherscape.entity.OsrsNpcEntity target, net.minecraft.nbt.CompoundTag data) {
        net.minecraft.core.BlockPos source = net.minecraft.core.BlockPos.of(data.getLong("Source"));
        int stage = target.getPersistentData().getInt("anotherscapeRaidStage");
        return ((ServerLevel) this.level()).players().stream().anyMatch(player ->
                player.isAlive() && !player.isSpectator()
                        && com.alsavia.anotherscape.arena.TobRaidFlow.isStageActive(player, stage)
                        && com.alsavia.anotherscape.arena.TobFinalEncounterPlan.xarpusBlocksExhumed(
                        player.getX() - source.getX() - 0.5D, player.getY() - source.getY(),
                        player.getZ() - source.getZ() - 0.5D));
    }

    /**
     * Returns true only when super.tick should run. It discards on a missing target, a reached
     * deadline or a blocked splat, and hits directly once inside the target's box inflated by 0.3,
     * so a slow final approach cannot overshoot.
     */
    private boolean prepareXarpusFeedingReturn() {
        net.minecraft.nbt.CompoundTag data = this.getPersistentData().getCompound(XARPUS_FEEDING_RETURN);
        com.alsavia.anotherscape.entity.OsrsNpcEntity target = this.xarpusFeedingTarget(data);
        if (target == null || this.level().getGameTime() >= data.getLong("Deadline")
                || this.xarpusSourceBlocked(target, data)) {
            this.discard();
            return false;
        }
        if (target.getBoundingBox().inflate(0.3D)
                .contains(this.position())) {
            this.onHit(new EntityHitResult(target, this.position()));
            return false;
        }
        Vec3 desired = target.getBoundingBox().getCenter().subtract(this.position());
        // Flight speed is derived once from the first distance and cached in the tag, so the
        // projectile keeps one constant speed rather than slowing as it nears.
        if (!data.contains("Speed")) {
            data.putDouble("Speed", TobFinalEncounterPlan.xarpusFeedingFlightSpeed(
                    desired.length()));
        }
        // Gravity is re-disabled every tick and velocity fully replaced, so the path is a straight
        // line to the target's current centre.
        this.setNoGravity(true);
        this.setDeltaMovement(desired.normalize().scale(data.getDouble("Speed")));
        return true;
    }

    /**
     * Reads the synced value so client and server apply the same gravity.
     */
    @Override protected double getDefaultGravity() {
        return this.getEntityData().get(DATA_GRAVITY);
    }

    /**
     * With the default 12 blocks the projectile expires once squared distance exceeds 144 or after
     * more than 72 ticks, whichever comes first.
     */
    private boolean hasExceededRange() {
        double dx = this.getX() - this.startX;
        double dy = this.getY() - this.startY;
        double dz = this.getZ() - this.startZ;
        return dx * dx + dy * dy + dz * dz > (double) this.maxRangeBlocks * this.maxRangeBlocks
                || this.tickCount > this.maxRangeBlocks * 6;
    }

    /**
     * In feeding mode only the recorded living feeding NPC can be hit; otherwise, after passing a
     * barrier, only Mob instances remain hittable.
     */
    @Override protected boolean canHitEntity(Entity entity) {
        if (this.isXarpusFeedingReturn()) {
            net.minecraft.nbt.CompoundTag data = this.getPersistentData().getCompound(XARPUS_FEEDING_RETURN);
            return entity instanceof com.alsavia.anotherscape.entity.OsrsNpcEntity npc
                    && npc.isAlive()
                    && npc.getType() == com.alsavia.anotherscape.generated.OsrsGeneratedContent.XARPUS_FEEDING.get()
                    && data.hasUUID("Target")
                    && entity.getUUID().equals(data.getUUID("Target"));
        }
        return super.canHitEntity(entity) && (!this.passedPvmBarrier || entity instanceof Mob);
    }

    /**
     * Applies only to block hits by player-owned magic-style shots. The client returns NONE and
     * leaves the decision to the server. If the collision helper returns a different result, the
     * shot has passed the barrier; a MISS result means it keeps flying with no impact.
     */
    @Override protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult result) {
        if (result instanceof BlockHitResult
                && result.getType() == HitResult.Type.BLOCK
                && this.getOwner() instanceof net.minecraft.world.entity.player.Player
                && this.getCombatStyle() == RunicEnchantingLogic.CombatStyle.MAGIC) {
            if (this.level().isClientSide()) {
                return ProjectileDeflection.NONE;
            }
            HitResult continued = PvmSpellCollision.continuePastBarrier(
                    this, (BlockHitResult) result, this::canHitEntity);
            if (continued != result) {
                this.passedPvmBarrier = true;
                result = continued;
            }
            if (result.getType() == HitResult.Type.MISS) {
                return ProjectileDeflection.NONE;
            }
        }
        return super.hitTargetOrDeflectSelf(result);
    }

    /**
     * Damage and effects run only on the server after the parent hit handling.
     */
    @Override protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (!this.level().isClientSide()) {
            this.hitLiving(result.getEntity());
        }
    }

    /**
     * Feeding returns heal only when xarpusFeedingReturnCanHeal approves the timing, direct hit
     * and blocked state, and are discarded either way. A Zuk shield interception discards with no
     * impact effects at all.
     */
    @Override protected void onHit(HitResult result) {
        if (this.isXarpusFeedingReturn()) {
            if (!this.isRemoved() && !this.level().isClientSide()) {
                net.minecraft.nbt.CompoundTag data = this.getPersistentData()
                        .getCompound(XARPUS_FEEDING_RETURN);
                com.alsavia.anotherscape.entity.OsrsNpcEntity target = this.xarpusFeedingTarget(data);
                if (target != null && TobFinalEncounterPlan.xarpusFeedingReturnCanHeal(
                        this.level().getGameTime(), data.getLong("Deadline"),
                        result instanceof EntityHitResult hit && hit.getEntity() == target,
                        this.xarpusSourceBlocked(target, data))) {
                    target.heal(data.getFloat("HealAmount"));
                }
            }
            this.discard();
            return;
        }
        if (!this.level().isClientSide()
                && ZukShieldEncounter.intercepts(this, result.getLocation())) {
            this.discard();
            return;
        }
        super.onHit(result);
        if (!this.level().isClientSide()) {
            Entity directHit = result instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
            this.triggerOlmFireTrap();
            // Runic impact effects run only for non-entity impacts, placed on the air side of a
            // block hit.
            if (directHit == null) {
                RunicEnchantingLogic.applyProjectileImpactEffects(
                        this.runicEnchantmentSource, this.getOwner(), this.level(), this.impactPosition(result));
            }
            this.spawnLingeringPool(result);
            // The direct-hit entity is excluded from the area sweep because onHitEntity has
            // already damaged it.
            this.explodeOnImpact(directHit);
        }
        this.discard();
    }

    /**
     * Fields are cleared before the lookup so the trap cannot fire twice even when both the range
     * and hit paths call this. The trap is created only if that player is online, in this level
     * and attackable.
     */
    private void triggerOlmFireTrap() {
        if (this.olmFireTrapTarget == null || this.olmFireTrapPosition == null
                || !(this.level() instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        UUID targetId = this.olmFireTrapTarget;
        net.minecraft.core.BlockPos trapPosition = this.olmFireTrapPosition;
        this.olmFireTrapTarget = null;
        this.olmFireTrapPosition = null;
        net.minecraft.server.level.ServerPlayer target =
                level.getServer().getPlayerList().getPlayer(targetId);
        if (target != null && target.level() == level && NpcCombatTargeting.canAttack(target)) {
            GreatOlmEncounter.createFireTrap(target, trapPosition);
        }
    }

    /**
     * For a block hit this is the neighbouring block on the struck face; otherwise the
     * projectile's own block.
     */
    private net.minecraft.core.BlockPos impactPosition(HitResult result) {
        return result instanceof BlockHitResult blockHit
                ? blockHit.getBlockPos().relative(blockHit.getDirection())
                : this.blockPosition();
    }

    /**
     * Searches down from the impact for up to 12 empty blocks to find ground and places the pool
     * in the block above it. Example: an entity hit at y 70 standing on a block at y 69 probes 70
     * (empty), then 69 (solid), so the pool sits at y 70. If no ground is found within the search,
     * no pool spawns.
     */
    private void spawnLingeringPool(HitResult result) {
        if (this.lingeringPoolEffect == null || this.lingeringPoolDuration <= 0
                || this.lingeringPoolEffectDuration <= 0) {
            return;
        }
        net.minecraft.core.BlockPos probe = result instanceof EntityHitResult entityHit
                ? entityHit.getEntity().blockPosition() : this.impactPosition(result);
        int remainingSearch = 12;
        // The decrement is evaluated last, so it only counts steps where the block really was
        // empty.
        while (probe.getY() > this.level().getMinBuildHeight()
                && this.level().isEmptyBlock(probe)
                && remainingSearch-- > 0) {
            probe = probe.below();
        }
        if (this.level().isEmptyBlock(probe)) {
            return;
        }
        net.minecraft.core.BlockPos poolPosition = probe.above();
        net.minecraft.world.entity.AreaEffectCloud pool = new net.minecraft.world.entity.AreaEffectCloud(
                this.level(), poolPosition.getX() + 0.5D,
                poolPosition.getY() + 0.05D, poolPosition.getZ() + 0.5D);
        if (this.getOwner() instanceof net.minecraft.world.entity.LivingEntity livingOwner) {
            pool.setOwner(livingOwner);
        }
        pool.setRadius(this.lingeringPoolRadius);
        pool.setDuration(this.lingeringPoolDuration);
        // Zero wait time makes the pool apply its effect at once.
        pool.setWaitTime(0);
        pool.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                this.lingeringPoolEffect, this.lingeringPoolEffectDuration));
        // Poison is matched by holder identity, venom by its registered effect value.
        if (this.lingeringPoolEffect
                == net.minecraft.world.effect.MobEffects.POISON
                || this.lingeringPoolEffect.value() == com.alsavia.anotherscape.herblore.HerbloreContent.VENOM.get()) {
            pool.setParticle(POISON_POOL_PARTICLE);
        }
        this.level().addFreshEntity(pool);
    }

    /**
     * Sequence of gates, then damage. After a barrier only mobs qualify, self-hits are ignored,
     * world-spawn PvP protection and NPC targeting rules can cancel the hit. Damage passes through
     * the accessory modifier, then elemental weakness, then hurt with a mob-projectile source.
     */
    private void hitLiving(Entity target) {
        if (this.passedPvmBarrier && !(target instanceof Mob)) {
            return;
        }
        Entity owner = this.getOwner();
        if (target instanceof LivingEntity livingTarget && owner instanceof LivingEntity livingOwner && target != owner) {
            if (livingOwner instanceof ServerPlayer attacker
                    && livingTarget instanceof ServerPlayer victim
                    && !WorldSpawnPvpProtection.canFight(attacker, victim)) {
                return;
            }
            if (livingOwner instanceof com.alsavia.anotherscape.entity.OsrsNpcEntity
                    && livingTarget instanceof Player player && !NpcCombatTargeting.canAttack(player)) {
                return;
            }
            float amuletAdjustedDamage = AccessoryEffects.modifyElementalSpellBaseDamage(
                    livingOwner, this.getSpellElement(), this.impactDamage);
            ElementalWeaknesses.DamageResult elementalDamage =
                    ElementalWeaknesses.apply(livingTarget, this.getSpellElement(), amuletAdjustedDamage);
            // Computed before damage; when prayer blocks the attack effect, the status effect and
            // teleport block are skipped but damage still lands.
            boolean prayerBlockedEffect = livingTarget instanceof ServerPlayer defender
                    && PrayerData.blocksAttackEffect(defender, this.getCombatStyle(),
                    livingOwner instanceof Player);
            boolean damaged = elementalDamage.damage() > 0.0F
                    && livingTarget.hurt(this.damageSources().mobProjectile(this, livingOwner), elementalDamage.damage());
            // Knockback, the weakness announcement and owner healing require damage actually
            // taken, so a zero or rejected hit gives none of them. The knockback direction is the
            // vector from target to owner on x and z.
            if (damaged && this.impactKnockback > 0.0D) {
                livingTarget.knockback(this.impactKnockback,
                        livingOwner.getX() - livingTarget.getX(),
                        livingOwner.getZ() - livingTarget.getZ());
            }
            if (!prayerBlockedEffect) {
                this.applyEffect(livingTarget);
                if (this.teleportBlockDuration > 0
                        && livingOwner instanceof net.minecraft.world.entity.player.Player caster
                        && livingTarget instanceof net.minecraft.server.level.ServerPlayer teleportTarget) {
                    TeleportBlockData.apply(teleportTarget, caster, this.teleportBlockDuration);
                }
            }
            if (damaged) {
                ElementalWeaknesses.announceWeakness(livingTarget, livingOwner, elementalDamage);
            }
            if (damaged && this.ownerHealOnEntityHit > 0.0F) {
                livingOwner.heal(this.ownerHealOnEntityHit);
            }
        }
    }

    /**
     * Area hits go through hitLiving, so every gate and modifier applies to each entity in the
     * projectile box inflated by areaRadius, except the owner and the direct hit.
     */
    private void explodeOnImpact(Entity directHit) {
        if (this.areaRadius > 0.0D) {
            Entity owner = this.getOwner();
            for (LivingEntity living : this.level().getEntitiesOfClass(
                    LivingEntity.class, this.getBoundingBox().inflate(this.areaRadius),
                    living -> living.isAlive() && living != owner && living != directHit)) {
                this.hitLiving(living);
            }
        }
        if (this.explosionPower > 0.0F) {
            // The explosion breaks no blocks and starts no fire; after a barrier PVM_EXPLOSION
            // limits it to mobs, otherwise the default calculator is used.
            this.level().explode(this, null,
                    this.passedPvmBarrier ? PVM_EXPLOSION : null,
                    this.position(), this.explosionPower, false, Level.ExplosionInteraction.NONE);
        } else if (!this.suppressImpactParticles) {
            if (this.getCombatStyle() == RunicEnchantingLogic.CombatStyle.MAGIC
                    && this.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.DRAGON_BREATH, this.getX(), this.getY(), this.getZ(),
                        12, 0.18D, 0.18D, 0.18D, 0.025D);
            } else {
                this.level().levelEvent(2006, this.blockPosition(), 0);
            }
        }
    }

    /**
     * The effect applies when one is configured, its duration is positive and the random roll
     * passes effectChance.
     */
    private void applyEffect(LivingEntity target) {
        if (this.effect != null && this.effectDuration > 0 && this.random.nextFloat() <= this.effectChance) {
            target.addEffect(new MobEffectInstance(this.effect, this.effectDuration, this.effectAmplifier));
        }
    }
}
