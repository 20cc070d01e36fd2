/*
 * Runs Lowerniel Drakan's boss fight on the server, one tick at a time, and keeps all of its fight
 * state in the boss's persistent data tag, which is saved with the entity. tick is the entry
 * point. It stands aside while the quest is transitioning, records the arena centre on first
 * sight, and picks a target among valid players inside a box around that centre. It sets up the
 * round when a target first appears, then alternates telegraphed combo strikes and area attacks,
 * driven by an ACTIVE_ATTACK code and an ATTACK_TICKS countdown. Under round-three rules, timed
 * allied pulses damage the boss and heal the players, and reaching the completion threshold ends
 * the fight with a credited kill. Hit shapes, timings and health numbers come from
 * LowernielDrakanMechanicsModel. State left by an older finale with waves, lunges and lightning is
 * detected and removed.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.quest.BloodMoonRisesQuest;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Lowerniel Drakan's encounter logic.
 *
 * <p>The boss uses one active attack at a time so mechanics never overlap. The arena centre is
 * the boss's first remembered position; the lunge hunt suspends the Cache Boss anchor while
 * Drakan is moving around the arena.
 */
public final class LowernielDrakanEncounter {

    /**
     * Keys in the boss's persistent data. PHASE holds the timing tier (1 to 3) once a round is
     * initialised; an absent key reads as 0, which tick treats as a round that has not started
     * yet.
     */
    private static final String PHASE = "anotherscape.drakan.phase";
    private static final String ACTIVE_ATTACK = "anotherscape.drakan.attack";
    private static final String ATTACK_TICKS = "anotherscape.drakan.attack_ticks";
    /**
     * Ticks left before the next attack may begin. tick lowers it by one each tick, and it is only
     * checked when no combo or area attack is running.
     */
    private static final String MELEE_COOLDOWN = "anotherscape.drakan.attack_cooldown";
    private static final String MAGIC_COOLDOWN = "anotherscape.drakan.magic_cooldown";
    /**
     * Combos still to run before the next area attack. When it reaches 0, the default branch of
     * tick starts a special instead of a combo and then reseeds this value.
     */
    private static final String COMBOS_BEFORE_SPECIAL = "anotherscape.drakan.combos_before_special";

    /**
     * Strikes left in the current combo. It is seeded from the model's combo length and lowered
     * after each resolved strike.
     */
    private static final String ACTIVE_WINDUPS = "anotherscape.drakan.combo_remaining";
    private static final String COMBO_PATTERN = "anotherscape.drakan.combo_pattern";
    /**
     * Survives the end of each combo, because cancelCombo does not remove it, so the first strike
     * of a new combo still avoids the previous strike's pattern. Only clearRoundThreeState removes
     * it.
     */
    private static final String LAST_COMBO_PATTERN = "anotherscape.drakan.last_combo_pattern";
    /**
     * Starts true for each combo. It turns false as soon as any strike's shape covers a player,
     * even if that player's hurt call is rejected.
     */
    private static final String COMBO_PERFECT = "anotherscape.drakan.combo_perfect";
    /**
     * Set after a blood-wave round or lunge round ends with its volley. The flag stays until a
     * combo finishes, and only then can finishCombo grant the perfect-dodge reward or reopen the
     * waves.
     */
    private static final String RETURN_COMBO = "anotherscape.drakan.return_combo";
    private static final String AOE_PATTERN = "anotherscape.drakan.aoe_pattern";
    /**
     * Lets beginAreaAttack alternate between its two patterns across specials.
     */
    private static final String LAST_AOE_PATTERN = "anotherscape.drakan.last_aoe_pattern";
    /**
     * Unlike the other keys, this one has no drakan prefix. suspendCacheAnchor backs up its value
     * and clears it for a lunge round, and restoreCacheAnchor writes the backup back.
     */
    private static final String CACHE_ANCHORED = "anotherscapeCacheBossAnchored";
    /**
     * Set on the first call of finishRoundThree. While it is set, capIncomingDamage returns damage
     * unchanged and isCompletingRooftopReplay reports true.
     */
    private static final String ROUND_THREE_ENDING = "anotherscape.drakan.round_three_ending";
    /**
     * The ally cooldowns count down in ticks. The two index keys rotate through ALLY_ATTACKERS and
     * ALLY_HEALERS for the announcements.
     */
    private static final String ALLY_DAMAGE_COOLDOWN = "anotherscape.drakan.ally_damage_cooldown";
    private static final String ALLY_HEAL_COOLDOWN = "anotherscape.drakan.ally_heal_cooldown";
    private static final String ALLY_DAMAGE_INDEX = "anotherscape.drakan.ally_damage_index";
    private static final String ALLY_HEAL_INDEX = "anotherscape.drakan.ally_heal_index";
    /**
     * These three keys live on each player's persistent data, not on the boss's. The first holds
     * the game time of the last prayer-break message. The other two hold the game time until which
     * wave or pool damage is skipped for that player.
     */
    private static final String PLAYER_HAZARD_WARNING = "anotherscape.drakan.hazard_warning";
    private static final String PLAYER_WAVE_IMMUNITY = "anotherscape.drakan.wave_immunity";
    private static final String PLAYER_POOL_IMMUNITY = "anotherscape.drakan.pool_immunity";
    /**
     * Codes stored under ACTIVE_ATTACK. isRetiredFinaleState compares against the wave and lunge
     * values as the literals 2 and 4.
     */
    private static final int ATTACK_NONE = 0;
    private static final int ATTACK_COMBO = 1;
    private static final int ATTACK_WAVES = 2;
    private static final int ATTACK_AOE = 3;
    private static final int ATTACK_LUNGES = 4;

    /**
     * The timing tier used when there is no scripted round (scriptedRound 0). Quest rounds are
     * clamped to at most 3, so this matches scripted round three.
     */
    private static final int ROUND_THREE_TIMING_TIER = 3;
    /**
     * Recovery lengths are stored as negative ATTACK_TICKS. Example for a combo: after the strike
     * resolves the value is -8, it climbs to -1 over seven ticks, and the next strike starts on
     * the eighth tick.
     */
    private static final int COMBO_RECOVERY_TICKS = 8;
    private static final int AOE_RECOVERY_TICKS = 14;
    /**
     * A wave lasts 49 ticks in all, as set in beginWave. The first 13 ticks show a static warning;
     * the line moves only during these last 36 ticks.
     */
    private static final int WAVE_TRAVEL_TICKS = 36;
    /**
     * Lunge timeline in ATTACK_TICKS: feint appearances at 38 and 29, vanishing at 32 and 23, the
     * real appearance at 18, resolution at 1, then 8 ticks of recovery.
     */
    private static final int LUNGE_TOTAL_TICKS = 38;
    private static final int LUNGE_ATTACK_TICKS = 18;
    private static final int LUNGE_RECOVERY_TICKS = 8;
    /**
     * Length of the shadow warning before a lightning strike lands.
     */
    private static final int LIGHTNING_TELEGRAPH_TICKS = 30;

    /**
     * Named in rotation each time an allied damage pulse actually lowers Drakan's health.
     */
    private static final String[] ALLY_ATTACKERS = {
            "Efaritay", "Ivan", "Sugadinti",
            "The Nylocas Queen and her swarm"
    };
    /**
     * Named in rotation each time an allied healing pulse restores health to at least one player.
     */
    private static final String[] ALLY_HEALERS = {"Efaritay", "Ivan"};
    /**
     * BLOOD_DANGER marks ground that is about to be hit, or is being hit. BLOOD_DARK draws
     * outlines and static warnings. BLOOD_SAFE marks the spot beside Drakan in the both-sides
     * combo.
     */
    private static final DustParticleOptions BLOOD_DANGER =
            new DustParticleOptions(new Vector3f(0.78F, 0.01F, 0.025F), 1.15F);
    private static final DustParticleOptions BLOOD_DARK =
            new DustParticleOptions(new Vector3f(0.20F, 0.00F, 0.01F), 1.00F);
    private static final DustParticleOptions BLOOD_SAFE =
            new DustParticleOptions(new Vector3f(0.96F, 0.58F, 0.62F), 0.90F);
    /**
     * Holds only static members, so it is never instantiated.
     */
    private LowernielDrakanEncounter() {}

    /** Melee attacks are blocked while Drakan has any attack in progress. */
    static boolean blocksMeleeAttacks(OsrsNpcEntity boss) {
        // Any stored code other than ATTACK_NONE counts, including the older wave and lunge codes.
        int attack = boss.getPersistentData().getInt(ACTIVE_ATTACK);
        return attack != ATTACK_NONE;
    }

    /**
     * Caps incoming damage at the retreat threshold for a Drakan fought outside the quest,
     * unless round three is already ending.
     */
    public static float capIncomingDamage(OsrsNpcEntity boss, float amount) {
        if (!isLowernielDrakan(boss) || isQuestEncounter(boss.getPersistentData())
                || boss.getPersistentData().getBoolean(ROUND_THREE_ENDING)) {
            return amount;
        }
        // The model receives current health, maximum health and the incoming amount, and returns
        // the amount to apply. The boss's health is not changed here.
        return LowernielDrakanMechanicsModel.capIncomingDamageAtRetreat(boss.getHealth(),
                boss.getMaxHealth(), amount);
    }

    /**
     * Reports true only for the Drakan entity type, and only once finishRoundThree has started on
     * it.
     */
    public static boolean isCompletingRooftopReplay(OsrsNpcEntity boss) {
        return isLowernielDrakan(boss)
                && boss.getPersistentData().getBoolean(ROUND_THREE_ENDING);
    }

    /**
     * Wipes every Drakan fight key, then makes the boss visible, vulnerable and AI-driven again.
     * The next tick then finds PHASE at 0 and starts over. The arena centre keys are kept, so the
     * arena stays in place.
     */
    static void resetInheritedRoundThreeState(OsrsNpcEntity boss) {
        if (!isLowernielDrakan(boss)) {
            return;
        }
        CompoundTag state = boss.getPersistentData();
        // This runs first because it writes the saved anchor back and removes the backup key.
        // clearRoundThreeState does not touch that backup key.
        restoreCacheAnchor(state);
        clearRoundThreeState(state);
        boss.setInvulnerable(false);
        boss.setNoAi(false);
        boss.setInvisible(false);
    }

    static void tick(OsrsNpcEntity boss) {
        // state is the live persistent tag. Every put and remove below changes the saved entity
        // data at once, with no commit step.
        ServerLevel level = (ServerLevel) boss.level();
        CompoundTag state = boss.getPersistentData();

        // The quest drives Drakan while it is transitioning between rounds.
        if (BloodMoonRisesQuest.isTransitioning(boss)) {
            return;
        }
        // scriptedRound is 0 for a Drakan fought outside the quest. Otherwise it is the quest's
        // round number, which is clamped to 3 wherever a timing tier is derived from it.
        int scriptedRound = state.getBoolean("anotherscapeBloodMoonDrakan")
                ? state.getInt("anotherscapeBloodMoonDrakanRound") : 0;
        // The model decides, from the ending flag and the current health, whether this boss
        // carries leftover ending state. If so, that state is wiped before anything below reads
        // it.
        if (LowernielDrakanMechanicsModel.shouldResetInheritedRoundThreeState(
                state.getBoolean(ROUND_THREE_ENDING), boss.getHealth(), boss.getMaxHealth())) {
            resetInheritedRoundThreeState(boss);
        }
        // This must run before combatTarget. Every arena search and every geometry calculation is
        // relative to the stored centre, and a missing key would read as the world origin.
        rememberArenaCentre(boss, state);

        // combatTarget can also change the boss's own target, clearing it when no valid player is
        // in the arena.
        LivingEntity target = combatTarget(level, boss, state);
        int phase = state.getInt(PHASE);
        // An uninitialised round waits for a valid player. Initialising then uses up the whole
        // tick, so the first attack cannot start before the next tick.
        if (phase == 0) {
            if (target == null) {
                return;
            }
            initialiseRound(level, boss, state, scriptedRound);
            return;
        }

        // Checked before migration or any attack. Only a Drakan outside the quest with a target
        // present is killed here. In the quest case, or with nobody in the arena, the tick simply
        // stops.
        if (LowernielDrakanMechanicsModel.usesRoundThreeRules(scriptedRound)
                && LowernielDrakanMechanicsModel.roundThreeComplete(boss.getHealth(),
                        boss.getMaxHealth())) {
            if (scriptedRound == 0 && target != null) {
                finishRoundThree(level, boss, state, target);
            }
            return;
        }

        // Leftover wave, lunge or lightning state from the older finale is discarded and
        // round three starts afresh.
        if (LowernielDrakanMechanicsModel.usesRoundThreeRules(scriptedRound)
                && isRetiredFinaleState(boss, state)) {
            migrateToRoundThree(level, boss, state, scriptedRound);
            return;
        }

        // The cooldown keeps falling during a running combo or area attack, but it is only
        // consulted when a new attack is about to be chosen.
        decrementCooldown(state, MELEE_COOLDOWN);
        // Allied timers only advance while a target exists, so they pause when the arena is empty.
        if (target != null && LowernielDrakanMechanicsModel.usesRoundThreeRules(scriptedRound)) {
            tickAlliedAssistance(level, boss, state);
        }

        // Allied damage may complete round three; do not start or continue an attack
        // in that same tick.
        if (LowernielDrakanMechanicsModel.usesRoundThreeRules(scriptedRound)
                && LowernielDrakanMechanicsModel.roundThreeComplete(boss.getHealth(),
                        boss.getMaxHealth())) {
            if (scriptedRound == 0 && target != null) {
                finishRoundThree(level, boss, state, target);
            }
            return;
        }

        // Only combo and area codes are ticked here. Every other value falls to the default
        // branch, which starts a new attack once a target exists and the cooldown has run out.
        switch (state.getInt(ACTIVE_ATTACK)) {
            case ATTACK_COMBO -> tickCombo(level, boss, state);
            case ATTACK_AOE -> tickAreaAttack(level, boss, state);
            default -> {
                if (target == null) {
                    return;
                }
                if (state.getInt(MELEE_COOLDOWN) > 0) {
                    return;
                }
                // Example: quest round 5 gives tier 3, quest round 2 gives tier 2, and no quest
                // (0) gives ROUND_THREE_TIMING_TIER.
                int attackPhase = scriptedRound > 0 ? Math.min(3, scriptedRound) : ROUND_THREE_TIMING_TIER;
                // initialiseRound seeds the streak at 1, so the first attack is a combo that drops
                // it to 0. The next choice is then an area attack, which reseeds it to 1 or 2. The
                // resulting order is combo, special, one or two combos, special, and so on.
                int comboStreak = state.getInt(COMBOS_BEFORE_SPECIAL);
                if (comboStreak <= 0) {
                    beginAreaAttack(level, boss, state, target, attackPhase);
                    // One or two combos before the next special, chosen at random.
                    state.putInt(COMBOS_BEFORE_SPECIAL, 1 + level.random.nextInt(2));
                } else {
                    state.putInt(COMBOS_BEFORE_SPECIAL, comboStreak - 1);
                    beginCombo(level, boss, state, target, attackPhase);
                }
            }
        }
    }

    /**
     * Sets the timing tier, a 48-tick opening cooldown and one combo before the first special.
     * Under round-three rules it also seeds the allied timers: the first strike comes after 40
     * ticks and the first heal after 160. The model may also lower the boss's starting health. The
     * intro is sent to chat; any round other than 1 or 2, including 0, gets the round-three text.
     */
    private static void initialiseRound(ServerLevel level, OsrsNpcEntity boss, CompoundTag state, int round) {
        int tutorialPhase = round > 0 ? Math.min(3, round) : ROUND_THREE_TIMING_TIER;
        state.putInt(PHASE, tutorialPhase);
        state.putInt(MELEE_COOLDOWN, 48);
        state.putInt(COMBOS_BEFORE_SPECIAL, 1);
        if (LowernielDrakanMechanicsModel.usesRoundThreeRules(round)) {
            state.putInt(ALLY_DAMAGE_COOLDOWN, 40);
            state.putInt(ALLY_HEAL_COOLDOWN, 160);
            state.putInt(ALLY_DAMAGE_INDEX, 0);
            state.putInt(ALLY_HEAL_INDEX, 0);
        }
        if (LowernielDrakanMechanicsModel.usesRoundThreeRules(round)) {
            boss.setHealth(LowernielDrakanMechanicsModel.capRoundThreeStartingHealth(boss.getHealth(),
                    boss.getMaxHealth()));
        }
        String intro = round == 1 ? "Round one - learn Drakan's blood-spear dance!"
                : round == 2 ? "Round two - Drakan quickens the blood magic!"
                : "Efaritay, Ivan, Sugadinti, and the Nylocas Queen join round three!";
        announce(level, state, Component.literal(intro).withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * The order matters. cancelActiveAttack restores visibility, AI, vulnerability and the cache
     * anchor, which also removes the anchor backup that clearRetiredFinaleState leaves alone.
     * Without it, isRetiredFinaleState would still be true on the next tick and the migration
     * would repeat.
     */
    private static void migrateToRoundThree(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, int round) {
        cancelActiveAttack(boss, state);
        clearRetiredFinaleState(state);
        initialiseRound(level, boss, state, round);
    }

    /**
     * True on any sign of the older finale: a phase other than 3; the boss invisible, AI-less or
     * invulnerable; a wave or lunge attack code; or any wave, lunge, lightning, magic-cooldown,
     * return-combo or anchor-backup key.
     */
    private static boolean isRetiredFinaleState(OsrsNpcEntity boss, CompoundTag state) {
        int attack = state.getInt(ACTIVE_ATTACK);
        return state.getInt(PHASE) != 3 || boss.isInvisible() || boss.isNoAi()
                || boss.isInvulnerable() || attack == 2 || attack == 4
                || state.contains(MAGIC_COOLDOWN) || state.contains(RETURN_COMBO)
                || state.contains("anotherscape.drakan.wave_index")
                || state.contains("anotherscape.drakan.wave_pattern")
                || state.contains("anotherscape.drakan.wave_round")
                || state.contains("anotherscape.drakan.lunge_round")
                || state.contains("anotherscape.drakan.lunge_remaining")
                || state.contains("anotherscape.drakan.lunge_direction")
                || state.contains("anotherscape.drakan.last_lunge_direction")
                || state.contains("anotherscape.drakan.lunge_origin_x")
                || state.contains("anotherscape.drakan.lunge_origin_z")
                || state.contains("anotherscape.drakan.lunge_target_x")
                || state.contains("anotherscape.drakan.lunge_target_z")
                || state.contains("anotherscape.drakan.lightning_ticks")
                || state.contains("anotherscape.drakan.lightning_pos")
                || state.contains("anotherscape.drakan.lightning_cooldown")
                || state.contains("anotherscape.drakan.was_cache_anchored");
    }

    /**
     * Leaves ACTIVE_ATTACK, ATTACK_TICKS and the anchor backup untouched. Callers pair it with
     * cancelActiveAttack or restoreCacheAnchor to cover those.
     */
    private static void clearRetiredFinaleState(CompoundTag state) {
        state.remove(MAGIC_COOLDOWN);
        state.remove("anotherscape.drakan.wave_index");
        state.remove("anotherscape.drakan.wave_pattern");
        state.remove("anotherscape.drakan.wave_round");
        state.remove("anotherscape.drakan.lunge_round");
        state.remove("anotherscape.drakan.lunge_remaining");
        state.remove("anotherscape.drakan.lunge_direction");
        state.remove("anotherscape.drakan.last_lunge_direction");
        state.remove("anotherscape.drakan.lunge_origin_x");
        state.remove("anotherscape.drakan.lunge_origin_z");
        state.remove("anotherscape.drakan.lunge_target_x");
        state.remove("anotherscape.drakan.lunge_target_z");
        state.remove("anotherscape.drakan.lightning_ticks");
        state.remove("anotherscape.drakan.lightning_pos");
        state.remove("anotherscape.drakan.lightning_cooldown");
        state.remove(RETURN_COMBO);
    }

    /**
     * Removes every boss-side fight key except the arena centre and the anchor backup. Keys stored
     * on players are untouched.
     */
    private static void clearRoundThreeState(CompoundTag state) {
        state.remove(PHASE);
        state.remove(ACTIVE_ATTACK);
        state.remove(ATTACK_TICKS);
        state.remove(MELEE_COOLDOWN);
        state.remove(COMBOS_BEFORE_SPECIAL);
        state.remove(ACTIVE_WINDUPS);
        state.remove(COMBO_PATTERN);
        state.remove(LAST_COMBO_PATTERN);
        state.remove(COMBO_PERFECT);
        state.remove(AOE_PATTERN);
        state.remove(LAST_AOE_PATTERN);
        state.remove("anotherscape.drakan.forward_x");
        state.remove("anotherscape.drakan.forward_z");
        state.remove(ROUND_THREE_ENDING);
        state.remove(ALLY_DAMAGE_COOLDOWN);
        state.remove(ALLY_HEAL_COOLDOWN);
        state.remove(ALLY_DAMAGE_INDEX);
        state.remove(ALLY_HEAL_INDEX);
        clearRetiredFinaleState(state);
    }

    /**
     * Compares the registry id, so other entity types that share OsrsNpcEntity and reach these
     * methods are left alone.
     */
    private static boolean isLowernielDrakan(OsrsNpcEntity boss) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
        return id != null && "anotherscape".equals(id.getNamespace())
                && "lowerniel_drakan".equals(id.getPath());
    }

    private static boolean isQuestEncounter(CompoundTag state) {
        return state.getBoolean("anotherscapeBloodMoonDrakan");
    }

    /**
     * The first call sets the ending flag, cancels any attack and announces the win once; later
     * calls skip that block. Each call then forces the kill. Invulnerability is lifted first so
     * the hurt calls below can apply. Because the flag is already set, capIncomingDamage passes
     * these amounts through unchanged.
     */
    private static void finishRoundThree(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, LivingEntity target) {
        if (!state.getBoolean(ROUND_THREE_ENDING)) {
            state.putBoolean(ROUND_THREE_ENDING, true);
            cancelActiveAttack(boss, state);
            clearRetiredFinaleState(state);
            announce(level, state, Component.literal("Round three won - Safalaan drives Drakan through the portal!")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        }

        boss.setInvulnerable(false);
        boss.setNoAi(false);
        boss.setInvisible(false);
        ServerPlayer killer = creditedRoundThreePlayer(level, boss, state, target);
        if (killer != null) {
            // The source carries no direct entity and names the credited player as the causing
            // entity, so the death is attributed to that player.
            DamageSource source = new DamageSource(
                    level.damageSources().genericKill().typeHolder(), null, killer);
            boss.setLastHurtByPlayer(killer);
            // Health is dropped to at most 0.01 so that the 1-damage hit below is lethal.
            // invulnerableTime is cleared so the hit is not absorbed by the recent-damage window.
            boss.setHealth(Math.min(boss.getHealth(), 0.01F));
            boss.invulnerableTime = 0;
            boss.hurt(source, 1.0F);
            // If the hit did not kill the boss, health is forced to 0 and die is called directly
            // with the same player-attributed source.
            if (boss.isAlive() && !boss.isDeadOrDying()) {
                boss.setHealth(0.0F);
                boss.die(source);
            }
        } else {
            boss.invulnerableTime = 0;
            // With no valid player to credit, a generic kill of Float.MAX_VALUE is applied
            // instead.
            boss.hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
        }
    }

    /**
     * Tries, in order: the boss's kill credit if that is a valid player; the current target if
     * that is a valid player; the first valid player returned by the arena search (not the
     * nearest). Returns null only when the arena holds no valid player.
     */
    private static ServerPlayer creditedRoundThreePlayer(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, LivingEntity target) {
        LivingEntity killCredit = boss.getKillCredit();
        if (killCredit instanceof ServerPlayer killer && validPlayer(killer, state)) {
            return killer;
        }
        if (target instanceof ServerPlayer player && validPlayer(player, state)) {
            return player;
        }
        return playersInArena(level, state).stream().findFirst().orElse(null);
    }

    /**
     * Each timer drops by one per call and fires at 0, after which it is reset: 80 ticks for
     * damage and 160 for healing. Example: seeded at 40 by initialiseRound, the first strike fires
     * on the 40th tick with a target present, and the next one 80 ticks later.
     */
    private static void tickAlliedAssistance(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        decrementCooldown(state, ALLY_DAMAGE_COOLDOWN);
        if (state.getInt(ALLY_DAMAGE_COOLDOWN) <= 0) {
            pulseAlliedDamage(level, boss, state);
            state.putInt(ALLY_DAMAGE_COOLDOWN, 80);
        }

        decrementCooldown(state, ALLY_HEAL_COOLDOWN);
        if (state.getInt(ALLY_HEAL_COOLDOWN) <= 0) {
            pulseAlliedHealing(level, state);
            state.putInt(ALLY_HEAL_COOLDOWN, 160);
        }
    }

    /**
     * The model returns the health after the allied hit. If it is not lower, for example once a
     * floor is reached, nothing is announced and the rotation does not advance, but the caller
     * still restarts the 80-tick timer.
     */
    private static void pulseAlliedDamage(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        float currentHealth = boss.getHealth();
        float nextHealth = LowernielDrakanMechanicsModel.healthAfterAlliedDamage(
                currentHealth, boss.getMaxHealth());
        if (nextHealth >= currentHealth) {
            return;
        }
        boss.setHealth(nextHealth);
        // floorMod keeps any stored value in range. Example: index 3 names the Nylocas Queen and
        // stores 4; the next pulse reads floorMod(4, 4) = 0 and names Efaritay.
        int ally = Math.floorMod(state.getInt(ALLY_DAMAGE_INDEX), ALLY_ATTACKERS.length);
        state.putInt(ALLY_DAMAGE_INDEX, ally + 1);
        announce(level, state, Component.literal(ALLY_ATTACKERS[ally] + " strikes Drakan!")
                .withStyle(ChatFormatting.GOLD), true);
        level.sendParticles(ParticleTypes.CRIT, boss.getX(), boss.getEyeY(), boss.getZ(),
                8, 0.55, 0.7, 0.55, 0.08);
    }

    /**
     * Heals every valid arena player by a model amount based on that player's maximum health.
     * Players whose health does not rise, such as those already at full health, get no hearts. The
     * announcement and the healer rotation only happen if at least one player actually gained
     * health.
     */
    private static void pulseAlliedHealing(ServerLevel level, CompoundTag state) {
        List<ServerPlayer> players = playersInArena(level, state);
        boolean healedAnyone = false;
        for (ServerPlayer player : players) {
            float before = player.getHealth();
            player.heal(LowernielDrakanMechanicsModel.alliedHealing(player.getMaxHealth()));
            if (player.getHealth() <= before) {
                continue;
            }
            healedAnyone = true;
            level.sendParticles(ParticleTypes.HEART, player.getX(), player.getEyeY() + 0.25,
                    player.getZ(), 3, 0.35, 0.35, 0.35, 0.02);
        }
        if (!healedAnyone) {
            return;
        }
        int ally = Math.floorMod(state.getInt(ALLY_HEAL_INDEX), ALLY_HEALERS.length);
        state.putInt(ALLY_HEAL_INDEX, ally + 1);
        announce(level, state, Component.literal(ALLY_HEALERS[ally] + " restores the fighters!")
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * The presence of arena_x marks the whole centre as recorded. It is written once, at the
     * boss's position on its first tick, and no clear method removes it.
     */
    private static void rememberArenaCentre(OsrsNpcEntity boss, CompoundTag state) {
        if (state.contains("anotherscape.drakan.arena_x")) {
            return;
        }
        state.putDouble("anotherscape.drakan.arena_x", boss.getX());
        state.putDouble("anotherscape.drakan.arena_y", boss.getY());
        state.putDouble("anotherscape.drakan.arena_z", boss.getZ());
    }

    /**
     * Announces the tide-of-blood phase and resets the wave round counter, so beginBloodWaveRound
     * counts from one.
     */
    private static void beginPhaseTwo(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        announce(level, state, Component.literal("Phase II - Tide of Blood")
                .withStyle(ChatFormatting.DARK_RED), false);
        state.putInt("anotherscape.drakan.wave_round", 0);
        beginBloodWaveRound(level, boss, state);
    }

    /**
     * The round counter is capped at 3. finishCombo reopens the waves only while the counter is
     * below 3. The boss stops and is made invulnerable and AI-less, and it stays visible until the
     * first wave starts travelling. RETURN_COMBO is cleared so that an earlier flag does not carry
     * into this round.
     */
    private static void beginBloodWaveRound(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int round = Math.min(3, state.getInt("anotherscape.drakan.wave_round") + 1);
        state.putInt("anotherscape.drakan.wave_round", round);
        state.putInt(ACTIVE_ATTACK, ATTACK_WAVES);
        state.putInt("anotherscape.drakan.wave_index", 0);
        state.remove(RETURN_COMBO);
        boss.setInvulnerable(true);
        boss.setNoAi(true);
        boss.setInvisible(false);
        boss.getNavigation().stop();
        boss.triggerBossAnimation("phase_out", 13);
        announce(level, state, Component.literal("Solid blood waves - run straight INTO them!")
                .withStyle(ChatFormatting.RED), true);
        beginWave(level, boss, state, 0);
        level.playSound(null, boss.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.0F, 0.62F);
    }

    /**
     * Resets the lunge round counter, sets the lightning cooldown to 18 ticks and starts the first
     * lunge round.
     */
    private static void beginPhaseThree(ServerLevel level, OsrsNpcEntity boss, CompoundTag state,
            LivingEntity target) {
        announce(level, state, Component.literal("Phase III - The Last Hunt")
                .withStyle(ChatFormatting.DARK_RED), false);
        state.putInt("anotherscape.drakan.lunge_round", 0);
        state.putInt("anotherscape.drakan.lightning_cooldown", 18);
        beginLungeRound(level, boss, state, target);
        level.playSound(null, boss.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE, 0.95F, 0.70F);
    }

    /**
     * The combo's strike count comes from the model for this phase. COMBO_PERFECT starts true, and
     * the first strike is telegraphed immediately.
     */
    private static void beginCombo(ServerLevel level, OsrsNpcEntity boss, CompoundTag state,
            LivingEntity target, int phase) {
        state.putInt(ACTIVE_ATTACK, ATTACK_COMBO);
        state.putInt(ACTIVE_WINDUPS, LowernielDrakanMechanicsModel.comboLength(phase));
        state.putBoolean(COMBO_PERFECT, true);
        beginComboStrike(level, boss, state, target, phase);
    }

    /**
     * With a previous pattern, an offset of 1 or 2 modulo 3 guarantees a different pattern.
     * Example: last pattern 2 with offset 2 gives (2 + 2) mod 3 = 1. Without history, any of the
     * three is chosen.
     */
    private static void beginComboStrike(ServerLevel level, OsrsNpcEntity boss, CompoundTag state,
            LivingEntity target, int phase) {
        int pattern;
        if (state.contains(LAST_COMBO_PATTERN)) {
            int offset = 1 + level.random.nextInt(2);
            pattern = Math.floorMod(state.getInt(LAST_COMBO_PATTERN) + offset, 3);
        } else {
            pattern = level.random.nextInt(3);
        }
        state.putInt(COMBO_PATTERN, pattern);
        state.putInt(LAST_COMBO_PATTERN, pattern);
        // The facing is captured at the start of the telegraph, so the strike lands along this
        // direction even if the player moves afterwards.
        rememberFacing(boss, state, target.position());
        int telegraph = LowernielDrakanMechanicsModel.telegraphTicks(phase);
        state.putInt(ATTACK_TICKS, telegraph);
        boss.triggerBossAnimation(pattern == 2 ? "combo_ready" : "swipe_telegraph", telegraph);
        announce(level, state, comboWarning(pattern), true);
    }

    /**
     * Positive ATTACK_TICKS counts down the telegraph. The shape is drawn every third tick, and on
     * every tick of the last four, where it is drawn as a denser burst. The strike resolves on
     * tick 1. After recovery, the combo continues only if strikes remain and a target still
     * exists; otherwise it ends early through finishCombo.
     */
    private static void tickCombo(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int ticks = state.getInt(ATTACK_TICKS);
        if (ticks > 0) {
            if (ticks % 3 == 0 || ticks <= 4) {
                emitComboShape(level, boss, state, ticks <= 4);
            }
            if (ticks == 1) {
                resolveComboStrike(level, boss, state);
                // Negative ticks count down the recovery gap before the next strike.
                state.putInt(ATTACK_TICKS, -COMBO_RECOVERY_TICKS);
            } else {
                state.putInt(ATTACK_TICKS, ticks - 1);
            }
            return;
        }
        if (ticks < -1) {
            state.putInt(ATTACK_TICKS, ticks + 1);
            return;
        }

        int remaining = state.getInt(ACTIVE_WINDUPS);
        LivingEntity target = combatTarget(level, boss, state);
        if (remaining > 0 && target != null) {
            // The next strike is aimed at whichever target combatTarget returns now, which can
            // differ from the player targeted by earlier strikes.
            beginComboStrike(level, boss, state, target, state.getInt(PHASE));
        } else {
            finishCombo(level, boss, state);
        }
    }

    /**
     * Each player's offset is projected into Drakan's frame: forward along the stored facing, side
     * along right = (-forwardZ, forwardX). Example: facing (0, 1) with a player at offset (-3, 2)
     * gives forward 2 and side 3. Damage is 7 + 2 × phase, which is 13 at tier 3.
     */
    private static void resolveComboStrike(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int pattern = state.getInt(COMBO_PATTERN);
        double forwardX = state.getDouble("anotherscape.drakan.forward_x");
        double forwardZ = state.getDouble("anotherscape.drakan.forward_z");
        double rightX = -forwardZ;
        double rightZ = forwardX;
        int phase = state.getInt(PHASE);
        float damage = 7.0F + phase * 2.0F;

        for (ServerPlayer player : playersInArena(level, state)) {
            double relativeX = player.getX() - boss.getX();
            double relativeZ = player.getZ() - boss.getZ();
            double forward = relativeX * forwardX + relativeZ * forwardZ;
            double side = relativeX * rightX + relativeZ * rightZ;
            if (LowernielDrakanMechanicsModel.comboHits(pattern, forward, side)) {
                state.putBoolean(COMBO_PERFECT, false);
                // Drakan only heals when the hit actually lands.
                if (player.hurt(level.damageSources().generic(), damage)) {
                    boss.heal(2.0F);
                }
            }
        }
        emitComboShape(level, boss, state, true);
        boss.triggerBossAnimation(comboAttackClip(pattern), 8);
        level.playSound(null, boss.blockPosition(),
                pattern == 2 ? SoundEvents.GENERIC_EXPLODE.value() : SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.15F, 0.58F + phase * 0.08F);
        // Clamped at 0, so the remaining count cannot go negative even if the key is missing.
        state.putInt(ACTIVE_WINDUPS, Math.max(0, state.getInt(ACTIVE_WINDUPS) - 1));
    }

    /**
     * Samples a square grid of Drakan-local points from -10 to 10 and marks those the model says
     * the pattern hits, mapping each back to world space with the same forward and right basis
     * used for damage. At spacing 2.0 that is 11 × 11 samples; at 1.2 it is 17 × 17. A ring of
     * dark markers at radius 10.5 outlines the reach.
     */
    private static void emitComboShape(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, boolean burst) {
        int pattern = state.getInt(COMBO_PATTERN);
        double forwardX = state.getDouble("anotherscape.drakan.forward_x");
        double forwardZ = state.getDouble("anotherscape.drakan.forward_z");
        double rightX = -forwardZ;
        double rightZ = forwardX;
        double spacing = burst ? 1.20 : 2.0;
        for (double forward = -10.0; forward <= 10.0; forward += spacing) {
            for (double side = -10.0; side <= 10.0; side += spacing) {
                if (LowernielDrakanMechanicsModel.comboHits(pattern, forward, side)) {
                    double x = boss.getX() + forwardX * forward + rightX * side;
                    double z = boss.getZ() + forwardZ * forward + rightZ * side;
                    level.sendParticles(BLOOD_DANGER, x, boss.getY() + 0.18, z, 1,
                            0.04, 0.025, 0.04, 0.0);
                }
            }
        }
        if (pattern == 2) {
            level.sendParticles(BLOOD_SAFE, boss.getX(), boss.getY() + 0.2, boss.getZ(),
                    burst ? 18 : 5, 1.45, 0.05, 1.45, 0.01);
        }
        int markers = burst ? 36 : 18;
        for (int i = 0; i < markers; i++) {
            double angle = Math.PI * 2.0 * i / markers;
            level.sendParticles(BLOOD_DARK, boss.getX() + Math.cos(angle) * 10.5,
                    boss.getY() + 0.16, boss.getZ() + Math.sin(angle) * 10.5, 1,
                    0.03, 0.02, 0.03, 0.0);
        }
    }

    /**
     * The flags are read before cancelCombo and the removals below erase them. A return combo with
     * no hits gives the reward. A return combo that hit someone in phase 2, with fewer than three
     * wave rounds so far, reopens the waves and returns without setting a cooldown. Every other
     * case, the reward case included, ends with the model's combo cooldown.
     */
    private static void finishCombo(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int phase = state.getInt(PHASE);
        boolean wasReturnCombo = state.getBoolean(RETURN_COMBO);
        boolean perfect = state.getBoolean(COMBO_PERFECT);
        cancelCombo(state);
        state.remove(COMBO_PERFECT);
        state.remove(RETURN_COMBO);

        // Only a return combo grants the perfect-dodge reward or reopens the blood waves.
        if (wasReturnCombo && perfect) {
            applyPerfectDodgeReward(level, boss, state, phase);
        } else if (wasReturnCombo && phase == 2 && state.getInt("anotherscape.drakan.wave_round") < 3) {
            announce(level, state, Component.literal("The dance falters - the blood portals reopen!")
                    .withStyle(ChatFormatting.RED), true);
            beginBloodWaveRound(level, boss, state);
            return;
        }
        state.putInt(MELEE_COOLDOWN, LowernielDrakanMechanicsModel.comboCooldownTicks(phase));
    }

    /**
     * Health is floored at 1, so the reward can lower the boss's health but cannot kill it.
     */
    private static void applyPerfectDodgeReward(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, int phase) {
        float reward = LowernielDrakanMechanicsModel.perfectDodgeReward(boss.getMaxHealth(), phase);
        announce(level, state, Component.literal("Perfect dodge - Drakan's momentum turns against him!")
                .withStyle(ChatFormatting.GOLD), true);
        boss.setHealth(Math.max(1.0F, boss.getHealth() - reward));
        level.sendParticles(ParticleTypes.CRIT, boss.getX(), boss.getEyeY(), boss.getZ(),
                28, 0.8, 1.0, 0.8, 0.15);
        level.playSound(null, boss.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.HOSTILE, 1.1F, 0.72F);
    }

    /**
     * ACTIVE_ATTACK is reset only if it still holds the combo code, so another attack's code is
     * not overwritten. LAST_COMBO_PATTERN is deliberately kept.
     */
    private static void cancelCombo(CompoundTag state) {
        if (state.getInt(ACTIVE_ATTACK) == ATTACK_COMBO) {
            state.putInt(ACTIVE_ATTACK, ATTACK_NONE);
        }
        state.remove(ATTACK_TICKS);
        state.remove(ACTIVE_WINDUPS);
        state.remove(COMBO_PATTERN);
        state.remove("anotherscape.drakan.forward_x");
        state.remove("anotherscape.drakan.forward_z");
    }

    /**
     * With history, the pattern alternates 0, 1, 0, and so on; the first special picks either
     * pattern. The telegraph length depends on both phase and pattern. Per the warnings, pattern 0
     * is escaped to a flank and pattern 1 by getting behind Drakan.
     */
    private static void beginAreaAttack(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, LivingEntity target, int phase) {
        int pattern;
        if (state.contains(LAST_AOE_PATTERN)) {
            pattern = 1 - state.getInt(LAST_AOE_PATTERN);
        } else {
            pattern = level.random.nextInt(2);
        }
        state.putInt(ACTIVE_ATTACK, ATTACK_AOE);
        state.putInt(AOE_PATTERN, pattern);
        state.putInt(LAST_AOE_PATTERN, pattern);
        rememberFacing(boss, state, target.position());
        int telegraph = LowernielDrakanMechanicsModel.aoeTelegraphTicks(phase, pattern);
        state.putInt(ATTACK_TICKS, telegraph);
        boss.triggerBossAnimation(pattern == 0 ? "stab_telegraph" : "swipe_telegraph", telegraph);
        announce(level, state, Component.literal(pattern == 0
                ? "The spear lines up - move to a FLANK!"
                : "A blood cleave gathers - get BEHIND Drakan!")
                .withStyle(ChatFormatting.RED), true);
    }

    /**
     * Uses the same countdown scheme as tickCombo, but with 14 ticks of recovery. Afterwards the
     * cooldown is the model's combo cooldown minus 22, with a floor of 36. Example: 50 gives 36
     * and 70 gives 48. The phase may then add orbs aimed at the current target.
     */
    private static void tickAreaAttack(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int ticks = state.getInt(ATTACK_TICKS);
        if (ticks > 0) {
            if (ticks % 3 == 0 || ticks <= 4) {
                emitAreaShape(level, boss, state, ticks <= 4);
            }
            if (ticks == 1) {
                resolveAreaAttack(level, boss, state);
                state.putInt(ATTACK_TICKS, -AOE_RECOVERY_TICKS);
            } else {
                state.putInt(ATTACK_TICKS, ticks - 1);
            }
            return;
        }
        if (ticks < -1) {
            state.putInt(ATTACK_TICKS, ticks + 1);
            return;
        }
        state.putInt(ACTIVE_ATTACK, ATTACK_NONE);
        state.remove(ATTACK_TICKS);
        state.remove(AOE_PATTERN);
        state.remove("anotherscape.drakan.forward_x");
        state.remove("anotherscape.drakan.forward_z");
        state.putInt(MELEE_COOLDOWN, Math.max(
                36, LowernielDrakanMechanicsModel.comboCooldownTicks(state.getInt(PHASE)) - 22));

        LivingEntity target = combatTarget(level, boss, state);
        int extraOrbs = LowernielDrakanMechanicsModel.postSpecialOrbCount(state.getInt(PHASE));
        if (target != null && extraOrbs > 0) {
            launchPostSpecialBloodOrb(level, boss, target, extraOrbs);
        }
    }

    /**
     * Uses the same local frame as combo strikes, with the right vector written inline. Damage is
     * 9 + 2 × phase, which is 15 at tier 3, and Drakan heals 2.5 for each hit that lands. Unlike
     * combos, no perfect flag is tracked.
     */
    private static void resolveAreaAttack(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int pattern = state.getInt(AOE_PATTERN);
        double forwardX = state.getDouble("anotherscape.drakan.forward_x");
        double forwardZ = state.getDouble("anotherscape.drakan.forward_z");
        for (ServerPlayer player : playersInArena(level, state)) {
            double relativeX = player.getX() - boss.getX();
            double relativeZ = player.getZ() - boss.getZ();
            double forward = relativeX * forwardX + relativeZ * forwardZ;
            double side = relativeX * -forwardZ + relativeZ * forwardX;
            if (LowernielDrakanMechanicsModel.aoeHits(pattern, forward, side)
                    && player.hurt(level.damageSources().generic(), 9.0F + state.getInt(PHASE) * 2.0F)) {
                boss.heal(2.5F);
            }
        }
        emitAreaShape(level, boss, state, true);
        boss.triggerBossAnimation(pattern == 0 ? "stab" : "spin", 14);
        level.playSound(null, boss.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.HOSTILE, 1.20F, pattern == 0 ? 0.55F : 0.72F);
    }

    /**
     * Samples a grid from -11 to 11 in Drakan's frame, at spacing 2.10 normally or 1.25 for the
     * final burst. It converts each hit point with x = forward·fx − side·fz and z = forward·fz +
     * side·fx, the same basis resolveAreaAttack uses.
     */
    private static void emitAreaShape(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, boolean burst) {
        int pattern = state.getInt(AOE_PATTERN);
        double forwardX = state.getDouble("anotherscape.drakan.forward_x");
        double forwardZ = state.getDouble("anotherscape.drakan.forward_z");
        double spacing = burst ? 1.25 : 2.10;
        for (double forward = -11.0; forward <= 11.0; forward += spacing) {
            for (double side = -11.0; side <= 11.0; side += spacing) {
                if (LowernielDrakanMechanicsModel.aoeHits(pattern, forward, side)) {
                    double x = boss.getX() + forwardX * forward - forwardZ * side;
                    double z = boss.getZ() + forwardZ * forward + forwardX * side;
                    level.sendParticles(BLOOD_DARK, x, boss.getY() + 0.2, z, 1,
                            0.04, 0.025, 0.04, 0.0);
                }
            }
        }
    }

    /**
     * The model maps the wave index to a pattern. 49 ticks gives 13 ticks of static warning before
     * the 36 ticks of travel.
     */
    private static void beginWave(ServerLevel level, OsrsNpcEntity boss, CompoundTag state, int index) {
        int pattern = LowernielDrakanMechanicsModel.bloodWavePattern(index);
        state.putInt("anotherscape.drakan.wave_index", index);
        state.putInt("anotherscape.drakan.wave_pattern", pattern);
        state.putInt(ATTACK_TICKS, 49);
        announce(level, state, Component.literal(waveWarning(pattern)).withStyle(ChatFormatting.RED), true);
        emitBloodWavePattern(level, state, pattern, 0.0, false);
    }

    /**
     * The travel fraction runs from 0 when 36 ticks remain to 1 when 1 tick remains. Example: 18
     * remaining gives 18/35 ≈ 0.51. Drakan turns invisible as travel starts. Particles are drawn
     * every 4 ticks while static, every 2 while moving, and on the last two ticks. Damage applies
     * only while the wave is moving.
     */
    private static void tickBloodWaves(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int remaining = state.getInt(ATTACK_TICKS);
        int pattern = state.getInt("anotherscape.drakan.wave_pattern");
        double travel = remaining <= WAVE_TRAVEL_TICKS
                ? (WAVE_TRAVEL_TICKS - remaining)
                        / (double) (WAVE_TRAVEL_TICKS - 1) : 0.0;
        boolean travelling = remaining <= WAVE_TRAVEL_TICKS;
        if (remaining == WAVE_TRAVEL_TICKS) {
            boss.setInvisible(true);
        }
        if (boss.tickCount % (travelling ? 2 : 4) == 0 || remaining <= 2) {
            emitBloodWavePattern(level, state, pattern, travel, travelling);
        }
        if (travelling) {
            damageBloodWavePattern(level, state, pattern, travel);
        }
        if (remaining > 1) {
            state.putInt(ATTACK_TICKS, remaining - 1);
            return;
        }

        int nextIndex = state.getInt("anotherscape.drakan.wave_index") + 1;
        if (nextIndex < LowernielDrakanMechanicsModel.bloodWaveCount()) {
            beginWave(level, boss, state, nextIndex);
        } else {
            finishBloodWaves(level, boss, state);
        }
    }

    /**
     * Pattern 3 is the pincer: waves 0 and 2 are drawn together, each with its own offset from the
     * model.
     */
    private static void emitBloodWavePattern(ServerLevel level, CompoundTag state,
            int pattern, double travel, boolean travelling) {
        if (pattern == 3) {
            emitBloodWave(level, state, 0, LowernielDrakanMechanicsModel.waveOffset(0, travel), travelling);
            emitBloodWave(level, state, 2, LowernielDrakanMechanicsModel.waveOffset(2, travel), travelling);
            return;
        }
        emitBloodWave(level, state, pattern, LowernielDrakanMechanicsModel.waveOffset(pattern, travel), travelling);
    }

    /**
     * Pattern 1 is a line running along Z that moves in X, while the others run along X and move
     * in Z. The half-length is 24 for the X-spanning lines and 18 for the Z-spanning line,
     * matching the arena's half-width and half-depth. Moving waves get an extra upper layer of
     * particles.
     */
    private static void emitBloodWave(ServerLevel level, CompoundTag state, int pattern,
            double movingOffset, boolean travelling) {
        boolean northSouth = pattern != 1;
        double centreX = state.getDouble("anotherscape.drakan.arena_x");
        double floorY = state.getDouble("anotherscape.drakan.arena_y");
        double centreZ = state.getDouble("anotherscape.drakan.arena_z");
        double cross = northSouth ? 24.0 : 18.0;
        for (double offset = -cross; offset <= cross; offset += 1.25) {
            double x = northSouth ? centreX + offset : centreX + movingOffset;
            double z = northSouth ? centreZ + movingOffset : centreZ + offset;
            level.sendParticles(travelling ? BLOOD_DANGER : BLOOD_DARK, x, floorY + 0.18, z, 1,
                    0.04, 0.03, 0.04, 0.0);
            level.sendParticles(BLOOD_DANGER, x, floorY + 1.15, z, 1, 0.05, 0.20, 0.05, 0.0);
            if (travelling) {
                level.sendParticles(BLOOD_DARK, x, floorY + 2.15, z, 1, 0.05, 0.16, 0.05, 0.0);
            }
        }
    }

    private static void damageBloodWavePattern(ServerLevel level, CompoundTag state,
            int pattern, double travel) {
        if (pattern == 3) {
            damageBloodWave(level, state, 0, LowernielDrakanMechanicsModel.waveOffset(0, travel));
            damageBloodWave(level, state, 2, LowernielDrakanMechanicsModel.waveOffset(2, travel));
            return;
        }
        damageBloodWave(level, state, pattern, LowernielDrakanMechanicsModel.waveOffset(pattern, travel));
    }

    /**
     * Each player caught by the wave is checked against their own immunity time. The model judges
     * a dodge from the player's current velocity. A dodge grants 9 ticks of immunity. A hit grants
     * 14 ticks, deals 12 damage and drops all prayers. The immunity stops a wave that overlaps a
     * player for several ticks from hitting again at once.
     */
    private static void damageBloodWave(ServerLevel level, CompoundTag state, int pattern,
            double movingOffset) {
        double centreX = state.getDouble("anotherscape.drakan.arena_x");
        double centreZ = state.getDouble("anotherscape.drakan.arena_z");
        for (ServerPlayer player : playersInArena(level, state)) {
            if (!LowernielDrakanMechanicsModel.waveHits(pattern, player.getX(), player.getZ(),
                    centreX, centreZ, movingOffset)) {
                continue;
            }
            CompoundTag playerState = player.getPersistentData();
            if (level.getGameTime() < playerState.getLong(PLAYER_WAVE_IMMUNITY)) {
                continue;
            }
            Vec3 movement = player.getDeltaMovement();
            if (LowernielDrakanMechanicsModel.waveDodgeSuccessful(pattern,
                    movement.x, movement.z)) {
                playerState.putLong(PLAYER_WAVE_IMMUNITY, level.getGameTime() + 9L);
                player.displayClientMessage(Component.literal("Perfect dive!")
                        .withStyle(ChatFormatting.GOLD), true);
            } else {
                playerState.putLong(PLAYER_WAVE_IMMUNITY, level.getGameTime() + 14L);
                player.hurt(level.damageSources().generic(), 12.0F);
                breakPrayers(level, player, "The blood wave tears down your prayers!");
            }
        }
    }

    /**
     * Returns Drakan to the arena centre and restores him. If a target exists, he pays a health
     * cost, fires a four-orb volley, marks the following combo as the return combo and sets a
     * short 28-tick cooldown before it.
     */
    private static void finishBloodWaves(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        state.putInt(ACTIVE_ATTACK, ATTACK_NONE);
        state.remove(ATTACK_TICKS);
        state.remove("anotherscape.drakan.wave_index");
        state.remove("anotherscape.drakan.wave_pattern");
        restoreBossToCentre(boss, state);
        boss.setInvulnerable(false);
        boss.setNoAi(false);
        boss.setInvisible(false);
        boss.triggerBossAnimation("phase_in", 26);

        LivingEntity target = combatTarget(level, boss, state);
        if (target != null) {
            sacrificeForBloodVolley(level, boss);
            announce(level, state, Component.literal("Four blood strikes - Protect from Magic!")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            launchBloodVolley(level, boss, target);
            state.putBoolean(RETURN_COMBO, true);
            state.putInt(MELEE_COOLDOWN, 28);
        }
    }

    /**
     * The orbs share one line, since the spread is 0, and have no prayer chip fraction, so each
     * deals 13 unless a prayer blocks it.
     */
    private static void launchPostSpecialBloodOrb(ServerLevel level, OsrsNpcEntity boss,
            LivingEntity target, int count) {
        announce(level, boss.getPersistentData(), Component.literal(
                "An extra blood orb follows - Protect from Magic!")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        launchBloodProjectiles(level, boss, target, count, 13.0F, 0.0F, 0.0);
    }

    private static void launchBloodVolley(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        // Protection prayers still let part of each volley hit through as chip damage.
        launchBloodProjectiles(level, boss, target, 4, 14.0F, 0.15F, 0.085);
    }

    /**
     * The orbs are fired from just below Drakan's eyes toward the centre of the target's bounding
     * box. The offsets are centred on that aim. Example: 4 orbs at 0.085 each give -0.1275,
     * -0.0425, 0.0425 and 0.1275 along the horizontal side vector. If the aim is almost vertical,
     * the side vector stays near zero and is not normalised, so the spread collapses onto the aim.
     */
    private static void launchBloodProjectiles(ServerLevel level, OsrsNpcEntity boss,
            LivingEntity target, int count, float orangeDamage, float protectionFraction,
            double spreadPerProjectile) {
        Vec3 origin = boss.getEyePosition().add(0.0, -0.35, 0.0);
        Vec3 aim = target.getBoundingBox().getCenter().subtract(origin).normalize();
        Vec3 side = new Vec3(-aim.z, 0.0, aim.x);
        if (side.lengthSqr() > 0.01) {
            side = side.normalize();
        }
        for (int i = 0; i < count; i++) {
            double spread = (i - (count - 1) * 0.5) * spreadPerProjectile;
            Vec3 direction = aim.add(side.scale(spread)).normalize();
            MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(),
                    boss, level, new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
            projectile.configureImpact(orangeDamage, 0.0F, 0.0F, 0.0, null, 0, 0)
                    .configureFlight(64, 0.0)
                    .setProjectileTexture("drakan_blood_wave_projectile")
                    .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC)
                    .configurePrayerChipDamage(protectionFraction)
                    .suppressImpactParticles();
            projectile.setPos(origin.x, origin.y, origin.z);
            projectile.shoot(direction.x, direction.y, direction.z, 0.82F, 0.0F);
            level.addFreshEntity(projectile);
        }
        boss.triggerBossAnimation("mage", 26);
        level.playSound(null, boss.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.HOSTILE, 1.0F, 0.58F);
    }

    /**
     * The cost comes from the model and scales with maximum health. Health is floored at 1, so the
     * sacrifice cannot kill Drakan.
     */
    private static void sacrificeForBloodVolley(ServerLevel level, OsrsNpcEntity boss) {
        float cost = LowernielDrakanMechanicsModel.bloodSacrifice(boss.getMaxHealth());
        boss.setHealth(Math.max(1.0F, boss.getHealth() - cost));
        level.sendParticles(BLOOD_DANGER, boss.getX(), boss.getEyeY(), boss.getZ(),
                34, 0.8, 1.0, 0.8, 0.08);
    }

    /**
     * Four lunges per round. The cache anchor is suspended because Drakan is moved around the
     * arena edges. He is invulnerable, AI-less and hidden between appearances.
     */
    private static void beginLungeRound(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, LivingEntity target) {
        state.putInt("anotherscape.drakan.lunge_round", state.getInt("anotherscape.drakan.lunge_round") + 1);
        state.putInt("anotherscape.drakan.lunge_remaining", 4);
        state.putInt(ACTIVE_ATTACK, ATTACK_LUNGES);
        state.remove(RETURN_COMBO);
        suspendCacheAnchor(state);
        boss.setInvulnerable(true);
        boss.setNoAi(true);
        boss.setInvisible(true);
        boss.getNavigation().stop();
        announce(level, state, Component.literal("Drakan begins the hunt - dodge PERPENDICULAR to his lunges!")
                .withStyle(ChatFormatting.RED), true);
        beginLunge(level, boss, state, target);
    }

    /**
     * With history, the direction is shifted by 1 to 3 modulo 4, so it cannot repeat. The target
     * point is clamped 3 blocks inside the arena edges, which gives ±21 in X and ±15 in Z from the
     * centre.
     */
    private static void beginLunge(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, LivingEntity target) {
        int direction;
        if (state.contains("anotherscape.drakan.last_lunge_direction")) {
            direction = Math.floorMod(state.getInt("anotherscape.drakan.last_lunge_direction")
                    + 1 + level.random.nextInt(3), 4);
        } else {
            direction = level.random.nextInt(4);
        }
        state.putInt("anotherscape.drakan.lunge_direction", direction);
        state.putInt("anotherscape.drakan.last_lunge_direction", direction);
        state.putDouble("anotherscape.drakan.lunge_target_x",
                clampedArenaX(state, target.getX()));
        state.putDouble("anotherscape.drakan.lunge_target_z",
                clampedArenaZ(state, target.getZ()));
        state.putInt(ATTACK_TICKS, LUNGE_TOTAL_TICKS);
        boss.setInvisible(true);
    }

    /**
     * Drakan appears first opposite the real direction and then a quarter turn away, as feints,
     * each followed by vanishing. The real appearance at tick 18 stores the lane origin before the
     * same tick draws the lane, so the lane uses this lunge's origin. The lane is drawn every
     * second tick, and on each of the last three.
     */
    private static void tickLunges(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        int ticks = state.getInt(ATTACK_TICKS);
        int direction = state.getInt("anotherscape.drakan.lunge_direction");
        if (ticks > 0) {
            if (ticks == LUNGE_TOTAL_TICKS) {
                showLungeAppearance(boss, state, Math.floorMod(direction + 2, 4), false);
            } else if (ticks == 32 || ticks == 23) {
                boss.setInvisible(true);
            } else if (ticks == 29) {
                showLungeAppearance(boss, state, Math.floorMod(direction + 3, 4), false);
            } else if (ticks == LUNGE_ATTACK_TICKS) {
                showLungeAppearance(boss, state, direction, true);
                announce(level, state, Component.literal("Lunge from the " + directionName(direction)
                        + " - move across the line!").withStyle(ChatFormatting.RED), true);
            }

            if (ticks <= LUNGE_ATTACK_TICKS
                    && (ticks % 2 == 0 || ticks <= 3)) {
                emitLungeLane(level, boss, state, ticks <= 3);
            }
            if (ticks == 1) {
                resolveLunge(level, boss, state);
                state.putInt(ATTACK_TICKS, -LUNGE_RECOVERY_TICKS);
            } else {
                state.putInt(ATTACK_TICKS, ticks - 1);
            }
            return;
        }
        if (ticks < -1) {
            int lastRecoveryTick = -LUNGE_RECOVERY_TICKS;
            // With 8 ticks of recovery, this hides Drakan at -5, a few ticks before the next
            // lunge's first appearance.
            if (ticks == lastRecoveryTick + 3) {
                boss.setInvisible(true);
            }
            state.putInt(ATTACK_TICKS, ticks + 1);
            return;
        }

        // After the fourth lunge, or if the target is gone, the round ends. finishLungeRound still
        // runs with a null target; it only skips the volley.
        int remaining = state.getInt("anotherscape.drakan.lunge_remaining") - 1;
        state.putInt("anotherscape.drakan.lunge_remaining", remaining);
        LivingEntity target = combatTarget(level, boss, state);
        if (remaining > 0 && target != null) {
            beginLunge(level, boss, state, target);
        } else {
            finishLungeRound(level, boss, state, target);
        }
    }

    /**
     * Places Drakan on the arena edge for the given direction, facing the lunge target. Only the
     * final appearance records the origin used for the lane and the hit check.
     */
    private static void showLungeAppearance(OsrsNpcEntity boss, CompoundTag state,
            int direction, boolean finalAppearance) {
        Vec3 origin = lungeOrigin(state, direction);
        boss.moveTo(origin.x, state.getDouble("anotherscape.drakan.arena_y"), origin.z,
                yawToward(origin.x, origin.z,
                        state.getDouble("anotherscape.drakan.lunge_target_x"),
                        state.getDouble("anotherscape.drakan.lunge_target_z")), boss.getXRot());
        boss.setInvisible(false);
        if (finalAppearance) {
            state.putDouble("anotherscape.drakan.lunge_origin_x", origin.x);
            state.putDouble("anotherscape.drakan.lunge_origin_z", origin.z);
            boss.triggerBossAnimation("stab_telegraph", 18);
        } else {
            boss.triggerBossAnimation("phase_in", 6);
        }
    }

    /**
     * The model decides from the lane origin, the target point and each player's position whether
     * the lunge hits. A hit deals a flat 16 damage, without breaking prayers and without healing
     * Drakan.
     */
    private static void resolveLunge(ServerLevel level, OsrsNpcEntity boss, CompoundTag state) {
        double originX = state.getDouble("anotherscape.drakan.lunge_origin_x");
        double originZ = state.getDouble("anotherscape.drakan.lunge_origin_z");
        double targetX = state.getDouble("anotherscape.drakan.lunge_target_x");
        double targetZ = state.getDouble("anotherscape.drakan.lunge_target_z");
        for (ServerPlayer player : playersInArena(level, state)) {
            if (LowernielDrakanMechanicsModel.lungeHits(originX, originZ, targetX, targetZ,
                    player.getX(), player.getZ())) {
                player.hurt(level.damageSources().generic(), 16.0F);
            }
        }
        emitLungeLane(level, boss, state, true);
        boss.triggerBossAnimation("stab", 8);
        level.playSound(null, boss.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                SoundSource.HOSTILE, 1.25F, 0.62F);
    }

    /**
     * The lane runs from the origin to 5 blocks past the target point and is 2.5 blocks wide on
     * each side. Example: origin 17 blocks north of a target at the centre gives a 22-block lane.
     * A zero-length lane returns early to avoid dividing by zero.
     */
    private static void emitLungeLane(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, boolean burst) {
        double originX = state.getDouble("anotherscape.drakan.lunge_origin_x");
        double originZ = state.getDouble("anotherscape.drakan.lunge_origin_z");
        double targetX = state.getDouble("anotherscape.drakan.lunge_target_x");
        double targetZ = state.getDouble("anotherscape.drakan.lunge_target_z");
        double dx = targetX - originX;
        double dz = targetZ - originZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.001) {
            return;
        }
        dx /= distance;
        dz /= distance;
        double rightX = -dz;
        double rightZ = dx;
        double spacing = burst ? 0.90 : 1.70;
        for (double along = 0.0; along <= distance + 5.0; along += spacing) {
            for (double side = -2.5; side <= 2.5; side += spacing) {
                double x = originX + dx * along + rightX * side;
                double z = originZ + dz * along + rightZ * side;
                level.sendParticles(BLOOD_DANGER, x, state.getDouble("anotherscape.drakan.arena_y") + 0.2,
                        z, 1, 0.04, 0.03, 0.04, 0.0);
            }
        }
    }

    /**
     * Ends the round much like finishBloodWaves, but also restores the cache anchor. The lunge
     * round counter and the direction history are kept.
     */
    private static void finishLungeRound(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, LivingEntity target) {
        state.putInt(ACTIVE_ATTACK, ATTACK_NONE);
        state.remove(ATTACK_TICKS);
        state.remove("anotherscape.drakan.lunge_remaining");
        state.remove("anotherscape.drakan.lunge_origin_x");
        state.remove("anotherscape.drakan.lunge_origin_z");
        restoreBossToCentre(boss, state);
        restoreCacheAnchor(state);
        boss.setInvulnerable(false);
        boss.setNoAi(false);
        boss.setInvisible(false);
        boss.triggerBossAnimation("phase_in", 24);
        if (target != null) {
            sacrificeForBloodVolley(level, boss);
            announce(level, state, Component.literal("The hunt ends in four blood strikes - Protect from Magic!")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            launchBloodVolley(level, boss, target);
            state.putBoolean(RETURN_COMBO, true);
            state.putInt(MELEE_COOLDOWN, 28);
        }
    }

    /**
     * Direction 0 starts on the north edge (centre Z − 17), 1 on the east edge (centre X + 23), 2
     * on the south edge and 3 on the west edge, one block inside the 24 × 18 half-extents. The
     * other coordinate comes from the target, so each lunge runs straight across the arena. The
     * caller supplies the height.
     */
    private static Vec3 lungeOrigin(CompoundTag state, int direction) {
        double centreX = state.getDouble("anotherscape.drakan.arena_x");
        double centreZ = state.getDouble("anotherscape.drakan.arena_z");
        double halfX = 24.0 - 1.0;
        double halfZ = 18.0 - 1.0;
        double lateralX = state.getDouble("anotherscape.drakan.lunge_target_x");
        double lateralZ = state.getDouble("anotherscape.drakan.lunge_target_z");
        return switch (direction) {
            case 0 -> new Vec3(lateralX, 0.0, centreZ - halfZ);
            case 1 -> new Vec3(centreX + halfX, 0.0, lateralZ);
            case 2 -> new Vec3(lateralX, 0.0, centreZ + halfZ);
            default -> new Vec3(centreX - halfX, 0.0, lateralZ);
        };
    }

    /**
     * Each layout entry is an X, Z offset from the arena centre. Every pool hurts valid players
     * inside a 5 × 4 × 5 box and breaks their prayers, with 20 ticks of per-player immunity so a
     * player standing in a pool is hit once per second.
     */
    private static void tickBloodPools(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, double[][] layout, float damage) {
        double centreX = state.getDouble("anotherscape.drakan.arena_x");
        double floorY = state.getDouble("anotherscape.drakan.arena_y");
        double centreZ = state.getDouble("anotherscape.drakan.arena_z");
        for (double[] offset : layout) {
            BlockPos pos = BlockPos.containing(centreX + offset[0], floorY, centreZ + offset[1]);
            if (boss.tickCount % 3 == 0) {
                emitPool(level, pos);
            }
            AABB hitBox = AABB.ofSize(Vec3.atBottomCenterOf(pos), 5.0, 4.0, 5.0);
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, hitBox,
                    candidate -> validPlayer(candidate, state))) {
                CompoundTag playerState = player.getPersistentData();
                if (level.getGameTime() < playerState.getLong(PLAYER_POOL_IMMUNITY)) {
                    continue;
                }
                playerState.putLong(PLAYER_POOL_IMMUNITY, level.getGameTime() + 20L);
                player.hurt(level.damageSources().generic(), damage);
                breakPrayers(level, player, "The blood pool tears down your prayers!");
            }
        }
    }

    /**
     * Draws a ring of 12 points at radius 2.2 around the pool block's centre, plus a loose dark
     * fill.
     */
    private static void emitPool(ServerLevel level, BlockPos pos) {
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.12;
        double z = pos.getZ() + 0.5;
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2.0 * i / 12.0;
            level.sendParticles(BLOOD_DANGER, x + Math.cos(angle) * 2.2, y,
                    z + Math.sin(angle) * 2.2, 1, 0.08, 0.03, 0.08, 0.0);
        }
        level.sendParticles(BLOOD_DARK, x, y + 0.05, z, 4, 1.35, 0.03, 1.35, 0.01);
    }

    private static final DustParticleOptions LIGHTNING_SHADOW =
            new DustParticleOptions(new Vector3f(0.13F, 0.13F, 0.16F), 1.25F);

    /**
     * While a strike is pending, this counts down the telegraph and strikes on tick 1, then sets a
     * cooldown of 62 to 93 ticks. A new strike needs a target and a cooldown at or below 0. It
     * picks a block within two blocks of the target on each axis, clamped inside the arena margin.
     */
    private static void tickLightning(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state, LivingEntity target) {
        int ticks = state.getInt("anotherscape.drakan.lightning_ticks");
        if (ticks > 0) {
            BlockPos pos = BlockPos.of(state.getLong("anotherscape.drakan.lightning_pos"));
            emitLightningTelegraph(level, pos, ticks);
            if (ticks == 1) {
                strikeLightning(level, state, pos);
                state.remove("anotherscape.drakan.lightning_ticks");
                state.remove("anotherscape.drakan.lightning_pos");
                state.putInt("anotherscape.drakan.lightning_cooldown",
                        62 + level.random.nextInt(32));
            } else {
                state.putInt("anotherscape.drakan.lightning_ticks", ticks - 1);
            }
            return;
        }

        if (target == null || state.getInt("anotherscape.drakan.lightning_cooldown") > 0) {
            return;
        }
        double centreX = state.getDouble("anotherscape.drakan.arena_x");
        double centreZ = state.getDouble("anotherscape.drakan.arena_z");
        double x = target.getX() + level.random.nextInt(5) - 2;
        double z = target.getZ() + level.random.nextInt(5) - 2;
        x = clampedArenaX(state, x);
        z = clampedArenaZ(state, z);
        BlockPos pos = BlockPos.containing(x, state.getDouble("anotherscape.drakan.arena_y"), z);
        state.putLong("anotherscape.drakan.lightning_pos", pos.asLong());
        state.putInt("anotherscape.drakan.lightning_ticks", LIGHTNING_TELEGRAPH_TICKS);
        boss.triggerBossAnimation("mage", 20);
        announce(level, state, Component.literal("Lightning shadows your feet - move!")
                .withStyle(ChatFormatting.YELLOW), true);
        emitLightningTelegraph(level, pos, LIGHTNING_TELEGRAPH_TICKS);
    }

    /**
     * The ring of 16 shadow points tightens from radius 3.0 to 2.7 in the final 8 ticks, and smoke
     * is added on ticks divisible by 4.
     */
    private static void emitLightningTelegraph(ServerLevel level, BlockPos pos, int ticks) {
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.12;
        double z = pos.getZ() + 0.5;
        double flicker = ticks <= 8 ? 2.7 : 3.0;
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0 * i / 16.0;
            level.sendParticles(LIGHTNING_SHADOW, x + Math.cos(angle) * flicker, y,
                    z + Math.sin(angle) * flicker, 1, 0.04, 0.02, 0.04, 0.0);
        }
        if (ticks % 4 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, x, y + 0.1, z, 10, 1.6, 0.04, 1.6, 0.01);
        }
    }

    /**
     * The bolt is visual only, so vanilla lightning does no damage and starts no fire. Damage is
     * applied here instead: 15 to each valid player in a 6 × 7 × 6 box, with prayers broken.
     */
    private static void strikeLightning(ServerLevel level, CompoundTag state, BlockPos pos) {
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
        if (lightning != null) {
            lightning.setVisualOnly(true);
            lightning.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            level.addFreshEntity(lightning);
        }
        AABB hitBox = AABB.ofSize(Vec3.atBottomCenterOf(pos), 6.0, 7.0, 6.0);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, hitBox,
                candidate -> validPlayer(candidate, state))) {
            player.hurt(level.damageSources().generic(), 15.0F);
            breakPrayers(level, player, "Drakan's lightning tears down your prayers!");
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.4,
                pos.getZ() + 0.5, 45, 2.1, 1.4, 2.1, 0.12);
    }

    /**
     * Only the horizontal direction is kept. If the target is within about 0.1 blocks
     * horizontally, facing defaults to +Z rather than normalising a near-zero vector.
     */
    private static void rememberFacing(OsrsNpcEntity boss, CompoundTag state, Vec3 targetPos) {
        Vec3 direction = targetPos.subtract(boss.position()).multiply(1.0, 0.0, 1.0);
        if (direction.lengthSqr() < 0.01) {
            direction = new Vec3(0.0, 0.0, 1.0);
        } else {
            direction = direction.normalize();
        }
        state.putDouble("anotherscape.drakan.forward_x", direction.x);
        state.putDouble("anotherscape.drakan.forward_z", direction.z);
    }

    /**
     * Pattern 2 and any other value fall to the both-sides warning.
     */
    private static Component comboWarning(int pattern) {
        String warning = switch (pattern) {
            case 0 -> "Blood on Drakan's LEFT - move back and RIGHT!";
            case 1 -> "Blood on Drakan's RIGHT - move back and LEFT!";
            default -> "Blood on BOTH sides - close in beside Drakan!";
        };
        return Component.literal(warning).withStyle(ChatFormatting.RED);
    }

    private static String comboAttackClip(int pattern) {
        return switch (pattern) {
            case 0 -> "jab_left";
            case 1 -> "jab_right";
            default -> "spin";
        };
    }

    private static String waveWarning(int pattern) {
        return switch (pattern) {
            case 0 -> "Wave from the NORTH - run north into it!";
            case 1 -> "Wave from the EAST - run east into it!";
            case 2 -> "Wave from the SOUTH - run south into it!";
            default -> "PINCER - cross one wave, then turn for the other!";
        };
    }

    private static String directionName(int direction) {
        return switch (direction) {
            case 0 -> "NORTH";
            case 1 -> "EAST";
            case 2 -> "SOUTH";
            default -> "WEST";
        };
    }

    /**
     * Prayers are switched off on every call, but the warning message is shown at most once per 20
     * game ticks for each player.
     */
    private static void breakPrayers(ServerLevel level, ServerPlayer player, String warning) {
        PrayerData.deactivateAll(player);
        long lastWarning = player.getPersistentData().getLong(PLAYER_HAZARD_WARNING);
        if (level.getGameTime() - lastWarning < 20L) {
            return;
        }
        player.getPersistentData().putLong(PLAYER_HAZARD_WARNING, level.getGameTime());
        player.displayClientMessage(Component.literal(warning)
                .withStyle(ChatFormatting.DARK_RED), true);
    }

    /**
     * Clears the transient keys of every attack type, returns Drakan to the centre and restores
     * the cache anchor, visibility, AI and vulnerability. Pattern history and MELEE_COOLDOWN are
     * kept.
     */
    private static void cancelActiveAttack(OsrsNpcEntity boss, CompoundTag state) {
        state.putInt(ACTIVE_ATTACK, ATTACK_NONE);
        state.remove(ATTACK_TICKS);
        state.remove(ACTIVE_WINDUPS);
        state.remove(COMBO_PATTERN);
        state.remove(COMBO_PERFECT);
        state.remove(AOE_PATTERN);
        state.remove("anotherscape.drakan.wave_index");
        state.remove("anotherscape.drakan.wave_pattern");
        state.remove("anotherscape.drakan.lunge_remaining");
        state.remove("anotherscape.drakan.lunge_origin_x");
        state.remove("anotherscape.drakan.lunge_origin_z");
        state.remove("anotherscape.drakan.forward_x");
        state.remove("anotherscape.drakan.forward_z");
        state.remove(RETURN_COMBO);
        restoreBossToCentre(boss, state);
        restoreCacheAnchor(state);
        boss.setInvulnerable(false);
        boss.setNoAi(false);
        boss.setInvisible(false);
    }

    /**
     * Rotation is kept. Position comes from the stored centre, which tick records before any
     * attack can start.
     */
    private static void restoreBossToCentre(OsrsNpcEntity boss, CompoundTag state) {
        boss.moveTo(state.getDouble("anotherscape.drakan.arena_x"),
                state.getDouble("anotherscape.drakan.arena_y"),
                state.getDouble("anotherscape.drakan.arena_z"),
                boss.getYRot(), boss.getXRot());
    }

    /**
     * Backs up the anchor only once. A second suspension does not overwrite the saved value with
     * the false written below.
     */
    private static void suspendCacheAnchor(CompoundTag state) {
        if (state.contains("anotherscape.drakan.was_cache_anchored")) {
            return;
        }
        state.putBoolean("anotherscape.drakan.was_cache_anchored", state.getBoolean(CACHE_ANCHORED));
        state.putBoolean(CACHE_ANCHORED, false);
    }

    /**
     * Does nothing without a backup, so calling it outside a lunge round is harmless.
     */
    private static void restoreCacheAnchor(CompoundTag state) {
        if (!state.contains("anotherscape.drakan.was_cache_anchored")) {
            return;
        }
        state.putBoolean(CACHE_ANCHORED, state.getBoolean("anotherscape.drakan.was_cache_anchored"));
        state.remove("anotherscape.drakan.was_cache_anchored");
    }

    /**
     * Passing true sends the message to the action bar; false sends it to chat.
     */
    private static void announce(ServerLevel level, CompoundTag state, Component message,
            boolean actionBar) {
        for (ServerPlayer player : playersInArena(level, state)) {
            player.displayClientMessage(message, actionBar);
        }
    }

    /**
     * Keeps the current target while it is still a valid player in the arena. Otherwise it
     * switches to the nearest valid player by squared distance, or to null, and stores that choice
     * on the boss.
     */
    private static LivingEntity combatTarget(ServerLevel level, OsrsNpcEntity boss,
            CompoundTag state) {
        List<ServerPlayer> players = playersInArena(level, state);
        LivingEntity current = boss.getTarget();
        if (current instanceof ServerPlayer player && players.contains(player)) {
            return current;
        }
        ServerPlayer nearest = players.stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(boss)))
                .orElse(null);
        boss.setTarget(nearest);
        return nearest;
    }

    /**
     * The box extends 2 blocks beyond the 24 × 18 half-extents, giving ±26 in X and ±20 in Z, and
     * runs from 4 blocks below to 8 above the recorded centre.
     */
    private static List<ServerPlayer> playersInArena(ServerLevel level, CompoundTag state) {
        double x = state.getDouble("anotherscape.drakan.arena_x");
        double y = state.getDouble("anotherscape.drakan.arena_y");
        double z = state.getDouble("anotherscape.drakan.arena_z");
        AABB arena = new AABB(
                x - 24.0 - 2.0, y - 4.0,
                z - 18.0 - 2.0,
                x + 24.0 + 2.0, y + 8.0,
                z + 18.0 + 2.0);
        return level.getEntitiesOfClass(ServerPlayer.class, arena,
                player -> validPlayer(player, state));
    }

    /**
     * A player counts only if NPC combat may target them and the quest lets them take part in this
     * boss's fight.
     */
    private static boolean validPlayer(ServerPlayer player, CompoundTag state) {
        if (!NpcCombatTargeting.canAttack(player)) {
            return false;
        }
        return BloodMoonRisesQuest.canParticipate(state, player);
    }

    /**
     * Floors at 0. A missing key reads as 0, so the call leaves it absent.
     */
    private static void decrementCooldown(CompoundTag state, String key) {
        int ticks = state.getInt(key);
        if (ticks > 0) {
            state.putInt(key, ticks - 1);
        }
    }

    /**
     * Example: with centre X 100, the value 130 clamps to 121 and 70 clamps to 79.
     */
    private static double clampedArenaX(CompoundTag state, double value) {
        double centre = state.getDouble("anotherscape.drakan.arena_x");
        double margin = 3.0;
        double halfWidth = 24.0 - margin;
        return Math.max(centre - halfWidth, Math.min(centre + halfWidth, value));
    }

    private static double clampedArenaZ(CompoundTag state, double value) {
        double centre = state.getDouble("anotherscape.drakan.arena_z");
        double margin = 3.0;
        double halfDepth = 18.0 - margin;
        return Math.max(centre - halfDepth, Math.min(centre + halfDepth, value));
    }

    /**
     * Converts a heading to yaw, where 0 faces +Z. Example: from (0, 0) to (0, 10), atan2 gives
     * 90°, minus 90 gives 0; toward (10, 0) it gives -90, facing +X.
     */
    private static float yawToward(double fromX, double fromZ, double toX, double toZ) {
        return (float) (Math.atan2(toZ - fromZ, toX - fromX) * 180.0 / Math.PI) - 90.0F;
    }

    /**
     * Reports 1.0 when maximum health is not positive, so no division by zero occurs.
     */
    private static double healthFraction(OsrsNpcEntity boss) {
        return boss.getMaxHealth() <= 0.0F ? 1.0 : boss.getHealth() / boss.getMaxHealth();
    }
}
