/*
 * Runs the server-side, per-tick special attacks of several bosses. tick skips client copies and
 * player pets, hands a few bosses to their own encounter classes, runs three shared tickers, then
 * switches on the entity-type path to a boss-specific routine. Every timer, phase and flag lives
 * in the boss's persistent CompoundTag under namespaced keys. Most timers are counted down one
 * step per call by ready, so a timer only advances on calls where its check is actually reached.
 * Summons carry a kind flag and their owner's UUID string, and box scans through ownedSummon find
 * them again each tick. Projectile attacks go through launchAt or launchArc into launch, which
 * builds, aims and adds a MagicProjectile and returns it for further configuration.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModSounds;
import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.arena.ToaWardenEncounter;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.List;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Countdowns here are decremented once per call to tick, so every duration below is a number of
 * calls; these equal server ticks when tick runs once per entity tick.
 */
final class BossEncounterMechanics {
    /**
     * Keys for Verzik's death-ball state in the boss's persistent data: the armed flag, the packed
     * gold block position, the remaining countdown, the impact point as three doubles, whether the
     * falling visual was launched, the gap before the next ball and whether the low-health tornado
     * has appeared.
     */
    private static final String VERZIK_BLAST_TICKS = "anotherscape.verzik_blast_ticks";
    private static final String VERZIK_BLOCK_POS = "anotherscape.verzik_safe_block";
    private static final String VERZIK_HAS_BLOCK = "anotherscape.verzik_has_safe_block";
    private static final String VERZIK_BLAST_TARGET_X = "anotherscape.verzik_blast_target_x";
    private static final String VERZIK_BLAST_TARGET_Y = "anotherscape.verzik_blast_target_y";
    private static final String VERZIK_BLAST_TARGET_Z = "anotherscape.verzik_blast_target_z";
    private static final String VERZIK_FALL_VISUAL_SPAWNED = "anotherscape.verzik_fall_visual_spawned";
    private static final String VERZIK_BLOCK_COOLDOWN = "anotherscape.verzik_block_cooldown";
    private static final String VERZIK_TORNADO_SPAWNED = "anotherscape.verzik_tornado_spawned";
    /**
     * Cooldown keys; each holds how many ready checks remain before it returns true, and 0 or
     * absent means ready now.
     */
    private static final String WARDEN_ROCK_COOLDOWN = "anotherscape.warden_rock_cooldown";
    private static final String BABA_BOULDER_COOLDOWN = "anotherscape.baba_boulder_cooldown";
    private static final String HUNLLEF_TORNADO_COOLDOWN = "anotherscape.hunllef_tornado_cooldown";
    /**
     * Nightmare state: the current phase, the transition countdown and how many sleepwalkers
     * reached the boss during the current transition.
     */
    private static final String NIGHTMARE_PHASE = "anotherscape.nightmare_phase";
    private static final String NIGHTMARE_TRANSITION_TICKS = "anotherscape.nightmare_transition_ticks";
    private static final String NIGHTMARE_SLEEPWALKERS_REACHED = "anotherscape.nightmare_sleepwalkers_reached";
    private static final String NIGHTMARE_HUSK_COOLDOWN = "anotherscape.nightmare_husk_cooldown";
    private static final String NIGHTMARE_PARASITE_COOLDOWN = "anotherscape.nightmare_parasite_cooldown";
    private static final String NIGHTMARE_CLAWS_COOLDOWN = "anotherscape.nightmare_claws_cooldown";
    /**
     * Boolean kind tags written into a summon's own persistent data; ownedSummon pairs one with
     * SUMMON_OWNER_TAG to find one boss's summons of that kind.
     */
    private static final String NIGHTMARE_SLEEPWALKER_TAG = "anotherscapeNightmareSleepwalker";
    private static final String NIGHTMARE_PARASITE_TAG = "anotherscapeNightmareParasite";
    private static final String NIGHTMARE_HUSK_MAGIC_TAG = "anotherscapeNightmareMagicHusk";
    private static final String NIGHTMARE_HUSK_RANGED_TAG = "anotherscapeNightmareRangedHusk";
    /**
     * Stored on each husk rather than on the boss, so every husk keeps its own attack timer.
     */
    private static final String NIGHTMARE_HUSK_ATTACK_COOLDOWN = "anotherscape.nightmare_husk_attack_cooldown";
    /**
     * Holds the owner boss's UUID as a string on every summon made by spawnSummon.
     */
    private static final String SUMMON_OWNER_TAG = "anotherscapeBossSummonOwner";
    private static final String AMOX_STANDARD_COOLDOWN = "anotherscape.amox_standard_cooldown";
    private static final String AMOX_SPECIAL_COOLDOWN = "anotherscape.amox_special_cooldown";
    /**
     * Which special Amoxliatl uses next; when the key is absent, the next special is unstable ice.
     */
    private static final String AMOX_NEXT_UNSTABLE = "anotherscape.amox_next_unstable";
    private static final String AMOX_UNSTABLE_ICE_TAG = "anotherscapeAmoxUnstableIce";
    /**
     * Game time at which an unstable ice patch was spawned; tickUnstableIce bursts it 180 game
     * ticks later.
     */
    private static final String AMOX_ICE_CREATED_TAG = "anotherscapeAmoxIceCreated";
    /**
     * Duke Sucellus vent cycle keys: cooldown, warmup countdown, active countdown and the selected
     * pattern, 0 to 2.
     */
    private static final String DUKE_VENT_COOLDOWN = "anotherscape.duke_vent_cooldown";
    private static final String DUKE_VENT_WARMUP_TICKS = "anotherscape.duke_vent_warmup_ticks";
    private static final String DUKE_VENT_ACTIVE_TICKS = "anotherscape.duke_vent_active_ticks";
    private static final String DUKE_VENT_PATTERN = "anotherscape.duke_vent_pattern";
    private static final String VERZIK_DEATH_BALL_TEXTURE = "cache_boss_1483";
    /**
     * A ball is armed with 250 ticks, and the falling visual launches once the count is at or
     * below 205, that is 45 ticks after arming.
     */
    private static final int VERZIK_DEATH_BALL_TICKS = 250;
    private static final int VERZIK_DEATH_BALL_FALL_TICK = 205;
    /**
     * Kept squared so it compares directly with squared distances: anything within 3.5 blocks of
     * the gold block's centre is spared.
     */
    private static final double VERZIK_SAFE_BLOCK_DISTANCE_SQR = 3.5D * 3.5D;
    /**
     * Warmup and active lengths of one vent cycle, in ticks.
     */
    private static final int DUKE_VENT_WARMUP_DURATION = 30;
    private static final int DUKE_VENT_ACTIVE_DURATION = 80;

    /**
     * The boss room has nine vents in a square 3x3 pattern.
     */
    private static final int[][] DUKE_FLOOR_VENTS = {
        {3036, 6442}, {3039, 6442}, {3042, 6442},
        {3036, 6446}, {3039, 6446}, {3042, 6446},
        {3036, 6450}, {3039, 6450}, {3042, 6450}
    };

    private BossEncounterMechanics() {
    }

    /**
     * Order matters here. Client copies and player pets never run mechanics. The Hueycoatl tail
     * check comes before the death check, so the tail still ticks while dying. Bosses managed by
     * ToaWardenEncounter get only that tick. Every other boss with a registry key runs the three
     * shared tickers before its per-type routine.
     */
    static void tick(OsrsNpcEntity boss) {
        if (boss.level().isClientSide() || boss.isPlayerPet()) {
            return;
        }
        if (HueycoatlEncounter.isTail(boss)) {
            HueycoatlEncounter.tickTail(boss);
            return;
        }
        if (boss.isDeadOrDying()) {
            return;
        }
        if (ToaWardenEncounter.manages(boss)) {
            ToaWardenEncounter.tick(boss);
            return;
        }

        // The registry path, for example "verzik", selects the routine below; a type without a key
        // stops here.
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
        if (key == null) {
            return;
        }
        LeagueEchoBosses.tick(boss);
        PvmEncounterMechanics.tickBoss(boss);
        WikiBossMechanics.tick(boss);
        switch (key.getPath()) {
            case "verzik" -> tickVerzik(boss);
            case "tumekens_warden", "damaged_tumekens_warden" -> tickWardenRock(boss);
            case "elidinis_warden" -> tickWardenRock(boss);
            case "damaged_elidinis_warden" -> tickWardenRock(boss);
            case "corrupted_hunllef", "hunllef_normal_gauntlet" -> tickHunllefTornado(boss);
            case "nightmare" -> tickNightmare(boss);
            case "amoxliatl" -> tickAmoxliatl(boss);
            case "duke_sucellus" -> tickDukeVents(boss);
            case "hueycoatl" -> HueycoatlEncounter.tick(boss);
            case "lowerniel_drakan" -> LowernielDrakanEncounter.tick(boss);
            case "kephri", "soldier_scarab", "spitting_scarab", "arcane_scarab", "agile_scarab", "toa_scarab_swarm" ->
                KephriEncounter.tick(boss);
            case "akkha" -> AkkhaEncounter.tick(boss);
            // Baba has a case but runs nothing beyond the shared tickers above.
            case "baba" -> {
            }
            // Sarachnis spawns two 24-health spiders at scale 0.72 when health first falls to 66%,
            // and two more at 33%.
            case "sarachnis" -> tickThresholdSummons(boss, "sarachnis", new double[] {0.66D, 0.33D}, OsrsGeneratedContent.GIANT_SPIDER.get(), 2, "Sarachnis spider", 24.0F, 0.72F);
            default -> {
            }
        }
    }

    /**
     * The blast countdown advances before the target check, so an armed death ball still lands
     * after the target dies or is lost.
     */
    private static void tickVerzik(OsrsNpcEntity boss) {
        ServerLevel level = (ServerLevel) boss.level();
        CompoundTag state = boss.getPersistentData();
        tickVerzikBlast(level, boss, state);
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }

        // At or below 20% health this spawns one tornado for the whole fight; the flag stays in
        // persistent data, so it never repeats.
        if (healthFraction(boss) <= 0.20D && !state.getBoolean(VERZIK_TORNADO_SPAWNED)) {
            spawnPersistentVerzikTornado(level, boss, target);
            state.putBoolean(VERZIK_TORNADO_SPAWNED, true);
            level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.WITCH_THROW, SoundSource.HOSTILE, 0.7F, 0.65F);
            boss.triggerBossAttackAnimation();
        }

        // Because of short-circuiting, the 160 block cooldown only counts down while no ball is
        // armed. The gap is therefore measured from the previous blast, not from its arming.
        if (!state.getBoolean(VERZIK_HAS_BLOCK) && ready(state, VERZIK_BLOCK_COOLDOWN)) {
            // When no gold block can be placed, nothing is armed and the attempt repeats on the
            // next call, since the cooldown is still at zero.
            BlockPos safeBlock = placeSafeGoldBlock(level, boss, target);
            if (safeBlock != null) {
                state.putBoolean(VERZIK_HAS_BLOCK, true);
                state.putLong(VERZIK_BLOCK_POS, safeBlock.asLong());
                // The first impact point is the target's current centre; tickVerzikBlast keeps
                // moving it once the fall visual starts.
                storeVerzikBlastTarget(state, target.getBoundingBox().getCenter());
                state.putBoolean(VERZIK_FALL_VISUAL_SPAWNED, false);
                state.putInt(VERZIK_BLAST_TICKS, VERZIK_DEATH_BALL_TICKS);
                state.putInt(VERZIK_BLOCK_COOLDOWN, 160);
                launchVerzikDeathBallRise(level, boss);
                level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), ModSounds.VERZIK_DEATH_BALL.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
                boss.triggerBossAttackAnimation();
            }
        }
    }

    /**
     * Counts the armed ball down by one per call. From 250 down to 2 it only decrements, launching
     * the falling visual at 205 and from then on re-storing the live target centre each call. The
     * call that reads 1 or less resolves the blast, so a ball armed at 250 lands on the 250th call
     * after arming.
     */
    private static void tickVerzikBlast(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        if (!state.getBoolean(VERZIK_HAS_BLOCK)) {
            return;
        }
        int remaining = state.getInt(VERZIK_BLAST_TICKS);
        if (remaining > 1) {
            // At 205 the falling ball is sent toward where the target is now, and that point
            // becomes the stored impact point.
            if (remaining <= VERZIK_DEATH_BALL_FALL_TICK && !state.getBoolean(VERZIK_FALL_VISUAL_SPAWNED)) {
                Vec3 targetPosition = currentVerzikTargetPosition(boss, state);
                storeVerzikBlastTarget(state, targetPosition);
                launchVerzikDeathBallFall(level, boss, targetPosition);
                state.putBoolean(VERZIK_FALL_VISUAL_SPAWNED, true);
            } else if (state.getBoolean(VERZIK_FALL_VISUAL_SPAWNED)) {
                storeVerzikBlastTarget(state, currentVerzikTargetPosition(boss, state));
            }
            state.putInt(VERZIK_BLAST_TICKS, remaining - 1);
            return;
        }

        BlockPos safeBlock = BlockPos.of(state.getLong(VERZIK_BLOCK_POS));
        Vec3 safeCenter = Vec3.atCenterOf(safeBlock);
        Vec3 impactCenter = storedVerzikBlastTarget(state);
        // The block counts as cover only while it is still gold; a broken or replaced block
        // protects no one.
        boolean safeBlockActive = level.getBlockState(safeBlock).is(Blocks.GOLD_BLOCK);
        // A 9 x 6 x 9 box centred on the impact point, reaching 4.5 blocks to each side
        // horizontally and 3 up and down.
        AABB blastArea = AABB.ofSize(impactCenter, 9.0D, 6.0D, 9.0D);
        List<LivingEntity> candidates = level.getEntitiesOfClass(
            LivingEntity.class,
            blastArea,
            entity -> entity.isAlive() && entity != boss);
        for (LivingEntity candidate : candidates) {
            // Example: with the block centre at (10.5, 65.5, 10.5), a player at (12, 65, 12) is
            // 4.75 squared (about 2.18 blocks) away and takes nothing. One at (14, 65, 10.5) is
            // 12.5 squared (about 3.54 blocks) away and takes the hit.
            if (safeBlockActive && candidate.position().distanceToSqr(safeCenter) <= VERZIK_SAFE_BLOCK_DISTANCE_SQR) {
                continue;
            }
            // Deals 30 magic damage to every other living entity in the box, mobs included, not
            // only players.
            candidate.hurt(level.damageSources().magic(), 30.0F);
        }

        level.sendParticles(ParticleTypes.EXPLOSION, impactCenter.x, impactCenter.y + 0.35D,
            impactCenter.z, 14, 1.8D, 0.8D, 1.8D, 0.02D);
        // The block is removed only if it is still gold, so a block that replaced it is left
        // alone.
        if (safeBlockActive) {
            level.setBlock(safeBlock, Blocks.AIR.defaultBlockState(), 11);
        }
        // Clearing these keys disarms the ball; without the armed flag, tickVerzik may place a new
        // block once its cooldown has run out.
        state.remove(VERZIK_HAS_BLOCK);
        state.remove(VERZIK_BLOCK_POS);
        state.remove(VERZIK_BLAST_TICKS);
        state.remove(VERZIK_BLAST_TARGET_X);
        state.remove(VERZIK_BLAST_TARGET_Y);
        state.remove(VERZIK_BLAST_TARGET_Z);
        state.remove(VERZIK_FALL_VISUAL_SPAWNED);
    }

    /**
     * Throws one arced rock every 91 checks while a live target exists. launchArc takes effect,
     * ticks, amplifier, knockback, arc, speed and gravity in that order, so this rock deals 12
     * damage over area 2.5, applies slowness amplifier 4 for 70 ticks, with knockback 3, arc 1.0,
     * speed 0.55 and gravity 0.048.
     */
    private static void tickWardenRock(OsrsNpcEntity boss) {
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        CompoundTag state = boss.getPersistentData();
        if (!ready(state, WARDEN_ROCK_COOLDOWN)) {
            return;
        }
        ServerLevel level = (ServerLevel) boss.level();
        launchArc(level, boss, target.getBoundingBox().getCenter(), "cache_boss_289", 12.0F, 2.5D,
            "slowness", 70, 4, 3.0D, 1.0D, 0.55F, 0.048D)
            .configureCombatStyle(RunicEnchantingLogic.CombatStyle.RANGED);
        // A cooldown of 90 makes ready return false on the next 90 checks and true on the 91st.
        state.putInt(WARDEN_ROCK_COOLDOWN, 90);
        boss.triggerBossAttackAnimation();
    }

    /**
     * The same rock throw as the wardens, lighter: 10 damage, area 2.25, slowness amplifier 2 for
     * 50 ticks, knockback 3.25 and a 72 cooldown.
     */
    private static void tickBabaBoulders(OsrsNpcEntity boss) {
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        CompoundTag state = boss.getPersistentData();
        if (!ready(state, BABA_BOULDER_COOLDOWN)) {
            return;
        }
        ServerLevel level = (ServerLevel) boss.level();
        launchArc(level, boss, target.getBoundingBox().getCenter(), "cache_boss_289", 10.0F, 2.25D,
            "slowness", 50, 2, 3.25D, 0.85D, 0.52F, 0.045D)
            .configureCombatStyle(RunicEnchantingLogic.CombatStyle.RANGED);
        state.putInt(BABA_BOULDER_COOLDOWN, 72);
        boss.triggerBossAttackAnimation();
    }

    /**
     * Only active at or below 10% health; above that the cooldown is never consumed, so the first
     * tornado comes on the first check after crossing the threshold.
     */
    private static void tickHunllefTornado(OsrsNpcEntity boss) {
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive() || healthFraction(boss) > 0.10D) {
            return;
        }
        CompoundTag state = boss.getPersistentData();
        if (!ready(state, HUNLLEF_TORNADO_COOLDOWN)) {
            return;
        }
        // launchAt aims at the target's box centre with zero arc and gravity. Homing then steers
        // the shot toward the target, and prayer chip damage is set to 1.
        launchAt((ServerLevel) boss.level(), boss, target, "cache_boss_1711", 8.0F, 1.5D, 0.0D,
            "slowness", 60, 1, 0.0D, 0.38F, 0.0D, 48, 0.0D)
            .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC)
            .configurePrayerChipDamage(1.0F)
            .configureHoming(target, 0.40D, 0.18D);
        state.putInt(HUNLLEF_TORNADO_COOLDOWN, 80);
        boss.triggerBossAttackAnimation();
    }

    /**
     * The three summon tickers run on every call, even during a transition or without a target, so
     * sleepwalkers and parasites keep moving; husks still need the boss's target inside their own
     * tick.
     */
    private static void tickNightmare(OsrsNpcEntity boss) {
        ServerLevel level = (ServerLevel) boss.level();
        CompoundTag state = boss.getPersistentData();
        tickNightmareSleepwalkers(level, boss, state);
        tickNightmareHusks(level, boss);
        tickNightmareParasites(level, boss);

        // While a transition counts down, the boss does nothing else. The call that reads 1
        // finishes it, so a 120 transition ends on the 120th call after it began.
        int transitionTicks = state.getInt(NIGHTMARE_TRANSITION_TICKS);
        if (transitionTicks > 0) {
            if (transitionTicks == 1) {
                finishNightmareTransition(level, boss, state);
            } else {
                state.putInt(NIGHTMARE_TRANSITION_TICKS, transitionTicks - 1);
            }
            return;
        }

        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        int phase = state.getInt(NIGHTMARE_PHASE);
        // The stored phase trails a phase counter in persistent data that this file never writes.
        // Whenever that counter is ahead, the next phase's transition starts and the rest of this
        // call is skipped. Phases advance one at a time, so a counter two ahead runs two
        // transitions back to back.
        if (phase < state.getInt("anotherscape.pvm.totemPhase")) {
            beginNightmareTransition(level, boss, state, phase + 1);
            return;
        }

        // The claw arc aims at the target's feet rather than its box centre, and it is styled as
        // melee.
        if (ready(state, NIGHTMARE_CLAWS_COOLDOWN)) {
            launchArc(level, boss, target.position(), "cache_boss_2007", 13.0F, 2.75D,
                "slowness", 70, 1, 1.2D, 0.75D, 0.52F, 0.040D)
                .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MELEE);
            state.putInt(NIGHTMARE_CLAWS_COOLDOWN, 150);
            boss.triggerBossAttackAnimation();
        }
        // Because of short-circuiting, the husk cooldown only counts down in phase 0 and the
        // parasite cooldown only from phase 1 on; the inactive branch keeps its timer frozen.
        if (phase == 0 && ready(state, NIGHTMARE_HUSK_COOLDOWN)) {
            spawnNightmareHusks(level, boss, target);
            state.putInt(NIGHTMARE_HUSK_COOLDOWN, 260);
        } else if (phase >= 1 && ready(state, NIGHTMARE_PARASITE_COOLDOWN)) {
            spawnNightmareParasite(level, boss, target);
            state.putInt(NIGHTMARE_PARASITE_COOLDOWN, 240);
        }
        // From phase 2, every 100 game ticks, attackable players within 28 blocks of the boss's
        // box get 45 ticks of Darkness. The timing follows level game time, so it is not offset
        // per boss.
        if (phase >= 2 && level.getGameTime() % 100L == 0L) {
            for (ServerPlayer player : level.getEntitiesOfClass(
                ServerPlayer.class,
                boss.getBoundingBox().inflate(28.0D),
                NpcCombatTargeting::canAttack)) {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 45, 0));
            }
        }
    }

    /**
     * Starts a 120-tick transition into the given phase: the boss turns invulnerable, the reach
     * count resets, and phase + 1 sleepwalkers spawn evenly on a circle of radius 18, turned by
     * phase times 36 degrees. Example: phase 1 gives two walkers, at 36 and 216 degrees.
     */
    private static void beginNightmareTransition(
            ServerLevel level,
            OsrsNpcEntity boss,
            CompoundTag state,
            int phase) {
        state.putInt(NIGHTMARE_PHASE, phase);
        state.putInt(NIGHTMARE_TRANSITION_TICKS, 120);
        state.putInt(NIGHTMARE_SLEEPWALKERS_REACHED, 0);
        boss.setInvulnerable(true);
        int count = phase + 1;
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2.0D * index / count + phase * Math.PI / 5.0D;
            OsrsNpcEntity walker = spawnSummon(level, boss, OsrsGeneratedContent.NIGHTMARE_SLEEPWALKER.get(),
                boss.getX() + Math.cos(angle) * 18.0D, boss.getZ() + Math.sin(angle) * 18.0D,
                "Sleepwalker", 10.0F, 1.0F, null, false);
            // Only tagged walkers are tracked by tickNightmareSleepwalkers; a failed spawn simply
            // lowers the most the reach count can become.
            if (walker != null) {
                walker.getPersistentData().putBoolean(NIGHTMARE_SLEEPWALKER_TAG, true);
            }
        }
        level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.0F, 0.62F);
    }

    /**
     * Every walker has its target cleared each call, so it walks to the boss instead of fighting.
     * Any walker within squared distance 10 (about 3.16 blocks) is counted and discarded in the
     * same step, so it is never counted twice.
     */
    private static void tickNightmareSleepwalkers(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        List<OsrsNpcEntity> walkers = level.getEntitiesOfClass(
            OsrsNpcEntity.class,
            boss.getBoundingBox().inflate(32.0D),
            candidate -> ownedSummon(candidate, boss, NIGHTMARE_SLEEPWALKER_TAG));
        for (OsrsNpcEntity walker : walkers) {
            walker.setTarget(null);
            walker.getNavigation().moveTo(boss, 0.42D);
            if (walker.distanceToSqr(boss) <= 10.0D) {
                state.putInt(NIGHTMARE_SLEEPWALKERS_REACHED, state.getInt(NIGHTMARE_SLEEPWALKERS_REACHED) + 1);
                walker.discard();
            }
        }
    }

    /**
     * Ends the transition: removes the countdown, makes the boss vulnerable and writes a
     * vulnerable-until game time 100 ticks ahead. It then hits attackable players within 32 blocks
     * for min(60, 8 + 13 x reached) magic damage: 1 walker deals 21, 2 deal 34, 3 deal 47, and 4
     * or more hit the 60 cap. No damage is dealt when none reached the boss.
     */
    private static void finishNightmareTransition(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        state.remove(NIGHTMARE_TRANSITION_TICKS);
        boss.setInvulnerable(false);
        state.putLong("anotherscape.pvm.vulnerable", level.getGameTime() + 100L);
        int reached = state.getInt(NIGHTMARE_SLEEPWALKERS_REACHED);
        if (reached > 0) {
            float damage = Math.min(60.0F, 8.0F + reached * 13.0F);
            for (ServerPlayer player : level.getEntitiesOfClass(
                ServerPlayer.class,
                boss.getBoundingBox().inflate(32.0D),
                NpcCombatTargeting::canAttack)) {
                player.hurt(level.damageSources().magic(), damage);
            }
        }
        // Walkers still alive within 40 blocks are removed, so none carry over into the next
        // phase's count.
        level.getEntitiesOfClass(OsrsNpcEntity.class, boss.getBoundingBox().inflate(40.0D),
            candidate -> ownedSummon(candidate, boss, NIGHTMARE_SLEEPWALKER_TAG)).forEach(Entity::discard);
        level.sendParticles(ParticleTypes.SONIC_BOOM, boss.getX(), boss.getEyeY(), boss.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Places one magic and one ranged husk 2 blocks either side of the target along X, at the
     * boss's height, each with 20 health and no target of its own.
     */
    private static void spawnNightmareHusks(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        OsrsNpcEntity magic = spawnSummon(level, boss, OsrsGeneratedContent.NIGHTMARE_HUSK_MAGIC.get(),
            target.getX() + 2.0D, target.getZ(), "Magic Husk", 20.0F, 1.0F, null, false);
        OsrsNpcEntity ranged = spawnSummon(level, boss, OsrsGeneratedContent.NIGHTMARE_HUSK_RANGED.get(),
            target.getX() - 2.0D, target.getZ(), "Ranged Husk", 20.0F, 1.0F, null, false);
        if (magic != null) {
            magic.getPersistentData().putBoolean(NIGHTMARE_HUSK_MAGIC_TAG, true);
        }
        if (ranged != null) {
            ranged.getPersistentData().putBoolean(NIGHTMARE_HUSK_RANGED_TAG, true);
        }
        level.playSound(null, target.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 0.8F, 0.7F);
    }

    /**
     * Each owned husk has its target cleared and turns toward the boss's target, then fires from
     * itself on its own 70 cooldown. Both husk kinds deal 9 damage over area 0.75 for 60 ticks at
     * amplifier 0, with knockback 0.4, speed 0.70, range 36 and no arc.
     */
    private static void tickNightmareHusks(ServerLevel level, OsrsNpcEntity boss) {
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        List<OsrsNpcEntity> husks = level.getEntitiesOfClass(
            OsrsNpcEntity.class,
            boss.getBoundingBox().inflate(36.0D),
            candidate -> ownedSummon(candidate, boss, NIGHTMARE_HUSK_MAGIC_TAG)
                || ownedSummon(candidate, boss, NIGHTMARE_HUSK_RANGED_TAG));
        for (OsrsNpcEntity husk : husks) {
            husk.setTarget(null);
            husk.getLookControl().setLookAt(target, 30.0F, husk.getMaxHeadXRot());
            if (!ready(husk.getPersistentData(), NIGHTMARE_HUSK_ATTACK_COOLDOWN)) {
                continue;
            }
            // The kind comes from the husk's tag: a magic husk fires a weakness bolt styled as
            // magic, and any husk without that tag fires a slowness bolt styled as ranged.
            boolean magic = husk.getPersistentData().getBoolean(NIGHTMARE_HUSK_MAGIC_TAG);
            launchAt(level, husk, target, magic ? "cache_boss_2007" : "cache_boss_1999",
                9.0F, 0.75D, 0.0D, magic ? "weakness" : "slowness", 60, 0,
                0.4D, 0.70F, 0.0D, 36, 0.0D)
                .configureCombatStyle(magic ? RunicEnchantingLogic.CombatStyle.MAGIC
                    : RunicEnchantingLogic.CombatStyle.RANGED);
            husk.triggerBossAnimation(magic ? "mage" : "range", 22);
            husk.getPersistentData().putInt(NIGHTMARE_HUSK_ATTACK_COOLDOWN, 70);
        }
    }

    /**
     * The parasite appears at the target's position with 40 health; tickNightmareParasites then
     * walks it to the boss.
     */
    private static void spawnNightmareParasite(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        OsrsNpcEntity parasite = spawnSummon(level, boss, OsrsGeneratedContent.NIGHTMARE_PARASITE.get(),
            target.getX(), target.getZ(), "Parasite", 40.0F, 1.0F, null, false);
        if (parasite != null) {
            parasite.getPersistentData().putBoolean(NIGHTMARE_PARASITE_TAG, true);
        }
    }

    /**
     * Parasites are steered to the boss at speed 0.38. One that gets within squared distance 10
     * heals the boss by 31 to 50, since nextInt(20) gives 0 to 19, and is discarded, so each
     * parasite heals only once. Killing it before it arrives prevents the heal.
     */
    private static void tickNightmareParasites(ServerLevel level, OsrsNpcEntity boss) {
        for (OsrsNpcEntity parasite : level.getEntitiesOfClass(
                OsrsNpcEntity.class,
                boss.getBoundingBox().inflate(36.0D),
                candidate -> ownedSummon(candidate, boss, NIGHTMARE_PARASITE_TAG))) {
            parasite.setTarget(null);
            parasite.getNavigation().moveTo(boss, 0.38D);
            if (parasite.distanceToSqr(boss) <= 10.0D) {
                boss.heal(31.0F + level.random.nextInt(20));
                level.sendParticles(ParticleTypes.HEART, boss.getX(), boss.getEyeY(), boss.getZ(),
                    10, 0.6D, 0.5D, 0.6D, 0.04D);
                parasite.discard();
            }
        }
    }

    /**
     * Ice patches are processed before the target check, so placed ice still bursts after the
     * target is lost.
     */
    private static void tickAmoxliatl(OsrsNpcEntity boss) {
        ServerLevel level = (ServerLevel) boss.level();
        CompoundTag state = boss.getPersistentData();
        tickUnstableIce(level, boss);
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        // The standard attack fires every 97 checks: a 10-damage magic arc at the target's feet
        // with 100 ticks of slowness at amplifier 1.
        if (ready(state, AMOX_STANDARD_COOLDOWN)) {
            launchArc(level, boss, target.position(), "cache_boss_2934", 10.0F, 2.25D,
                "slowness", 100, 1, 0.60D, 0.70D, 0.52F, 0.040D)
                .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC);
            state.putInt(AMOX_STANDARD_COOLDOWN, 96);
        }
        if (!ready(state, AMOX_SPECIAL_COOLDOWN)) {
            return;
        }
        // A missing key counts as unstable, so the first special is always unstable ice; the
        // stored value is flipped after each special, alternating ice and icicle.
        boolean unstable = !state.contains(AMOX_NEXT_UNSTABLE)
            || state.getBoolean(AMOX_NEXT_UNSTABLE);
        if (unstable) {
            spawnUnstableIce(level, boss, target);
        } else {
            // A player target has item use stopped and every prayer turned off before the
            // 34-damage icicle, which carries weakness for 80 ticks.
            if (target instanceof ServerPlayer player) {
                player.stopUsingItem();
                PrayerData.deactivateAll(player);
                player.displayClientMessage(Component.literal("Amoxliatl disables your prayers and launches an icicle!"), true);
            }
            launchArc(level, boss, target.getBoundingBox().getCenter(), "cache_boss_2934", 34.0F, 1.0D,
                "weakness", 80, 1, 1.0D, 0.90D, 0.62F, 0.035D)
                .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC);
        }
        state.putBoolean(AMOX_NEXT_UNSTABLE, !unstable);
        // The next special comes 170 to 250 checks later, because nextInt(81) adds 0 to 80.
        state.putInt(AMOX_SPECIAL_COOLDOWN, 170 + level.random.nextInt(81));
        boss.triggerBossAttackAnimation();
    }

    /**
     * Three-stage vent cycle: a cooldown, a 30-tick smoky warmup, an 80-tick poisonous phase, then
     * a new cooldown of 130 to 190. Losing the target cancels any warmup or active phase and sets
     * the cooldown to 40.
     */
    private static void tickDukeVents(OsrsNpcEntity boss) {
        ServerLevel level = (ServerLevel) boss.level();
        CompoundTag state = boss.getPersistentData();
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) {
            state.putInt(DUKE_VENT_WARMUP_TICKS, 0);
            state.putInt(DUKE_VENT_ACTIVE_TICKS, 0);
            state.putInt(DUKE_VENT_COOLDOWN, 40);
            return;
        }

        // floorMod keeps the pattern within 0 to 2 even when the stored value is negative or
        // larger.
        int pattern = Math.floorMod(state.getInt(DUKE_VENT_PATTERN), 3);
        int warmup = state.getInt(DUKE_VENT_WARMUP_TICKS);
        if (warmup > 0) {
            emitDukeVentParticles(level, boss, pattern, false);
            state.putInt(DUKE_VENT_WARMUP_TICKS, warmup - 1);
            // The last warmup call arms the active phase and plays the hiss; since this call
            // returns, the active phase starts on the next call.
            if (warmup == 1) {
                state.putInt(DUKE_VENT_ACTIVE_TICKS, DUKE_VENT_ACTIVE_DURATION);
                playDukeVentSound(level, boss, pattern);
            }
            return;
        }

        int active = state.getInt(DUKE_VENT_ACTIVE_TICKS);
        if (active > 0) {
            emitDukeVentParticles(level, boss, pattern, true);
            // Poison lands only on entity ticks divisible by 10, so an 80-tick active phase
            // poisons 8 times.
            if (boss.tickCount % 10 == 0) {
                poisonPlayersAtDukeVents(level, boss, pattern);
            }
            state.putInt(DUKE_VENT_ACTIVE_TICKS, active - 1);
            // The cooldown is written on the final active call; ready then counts it down on later
            // calls.
            if (active == 1) {
                state.putInt(DUKE_VENT_COOLDOWN, 130 + level.random.nextInt(61));
            }
            return;
        }

        if (!ready(state, DUKE_VENT_COOLDOWN)) {
            return;
        }
        // Each cycle picks a new random pattern, which may repeat the previous one.
        int nextPattern = level.random.nextInt(3);
        state.putInt(DUKE_VENT_PATTERN, nextPattern);
        state.putInt(DUKE_VENT_WARMUP_TICKS, DUKE_VENT_WARMUP_DURATION);
        // Warmup smoke is also emitted on the arming call, still gated by the tickCount check
        // inside emitDukeVentParticles.
        boss.triggerBossAnimation("mage", DUKE_VENT_WARMUP_DURATION);
        emitDukeVentParticles(level, boss, nextPattern, false);
    }

    /**
     * Sends particles from the three vents of the given pattern: smoke every 5th entity tick
     * during warmup, and spore plus witch particles every 3rd entity tick during the active phase.
     */
    private static void emitDukeVentParticles(ServerLevel level, OsrsNpcEntity boss, int pattern, boolean poisonous) {
        if (boss.tickCount % (poisonous ? 3 : 5) != 0) {
            return;
        }
        OsrsMapData map = OsrsMapData.forServer(level.getServer());
        for (int ventIndex = 0; ventIndex < DUKE_FLOOR_VENTS.length; ventIndex++) {
            // Vent index i gets pattern (i mod 3 + i / 3) mod 3, which splits the 3x3 grid into
            // diagonals. Pattern 0 is vents 0, 5 and 7; pattern 1 is 1, 3 and 8; pattern 2 is 2, 4
            // and 6. Each pattern covers one vent in every row and every column.
            int assignedPattern = (ventIndex % 3 + ventIndex / 3) % 3;
            if (assignedPattern != pattern) {
                continue;
            }
            Vec3 vent = dukeVentPosition(map, boss, DUKE_FLOOR_VENTS[ventIndex][0], DUKE_FLOOR_VENTS[ventIndex][1]);
            level.sendParticles(
                poisonous ? ParticleTypes.SPORE_BLOSSOM_AIR : ParticleTypes.SMOKE,
                vent.x,
                vent.y + 0.65D,
                vent.z,
                poisonous ? 22 : 8,
                2.15D,
                poisonous ? 1.45D : 0.45D,
                2.15D,
                poisonous ? 0.035D : 0.015D);
            if (poisonous) {
                level.sendParticles(ParticleTypes.WITCH, vent.x, vent.y + 0.8D, vent.z,
                    8, 1.8D, 1.15D, 1.8D, 0.025D);
            }
        }
    }

    /**
     * Uses the same vent selection as emitDukeVentParticles. The gas box is 6.5 blocks wide and
     * runs from 0.35 below to 4 above each vent point; attackable players inside get Poison for
     * 100 ticks.
     */
    private static void poisonPlayersAtDukeVents(ServerLevel level, OsrsNpcEntity boss, int pattern) {
        OsrsMapData map = OsrsMapData.forServer(level.getServer());
        for (int ventIndex = 0; ventIndex < DUKE_FLOOR_VENTS.length; ventIndex++) {
            int assignedPattern = (ventIndex % 3 + ventIndex / 3) % 3;
            if (assignedPattern != pattern) {
                continue;
            }
            Vec3 vent = dukeVentPosition(map, boss, DUKE_FLOOR_VENTS[ventIndex][0], DUKE_FLOOR_VENTS[ventIndex][1]);
            AABB gasCloud = new AABB(
                vent.x - 3.25D, vent.y - 0.35D, vent.z - 3.25D,
                vent.x + 3.25D, vent.y + 4.0D, vent.z + 3.25D);
            for (ServerPlayer player : level.getEntitiesOfClass(
                    ServerPlayer.class,
                    gasCloud,
                    NpcCombatTargeting::canAttack)) {
                player.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
            }
        }
    }

    /**
     * Plays the sound at the vent whose index equals the pattern, that is vent 0, 1 or 2 in the
     * first row, each of which belongs to that same pattern.
     */
    private static void playDukeVentSound(ServerLevel level, OsrsNpcEntity boss, int pattern) {
        OsrsMapData map = OsrsMapData.forServer(level.getServer());
        int index = Math.floorMod(pattern, 3);
        Vec3 vent = dukeVentPosition(map, boss, DUKE_FLOOR_VENTS[index][0], DUKE_FLOOR_VENTS[index][1]);
        level.playSound(null, vent.x, vent.y, vent.z,
            SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 1.15F, 0.55F);
    }

    /**
     * Converts map coordinates to a block column through OsrsMapData and sets the point 1.05 above
     * the reconstructed surface. When no surface is found (Integer.MIN_VALUE), it falls back to
     * just above the boss's feet. The 0.5 offsets centre the point in the block.
     */
    private static Vec3 dukeVentPosition(OsrsMapData map, OsrsNpcEntity boss, int osrsX, int osrsY) {
        int x = OsrsMapData.minecraftCenterX(osrsX);
        int z = OsrsMapData.minecraftCenterZ(osrsY);
        int surfaceY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(map, 0, x, z);
        double y = surfaceY == Integer.MIN_VALUE ? boss.getY() + 0.1D : surfaceY + 1.05D;
        return new Vec3(x + 0.5D, y, z + 0.5D);
    }

    /**
     * Spawns 1 to 4 patches with AI off, 2.5 to 5 blocks from the target. They sit at evenly
     * spaced base angles, each with its own random 0 to 1 radian offset, and each is stamped with
     * its creation time.
     */
    private static void spawnUnstableIce(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        int count = 1 + level.random.nextInt(4);
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2.0D * index / count + level.random.nextDouble();
            double distance = 2.5D + level.random.nextDouble() * 2.5D;
            OsrsNpcEntity ice = spawnSummon(level, boss, OsrsGeneratedContent.UNSTABLE_ICE.get(),
                target.getX() + Math.cos(angle) * distance, target.getZ() + Math.sin(angle) * distance,
                "Unstable ice", 10.0F, 1.0F, null, true);
            if (ice != null) {
                ice.getPersistentData().putBoolean(AMOX_UNSTABLE_ICE_TAG, true);
                ice.getPersistentData().putLong(AMOX_ICE_CREATED_TAG, level.getGameTime());
                ice.triggerBossAnimation("melee", 20);
            }
        }
        level.playSound(null, target.blockPosition(), SoundEvents.GLASS_PLACE, SoundSource.HOSTILE, 1.0F, 0.65F);
    }

    /**
     * Each owned patch bursts once it is 180 game ticks old. The boss heals 16 to 25, attackable
     * players within 3 blocks of the patch's box take 8 magic damage and Slowness II for 100
     * ticks, and the patch is discarded. Killing a patch before then prevents the heal.
     */
    private static void tickUnstableIce(ServerLevel level, OsrsNpcEntity boss) {
        List<OsrsNpcEntity> ice = level.getEntitiesOfClass(
            OsrsNpcEntity.class,
            boss.getBoundingBox().inflate(36.0D),
            candidate -> ownedSummon(candidate, boss, AMOX_UNSTABLE_ICE_TAG));
        for (OsrsNpcEntity patch : ice) {
            long created = patch.getPersistentData().getLong(AMOX_ICE_CREATED_TAG);
            if (level.getGameTime() - created < 180L) {
                continue;
            }
            boss.heal(16.0F + level.random.nextInt(10));
            for (ServerPlayer player : level.getEntitiesOfClass(
                    ServerPlayer.class,
                    patch.getBoundingBox().inflate(3.0D),
                    NpcCombatTargeting::canAttack)) {
                player.hurt(level.damageSources().magic(), 8.0F);
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
            }
            level.sendParticles(ParticleTypes.SNOWFLAKE, patch.getX(), patch.getY() + 0.5D, patch.getZ(),
                35, 1.5D, 0.3D, 1.5D, 0.08D);
            level.playSound(null, patch.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.9F, 0.7F);
            patch.discard();
        }
    }

    /**
     * Fires at most one stage per call. The per-id stage counter picks the next threshold; when
     * the health fraction is at or below it, count summons are placed on a 5-block circle around
     * the boss, turned by stage times 60 degrees, and given the boss's target. Example: with
     * thresholds {0.66, 0.33}, a boss dropping straight to 30% spawns stage 0 on one call and
     * stage 1 on the next.
     */
    private static void tickThresholdSummons(
            OsrsNpcEntity boss,
            String id,
            double[] thresholds,
            EntityType<OsrsNpcEntity> type,
            int count,
            String name,
            float health,
            float scale) {
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        CompoundTag state = boss.getPersistentData();
        String stageKey = "anotherscape.summon_stage." + id;
        int stage = state.getInt(stageKey);
        // After the last threshold, the stage equals the array length and nothing further happens.
        if (stage >= thresholds.length || healthFraction(boss) > thresholds[stage]) {
            return;
        }
        ServerLevel level = (ServerLevel) boss.level();
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2.0D * index / count + stage * Math.PI / 3.0D;
            spawnSummon(level, boss, type, boss.getX() + Math.cos(angle) * 5.0D,
                boss.getZ() + Math.sin(angle) * 5.0D, name, health, scale, target, false);
        }
        state.putInt(stageKey, stage + 1);
        level.playSound(null, boss.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 0.75F, 0.85F);
    }

    /**
     * Creates a summon at the owner's height, facing opposite the owner's yaw. It then overrides
     * max and current health, scale, the visible name, AI and target, records the owner UUID and
     * adds the summon to the level. Returns null only when the type creates no entity.
     */
    private static OsrsNpcEntity spawnSummon(
            ServerLevel level,
            OsrsNpcEntity owner,
            EntityType<OsrsNpcEntity> type,
            double x,
            double z,
            String name,
            float health,
            float scale,
            LivingEntity target,
            boolean noAi) {
        OsrsNpcEntity summon = type.create(level);
        if (summon == null) {
            return null;
        }
        summon.moveTo(x, owner.getY(), z, owner.getYRot() + 180.0F, 0.0F);
        // Health and the other overrides are written after finalizeSpawn, and nothing later in
        // this method changes them, so the given values are the ones kept.
        summon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(x, owner.getY(), z)),
            MobSpawnType.EVENT, null);
        AttributeInstance maximum = summon.getAttribute(Attributes.MAX_HEALTH);
        if (maximum != null) {
            maximum.setBaseValue(health);
        }
        summon.setHealth(health);
        summon.setArenaScale(scale);
        summon.setCustomName(Component.literal(name));
        summon.setCustomNameVisible(true);
        summon.setNoAi(noAi);
        summon.setTarget(target);
        // ownedSummon compares this string exactly with the boss's UUID, which ties each summon to
        // the boss instance that made it.
        summon.getPersistentData().putString(SUMMON_OWNER_TAG, owner.getUUID().toString());
        level.addFreshEntity(summon);
        return summon;
    }

    /**
     * True only for a living candidate carrying the kind tag and its owner's UUID string, so
     * summons belonging to another boss of the same type are ignored.
     */
    private static boolean ownedSummon(OsrsNpcEntity candidate, OsrsNpcEntity owner, String kindTag) {
        return candidate.isAlive()
            && candidate.getPersistentData().getBoolean(kindTag)
            && owner.getUUID().toString().equals(candidate.getPersistentData().getString(SUMMON_OWNER_TAG));
    }

    /**
     * The tornado spawns 4 blocks from the boss toward the target on the horizontal plane, 0.25
     * blocks up. When the two are within 0.1 block horizontally, the direction defaults to +X.
     */
    private static void spawnPersistentVerzikTornado(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        Vec3 direction = target.position().subtract(boss.position()).multiply(1.0D, 0.0D, 1.0D);
        if (direction.lengthSqr() < 0.01D) {
            direction = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            direction = direction.normalize();
        }
        Vec3 spawn = boss.position().add(direction.scale(4.0D)).add(0.0D, 0.25D, 0.0D);
        level.addFreshEntity(new VerzikTornadoEntity(level, spawn, target, boss));
        level.sendParticles(ParticleTypes.PORTAL, spawn.x, spawn.y + 1.2D, spawn.z,
            40, 0.8D, 1.4D, 0.8D, 0.04D);
    }

    /**
     * Aims at the centre of the target's bounding box and forwards every other parameter to launch
     * unchanged.
     */
    private static MagicProjectile launchAt(
            ServerLevel level,
            OsrsNpcEntity boss,
            LivingEntity target,
            String texture,
            float damage,
            double area,
            double heal,
            String effect,
            int effectTicks,
            int amplifier,
            double knockback,
            float speed,
            double gravity,
            int maximumRange,
            double arc) {
        return launch(level, boss, target.getBoundingBox().getCenter(), texture, damage, area, heal,
            effect, effectTicks, amplifier, knockback, speed, gravity, maximumRange, arc);
    }

    /**
     * Note the parameter order: arc comes before speed and gravity, unlike launchAt. Heal is fixed
     * at 0 and range at 48.
     */
    private static MagicProjectile launchArc(
            ServerLevel level,
            OsrsNpcEntity boss,
            Vec3 targetPosition,
            String texture,
            float damage,
            double area,
            String effect,
            int effectTicks,
            int amplifier,
            double knockback,
            double arc,
            float speed,
            double gravity) {
        return launch(level, boss, targetPosition, texture, damage, area, 0.0D, effect, effectTicks,
            amplifier, knockback, speed, gravity, 48, arc);
    }

    /**
     * Fires from below the eye by 0.18 of the boss's height, capped at 0.45; a 2-block-tall boss
     * fires 0.36 below its eye. The arc raises the aim by arc times the horizontal distance, taken
     * as at least 1. Example: a target 10 blocks away at origin height with arc 1.0 is aimed along
     * (10, 10) before gravity acts.
     */
    private static MagicProjectile launch(
            ServerLevel level,
            OsrsNpcEntity boss,
            Vec3 targetPosition,
            String texture,
            float damage,
            double area,
            double heal,
            String effect,
            int effectTicks,
            int amplifier,
            double knockback,
            float speed,
            double gravity,
            int maximumRange,
            double arc) {
        Vec3 origin = boss.getEyePosition()
            .add(0.0D, -Math.min(0.45D, boss.getBbHeight() * 0.18D), 0.0D);
        Vec3 direction = targetPosition.subtract(origin);
        // With the target almost at the origin, this returns a projectile that is never added to
        // the level. The caller's chained configure calls still have an object, but nothing is
        // fired and no sound plays.
        if (direction.lengthSqr() < 0.01D) {
            return new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), boss, level,
                new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        }
        OsrsCombatSounds.playBossProjectileAttack(boss, effect, (float) heal);

        // BossMechanics.effectFor maps the effect name to a holder, which goes into the impact
        // configuration with its duration and amplifier.
        Holder<MobEffect> mobEffect = BossMechanics.effectFor(effect);
        MagicProjectile projectile = new MagicProjectile(
            ModEntities.MAGIC_PROJECTILE.get(),
            boss,
            level,
            new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        projectile.configureImpact(damage, 0.0F, (float) heal, area, mobEffect, effectTicks, amplifier)
            .configureKnockback(knockback)
            .configureFlight(maximumRange, gravity)
            .setProjectileTexture(texture)
            .suppressImpactParticles();
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.shoot(direction.x, direction.y + arc * Math.max(1.0D, direction.horizontalDistance()),
            direction.z, speed, 0.0F);
        level.addFreshEntity(projectile);
        return projectile;
    }

    /**
     * Launches the death ball straight up from the boss.
     */
    private static void launchVerzikDeathBallRise(ServerLevel level, OsrsNpcEntity boss) {
        // Uses the same origin offset as launch and aims 50 blocks straight up at speed 1.15 with
        // range 64.
        Vec3 origin = boss.getEyePosition().add(0.0D, -Math.min(0.45D, boss.getBbHeight() * 0.18D), 0.0D);
        launchVerzikDeathBallVisual(level, boss, origin, origin.add(0.0D, 50.0D, 0.0D), 1.15F, 0.0D, 64);
    }

    /**
     * Drops the death ball from high above the boss towards the target,
     * homing on the current target while it is alive.
     */
    private static void launchVerzikDeathBallFall(ServerLevel level, OsrsNpcEntity boss, Vec3 targetPosition) {
        // The falling ball starts 50 blocks above the boss's eye and moves slowly (speed 0.24,
        // range 72). It homes on a live target, so it drifts with the target the way the stored
        // impact point does.
        Vec3 origin = boss.getEyePosition().add(0.0D, 50.0D, 0.0D);
        MagicProjectile projectile = launchVerzikDeathBallVisual(level, boss, origin,
            targetPosition, 0.24F, 0.0D, 72);
        LivingEntity target = boss.getTarget();
        if (projectile != null && target != null && target.isAlive()) {
            projectile.configureHoming(target, 0.24D, 0.04D);
        }
    }

    /**
     * The death ball visual carries no damage or effect; the blast damage and
     * safe-block check are applied separately when the countdown ends.
     */
    private static MagicProjectile launchVerzikDeathBallVisual(
            ServerLevel level,
            OsrsNpcEntity boss,
            Vec3 origin,
            Vec3 targetPosition,
            float speed,
            double gravity,
            int maximumRange) {
        // Returns null for a near-zero direction; launchVerzikDeathBallFall checks for that before
        // adding homing.
        Vec3 direction = targetPosition.subtract(origin);
        if (direction.lengthSqr() < 0.01D) {
            return null;
        }

        MagicProjectile projectile = new MagicProjectile(
            ModEntities.MAGIC_PROJECTILE.get(),
            boss,
            level,
            new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        // Damage, heal and area are all zero and no effect is set, so the ball itself harms
        // nothing.
        projectile.configureImpact(0.0F, 0.0F, 0.0F, 0.0D, null, 0, 0)
            .configureFlight(maximumRange, gravity)
            .setProjectileTexture(VERZIK_DEATH_BALL_TEXTURE)
            .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC)
            .suppressImpactParticles();
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.shoot(direction.x, direction.y, direction.z, speed, 0.0F);
        level.addFreshEntity(projectile);
        return projectile;
    }

    /**
     * Returns the live target's box centre, or else the last stored point.
     */
    private static Vec3 currentVerzikTargetPosition(OsrsNpcEntity boss, CompoundTag state) {
        LivingEntity target = boss.getTarget();
        return target != null && target.isAlive() ? target.getBoundingBox().getCenter() : storedVerzikBlastTarget(state);
    }

    private static void storeVerzikBlastTarget(CompoundTag state, Vec3 targetPosition) {
        state.putDouble(VERZIK_BLAST_TARGET_X, targetPosition.x);
        state.putDouble(VERZIK_BLAST_TARGET_Y, targetPosition.y);
        state.putDouble(VERZIK_BLAST_TARGET_Z, targetPosition.z);
    }

    /**
     * Missing keys read back as 0.0, so the point is only meaningful after storeVerzikBlastTarget
     * has run for the current ball.
     */
    private static Vec3 storedVerzikBlastTarget(CompoundTag state) {
        return new Vec3(
            state.getDouble(VERZIK_BLAST_TARGET_X),
            state.getDouble(VERZIK_BLAST_TARGET_Y),
            state.getDouble(VERZIK_BLAST_TARGET_Z));
    }

    /**
     * Places the gold block 2 blocks past the target along whichever horizontal axis separates
     * target and boss more, with ties going to X. Example: a target 5 east and 3 north of the boss
     * gives offset (+2, 0). The column is scanned down from 5 above that spot to the first
     * non-empty block, and the gold goes on top of it; returns null when that spot is occupied.
     */
    private static BlockPos placeSafeGoldBlock(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        double dx = target.getX() - boss.getX();
        double dz = target.getZ() - boss.getZ();
        int offsetX = Math.abs(dx) >= Math.abs(dz) ? (dx >= 0.0D ? 2 : -2) : 0;
        int offsetZ = Math.abs(dz) > Math.abs(dx) ? (dz >= 0.0D ? 2 : -2) : 0;
        if (offsetX == 0 && offsetZ == 0) {
            offsetX = 2;
        }
        BlockPos scan = target.blockPosition().offset(offsetX, 5, offsetZ);
        // If the column is empty all the way down, the scan stops at the minimum build height and
        // the block is placed just above it.
        while (scan.getY() > level.getMinBuildHeight() && level.isEmptyBlock(scan)) {
            scan = scan.below();
        }
        BlockPos place = scan.above();
        if (!level.isEmptyBlock(place)) {
            return null;
        }
        level.setBlock(place, Blocks.GOLD_BLOCK.defaultBlockState(), 11);
        return place;
    }

    /**
     * Returns true when the stored count is zero, negative or absent, without resetting it, so the
     * caller must write a new cooldown after acting. Otherwise it decrements the count by one and
     * returns false.
     */
    private static boolean ready(CompoundTag state, String key) {
        int cooldown = state.getInt(key);
        if (cooldown <= 0) {
            return true;
        }
        state.putInt(key, cooldown - 1);
        return false;
    }

    /**
     * A non-positive max health reads as full health, so no health threshold fires.
     */
    private static double healthFraction(OsrsNpcEntity boss) {
        return boss.getMaxHealth() <= 0.0F ? 1.0D : boss.getHealth() / boss.getMaxHealth();
    }
}
