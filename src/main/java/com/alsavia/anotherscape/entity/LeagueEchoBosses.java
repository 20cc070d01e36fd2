/*
 * Turns ordinary boss NPCs into harder "echo" encounters. An encounter id stored in the entity's
 * persistent data selects a BossMechanics profile for regular attacks and drives the extra
 * specials run from tick. configure or clear must run first to set or remove that id; tick then
 * reads and updates the cooldown, special-index and phase counters kept under the other tags.
 * Specials fire orange MagicProjectiles through targetPattern, radialBurst and launch, or call
 * WikiBossMechanics helpers. rewardKey and isDedicatedEchoNpc map dedicated echo entity ids back
 * to their base boss ids.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.prayer.PrayerData;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class LeagueEchoBosses {
    /**
     * Persistent-data key holding the encounter id; its presence is what marks an NPC as an echo
     * boss, and clear does nothing without it.
     */
    public static final String ECHO_ENCOUNTER_TAG = "anotherscapeLeagueEchoEncounter";
    /**
     * Number of tick calls left before the next special; a missing key reads as 0, so a fresh
     * encounter fires a special on its first eligible tick.
     */
    private static final String SPECIAL_COOLDOWN_TAG = "anotherscape.league_echo_special_cooldown";
    /**
     * Number of Hunllef health thresholds already crossed, from 0 to 3; it indexes the thresholds
     * array in tickHunllefThresholds.
     */
    private static final String HUNLLEF_PHASE_TAG = "anotherscape.league_echo_hunllef_phase";
    /**
     * Count of specials fired so far; tick passes the value from before the increment, so the
     * first special sees 0 and even/odd or modulo checks alternate from there.
     */
    private static final String SPECIAL_INDEX_TAG = "anotherscape.league_echo_special_index";
    /**
     * King Black Dragon add phase: 0 before adds, 1 while adds live and the boss is invulnerable,
     * 2 once they are gone.
     */
    private static final String KBD_ADDS_PHASE_TAG = "anotherscape.league_echo_kbd_adds_phase";

    /**
     * Profile arguments are id, minimum distance, special frequency, regular attack, special
     * attack, then an optional style rotation and attacks per style. Attack arguments run texture,
     * damage, cooldown, volley, area, knockback, effect name, effect duration, style and prayer
     * chip.
     */
    private static final BossMechanics.Profile KALPHITE_QUEEN = profile(
            "echo_kalphite_queen",
            2.5,
            3,
            attack("cache_boss_280", 22.0F, 28, 1, 0.0, 0.35, "", 0, RunicEnchantingLogic.CombatStyle.RANGED, 0.16F),
            attack("cache_boss_289", 30.0F, 40, 2, 2.25, 1.0, "poison", 140, RunicEnchantingLogic.CombatStyle.MAGIC, 0.22F),
            "RANGED,MAGIC",
            1
    );

    private static final BossMechanics.Profile CERBERUS = profile(
            "echo_cerberus",
            2.0,
            3,
            attack("cache_boss_1247", 20.0F, 26, 1, 0.0, 0.0, "weakness", 100, RunicEnchantingLogic.CombatStyle.MAGIC, 0.16F),
            attack("cache_boss_2000", 27.0F, 38, 3, 1.5, 0.45, "wither", 80, RunicEnchantingLogic.CombatStyle.RANGED, 0.20F),
            "MAGIC,RANGED,MELEE",
            1
    );

    private static final BossMechanics.Profile KING_BLACK_DRAGON = profile(
            "echo_king_black_dragon",
            2.5,
            3,
            attack("cache_boss_1465", 21.0F, 28, 2, 0.0, 0.25, "weakness", 100, RunicEnchantingLogic.CombatStyle.MAGIC, 0.18F),
            attack("cache_boss_1040", 29.0F, 40, 3, 2.25, 0.9, "poison", 180, RunicEnchantingLogic.CombatStyle.MAGIC, 0.24F),
            "MAGIC,RANGED",
            1
    );

    /**
     * Profiles without a style list use the five-argument overload and leave rotation to
     * BossMechanics' defaults.
     */
    private static final BossMechanics.Profile DAWN = profile(
            "echo_dawn",
            2.5,
            3,
            attack("cache_boss_1665", 16.0F, 30, 1, 0.0, 0.25, "slowness", 80, RunicEnchantingLogic.CombatStyle.RANGED, 0.12F),
            attack("cache_boss_3379", 22.0F, 42, 2, 1.5, 0.65, "", 0, RunicEnchantingLogic.CombatStyle.RANGED, 0.18F)
    );

    private static final BossMechanics.Profile DUSK = profile(
            "echo_dusk",
            2.0,
            3,
            attack("cache_boss_1665", 18.0F, 30, 1, 0.0, 0.55, "slowness", 80, RunicEnchantingLogic.CombatStyle.MELEE, 0.14F),
            attack("cache_boss_2007", 25.0F, 42, 2, 2.0, 1.15, "", 0, RunicEnchantingLogic.CombatStyle.MELEE, 0.20F)
    );

    private static final BossMechanics.Profile DAGANNOTH_PRIME = profile(
            "echo_dagannoth_prime",
            2.5,
            3,
            attack("cache_boss_3379", 17.0F, 28, 1, 0.0, 0.0, "", 0, RunicEnchantingLogic.CombatStyle.MAGIC, 0.14F),
            attack("cache_boss_1040", 23.0F, 40, 2, 1.5, 0.45, "weakness", 100, RunicEnchantingLogic.CombatStyle.MAGIC, 0.18F)
    );

    private static final BossMechanics.Profile DAGANNOTH_REX = profile(
            "echo_dagannoth_rex",
            2.0,
            3,
            attack("cache_boss_289", 18.0F, 30, 1, 0.0, 0.65, "slowness", 60, RunicEnchantingLogic.CombatStyle.MELEE, 0.14F),
            attack("cache_boss_2007", 24.0F, 42, 1, 2.0, 1.15, "", 0, RunicEnchantingLogic.CombatStyle.MELEE, 0.20F)
    );

    private static final BossMechanics.Profile DAGANNOTH_SUPREME = profile(
            "echo_dagannoth_supreme",
            2.5,
            3,
            attack("cache_boss_289", 17.0F, 28, 1, 0.0, 0.25, "", 0, RunicEnchantingLogic.CombatStyle.RANGED, 0.14F),
            attack("cache_boss_1665", 23.0F, 40, 2, 1.5, 0.65, "poison", 100, RunicEnchantingLogic.CombatStyle.RANGED, 0.18F)
    );

    private static final BossMechanics.Profile THERMONUCLEAR = profile(
            "echo_thermonuclear_smoke_devil",
            2.5,
            3,
            attack("cache_boss_2356", 18.0F, 28, 1, 0.0, 0.25, "poison", 100, RunicEnchantingLogic.CombatStyle.MAGIC, 0.15F),
            attack("cache_boss_2360", 25.0F, 40, 3, 2.0, 1.25, "slowness", 100, RunicEnchantingLogic.CombatStyle.MAGIC, 0.20F)
    );

    /**
     * Four attacks per style, so the rotation swaps between ranged and magic after every fourth
     * attack.
     */
    private static final BossMechanics.Profile CORRUPTED_HUNLLEF = profile(
            "echo_corrupted_hunllef",
            2.0,
            3,
            attack("cache_boss_1707", 20.0F, 24, 2, 0.0, 0.0, "", 0, RunicEnchantingLogic.CombatStyle.RANGED, 0.18F),
            attack("cache_boss_1711", 28.0F, 36, 2, 1.5, 0.35, "weakness", 100, RunicEnchantingLogic.CombatStyle.MAGIC, 0.24F),
            "RANGED,MAGIC",
            4
    );

    private static final BossMechanics.Profile HESPORI = profile(
            "echo_hespori",
            2.5,
            3,
            attack("cache_boss_2356", 18.0F, 28, 2, 0.0, 0.0, "poison", 120, RunicEnchantingLogic.CombatStyle.RANGED, 0.14F),
            attack("cache_boss_2360", 25.0F, 40, 3, 2.0, 0.45, "slowness", 100, RunicEnchantingLogic.CombatStyle.MAGIC, 0.20F),
            "RANGED,MAGIC",
            1
    );

    private static final BossMechanics.Profile SOL_HEREDIT = profile(
            "echo_sol_heredit",
            1.5,
            3,
            attack("cache_boss_3379", 23.0F, 24, 1, 0.0, 0.65, "", 0, RunicEnchantingLogic.CombatStyle.MELEE, 0.18F),
            attack("cache_boss_2007", 32.0F, 36, 3, 2.5, 1.25, "weakness", 100, RunicEnchantingLogic.CombatStyle.MAGIC, 0.25F),
            "MELEE,MAGIC,RANGED",
            2
    );

    private LeagueEchoBosses() {
    }

    /**
     * A null id or one without the "echo_" prefix strips any echo state instead. Otherwise it
     * stores the id and wipes all counters, so a reused entity restarts at special 0 with no
     * cooldown. setInvulnerable(false) undoes a King Black Dragon add phase that was left running.
     */
    public static void configure(OsrsNpcEntity entity, String encounterId) {
        if (encounterId == null || !encounterId.startsWith("echo_")) {
            clear(entity);
            return;
        }
        CompoundTag data = entity.getPersistentData();
        data.putString(ECHO_ENCOUNTER_TAG, encounterId);
        data.remove(SPECIAL_COOLDOWN_TAG);
        data.remove(SPECIAL_INDEX_TAG);
        data.remove(KBD_ADDS_PHASE_TAG);
        data.remove(HUNLLEF_PHASE_TAG);
        entity.setInvulnerable(false);
    }

    /**
     * Keeps the encounter id and the index and phase counters but drops the cooldown, so an entity
     * that already carries echo data gets its next special on its first tick. A missing tag reads
     * as "" and is skipped.
     */
    static void configureInherited(OsrsNpcEntity entity) {
        String encounterId = entity.getPersistentData().getString(ECHO_ENCOUNTER_TAG);
        if (!encounterId.isBlank()) {
            entity.getPersistentData().remove(SPECIAL_COOLDOWN_TAG);
        }
    }

    /**
     * Returns early for non-echo NPCs so their invulnerability flag is left untouched; for echo
     * NPCs it removes every key and ends any add-phase invulnerability.
     */
    public static void clear(OsrsNpcEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(ECHO_ENCOUNTER_TAG)) {
            return;
        }
        data.remove(ECHO_ENCOUNTER_TAG);
        data.remove(SPECIAL_COOLDOWN_TAG);
        data.remove(SPECIAL_INDEX_TAG);
        data.remove(KBD_ADDS_PHASE_TAG);
        data.remove(HUNLLEF_PHASE_TAG);
        entity.setInvulnerable(false);
    }

    /**
     * Resolves the profile from the encounter id, with the entity type breaking ties in shared
     * encounters. For example, encounter "echo_dagannoth_kings" on type "echo_dagannoth_rex" gives
     * base type "dagannoth_rex" and so DAGANNOTH_REX. A blank or unknown id yields null, which
     * callers treat as not echo-managed.
     */
    static BossMechanics.Profile profileFor(OsrsNpcEntity entity) {
        String encounterId = entity.getPersistentData().getString(ECHO_ENCOUNTER_TAG);
        if (encounterId.isBlank()) {
            return null;
        }
        String baseType = baseTypeId(entity);
        return switch (encounterId) {
            case "echo_kalphite_queen" -> KALPHITE_QUEEN;
            case "echo_cerberus" -> CERBERUS;
            case "echo_king_black_dragon" -> KING_BLACK_DRAGON;
            // Every Grotesque Guardians entity whose base type is not "dawn" gets the DUSK
            // profile.
            case "echo_grotesque_guardians" -> "dawn".equals(baseType) ? DAWN : DUSK;
            case "echo_dagannoth_kings" -> switch (baseType) {
                case "dagannoth_rex" -> DAGANNOTH_REX;
                case "dagannoth_supreme" -> DAGANNOTH_SUPREME;
                // Any king other than Rex or Supreme falls back to the Prime profile.
                default -> DAGANNOTH_PRIME;
            };
            case "echo_thermonuclear_smoke_devil" -> THERMONUCLEAR;
            case "echo_corrupted_hunllef" -> CORRUPTED_HUNLLEF;
            case "echo_hespori" -> HESPORI;
            case "echo_sol_heredit" -> SOL_HEREDIT;
            default -> null;
        };
    }

    /**
     * True exactly when profileFor resolves a profile.
     */
    static boolean managesSpecial(OsrsNpcEntity entity) {
        return profileFor(entity) != null;
    }

    /**
     * Overrides the regular attack style for some encounters and returns the fallback for the
     * rest. attackNumber is treated as 1-based by cycleStyle. Cerberus uses blocks of eight:
     * attacks 1–8 magic, 9–16 ranged, 17–24 melee, then magic again at 25.
     */
    static RunicEnchantingLogic.CombatStyle regularStyle(OsrsNpcEntity entity, int attackNumber, RunicEnchantingLogic.CombatStyle fallback) {
        String encounter = entity.getPersistentData().getString(ECHO_ENCOUNTER_TAG);
        return switch (encounter) {
            // Kalphite Queen alternates every attack: ranged/magic in stage 2, melee/magic in
            // stage 1.
            case "echo_kalphite_queen" -> "kalphite_queen_stage_2".equals(baseTypeId(entity))
                    ? cycleStyle(attackNumber, 1, RunicEnchantingLogic.CombatStyle.RANGED, RunicEnchantingLogic.CombatStyle.MAGIC)
                    : cycleStyle(attackNumber, 1, RunicEnchantingLogic.CombatStyle.MELEE, RunicEnchantingLogic.CombatStyle.MAGIC);
            case "echo_cerberus" -> cycleStyle(attackNumber, 8, RunicEnchantingLogic.CombatStyle.MAGIC,
                    RunicEnchantingLogic.CombatStyle.RANGED, RunicEnchantingLogic.CombatStyle.MELEE);
            // Above half health the smoke devil switches between ranged and magic every three
            // attacks. At or below half it repeats ranged, magic, ranged, so two of every three
            // attacks are ranged. Math.max(1, max health) keeps the ratio finite.
            case "echo_thermonuclear_smoke_devil" -> entity.getHealth() / Math.max(1.0F, entity.getMaxHealth()) > 0.5
                    ? cycleStyle(attackNumber, 3, RunicEnchantingLogic.CombatStyle.RANGED, RunicEnchantingLogic.CombatStyle.MAGIC)
                    : cycleStyle(attackNumber, 1, RunicEnchantingLogic.CombatStyle.RANGED,
                    RunicEnchantingLogic.CombatStyle.MAGIC, RunicEnchantingLogic.CombatStyle.RANGED);
            // Dawn always attacks at range. Dusk uses melee when its target is within 5 blocks
            // (squared distance 25) and ranged beyond that.
            case "echo_grotesque_guardians" -> "dawn".equals(baseTypeId(entity)) ? RunicEnchantingLogic.CombatStyle.RANGED
                    : entity.distanceToSqr(entity.getTarget()) <= 25.0
                    ? RunicEnchantingLogic.CombatStyle.MELEE : RunicEnchantingLogic.CombatStyle.RANGED;
            default -> fallback;
        };
    }

    /**
     * Non-Dagannoth encounters may attack at any time. Each king gets one game tick in every 60,
     * staggered Prime 0, Supreme 12, Rex 24, so the three never fire together. For example, game
     * time 1212 gives 1212 mod 60 = 12, which is Supreme's window. floorMod keeps the remainder
     * non-negative.
     */
    static boolean standardAttackWindow(OsrsNpcEntity entity) {
        if (!"echo_dagannoth_kings".equals(entity.getPersistentData().getString(ECHO_ENCOUNTER_TAG))) {
            return true;
        }
        int wanted = switch (baseTypeId(entity)) {
            case "dagannoth_rex" -> 24;
            case "dagannoth_supreme" -> 12;
            default -> 0;
        };
        return Math.floorMod(entity.level().getGameTime(), 60L) == wanted;
    }

    /**
     * Does nothing unless the entity has a profile, a living target and a server level. Threshold
     * and persistent effects run on every call, even during cooldown. Specials then fire only when
     * the cooldown reaches 0.
     */
    static void tick(OsrsNpcEntity entity) {
        BossMechanics.Profile profile = profileFor(entity);
        LivingEntity target = entity.getTarget();
        if (profile == null || target == null || !target.isAlive() || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        String encounterId = entity.getPersistentData().getString(ECHO_ENCOUNTER_TAG);
        if ("echo_corrupted_hunllef".equals(encounterId)) {
            tickHunllefThresholds(level, entity, target);
        }
        tickPersistentEchoState(level, entity, target, encounterId);

        CompoundTag data = entity.getPersistentData();
        int cooldown = data.getInt(SPECIAL_COOLDOWN_TAG);
        // Counts down one per call and skips the special, so specialCooldown's values are measured
        // in tick calls.
        if (cooldown > 0) {
            data.putInt(SPECIAL_COOLDOWN_TAG, cooldown - 1);
            return;
        }

        // The index is stored incremented before dispatch, so handlers receive the old value and
        // the next special sees one more.
        int specialIndex = data.getInt(SPECIAL_INDEX_TAG);
        data.putInt(SPECIAL_INDEX_TAG, specialIndex + 1);
        switch (encounterId) {
            case "echo_kalphite_queen" -> echoKalphiteQueen(level, entity, target, specialIndex);
            case "echo_cerberus" -> echoCerberus(level, entity, target);
            case "echo_king_black_dragon" -> echoKingBlackDragon(level, entity, target, specialIndex);
            // Grotesque Guardians fire a 3-wide target pattern, widened to 7 at or below 30%
            // health. It is ranged for Dawn and melee for Dusk.
            case "echo_grotesque_guardians" -> targetPattern(level, entity, target,
                    entity.getHealth() / entity.getMaxHealth() <= 0.3 ? 7 : 3, 15.0F, 1.5,
                    "cache_boss_3379", "slowness", 80,
                    "dawn".equals(baseTypeId(entity)) ? RunicEnchantingLogic.CombatStyle.RANGED : RunicEnchantingLogic.CombatStyle.MELEE, 0.15F);
            case "echo_dagannoth_kings" -> echoDagannothKings(level, entity, target);
            case "echo_thermonuclear_smoke_devil" -> echoThermonuclear(level, entity, target);
            case "echo_corrupted_hunllef" -> echoHunllef(level, entity, target, specialIndex);
            case "echo_hespori" -> echoHespori(level, entity, target, specialIndex);
            case "echo_sol_heredit" -> echoSolHeredit(level, entity, target, specialIndex);
            // An encounter without a handler returns here, before the cooldown, animation and
            // sound below.
            default -> {
                return;
            }
        }
        // Only a dispatched special reaches this point: the cooldown restarts from the
        // per-encounter value, and the cast animation and charge sound play.
        data.putInt(SPECIAL_COOLDOWN_TAG, specialCooldown(encounterId));
        entity.triggerBossAttackAnimation();
        level.playSound(null, entity.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.HOSTILE, 0.9F, 0.72F);
    }

    /**
     * Effects that run on every call regardless of the special cooldown. Sol Heredit is handled
     * and returns at once; the King Black Dragon runs its add phases; every other encounter does
     * nothing here.
     */
    private static void tickPersistentEchoState(ServerLevel level, OsrsNpcEntity entity,
                                                LivingEntity target, String encounterId) {
        if ("echo_sol_heredit".equals(encounterId)) {
            // Every 36 game ticks one wither blast lands at a random point up to 4 blocks from the
            // target on each horizontal axis. nextInt(9) - 4 gives -4 to 4.
            if (level.getGameTime() % 36L == 0L) {
                WikiBossMechanics.groundBlast(level, entity, target.position().add(level.random.nextInt(9) - 4, 0.0,
                        level.random.nextInt(9) - 4), 1.0, 12.0F, "cache_boss_2007",
                        RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
            }
            // While any owned healing totem exists, Sol heals 17 every 20 game ticks; the totems
            // are spawned by echoSolHeredit.
            if (WikiBossMechanics.hasOwned(level, entity, "echo_sol_totem") && level.getGameTime() % 20L == 0L) {
                entity.heal(17.0F);
            }
            return;
        }
        if (!"echo_king_black_dragon".equals(encounterId)) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        int phase = data.getInt(KBD_ADDS_PHASE_TAG);
        // At or below half health, once only, a ring of four tagged black dragon adds spawns and
        // the boss becomes invulnerable. Phase 1 makes this branch unreachable afterwards.
        if (phase == 0 && entity.getHealth() / entity.getMaxHealth() <= 0.5) {
            WikiBossMechanics.spawnRing(level, entity, "black_dragon_252", target, "Echo Black Dragon",
                    55.0F, 4, 9.0, "echo_kbd_add");
            entity.setInvulnerable(true);
            data.putInt(KBD_ADDS_PHASE_TAG, 1);
        } else if (phase == 1 && !WikiBossMechanics.hasOwned(level, entity, "echo_kbd_add")) {
            entity.setInvulnerable(false);
            data.putInt(KBD_ADDS_PHASE_TAG, 2);
        }
    }

    /**
     * In stage 2 the queen fires six 3-projectile target patterns in one special, 18 projectiles
     * in all. In stage 1 even specials fire a 12-projectile ring and odd specials cause a radius-4
     * ground blast centred on the queen.
     */
    private static void echoKalphiteQueen(ServerLevel level, OsrsNpcEntity entity,
                                          LivingEntity target, int special) {
        if ("kalphite_queen_stage_2".equals(baseTypeId(entity))) {
            for (int volley = 0; volley < 6; volley++) {
                targetPattern(level, entity, target, 3, 14.0F, 1.0, "cache_boss_289", "", 0,
                        RunicEnchantingLogic.CombatStyle.MAGIC, 0.15F);
            }
            return;
        }
        if ((special & 1) == 0) {
            radialBurst(level, entity, 12, 14.0F, 1.0, "cache_boss_289", "", 0,
                    RunicEnchantingLogic.CombatStyle.MAGIC, 0.15F);
        } else {
            WikiBossMechanics.groundBlast(level, entity, entity.position(), 4.0, 18.0F,
                    "cache_boss_289", RunicEnchantingLogic.CombatStyle.MAGIC, "");
        }
    }

    /**
     * Lays nine blasts in a line through the target, perpendicular to the horizontal line from
     * boss to target. Lanes -4 to 4 are 1.4 blocks apart, so the line spans 11.2 blocks.
     */
    private static void echoCerberus(ServerLevel level, OsrsNpcEntity entity, LivingEntity target) {
        Vec3 direction = target.position().subtract(entity.position()).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 side = new Vec3(-direction.z, 0.0, direction.x);
        for (int lane = -4; lane <= 4; lane++) {
            WikiBossMechanics.groundBlast(level, entity, target.position().add(side.scale(lane * 1.4)),
                    1.0, 20.0F, "cache_boss_2000", RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
        }
    }

    /**
     * Cycles five variants by special index mod 5: 0 no effect, 1 weakness, 2 slowness, 3 poison
     * with a different texture, 4 no effect but all the player's prayers are deactivated. For
     * example, special 7 gives 7 mod 5 = 2, slowness for 160 ticks; the others last 120. Volleys
     * are 3 wide, 5 wide after the adds are killed.
     */
    private static void echoKingBlackDragon(ServerLevel level, OsrsNpcEntity entity,
                                            LivingEntity target, int special) {
        int attack = Math.floorMod(special, 5);
        String effect = switch (attack) {
            case 1 -> "weakness";
            case 2 -> "slowness";
            case 3 -> "poison";
            default -> "";
        };
        targetPattern(level, entity, target,
                entity.getPersistentData().getInt(KBD_ADDS_PHASE_TAG) >= 2 ? 5 : 3, 17.0F, 1.25,
                attack == 3 ? "cache_boss_1040" : "cache_boss_1465", effect,
                attack == 2 ? 160 : 120, RunicEnchantingLogic.CombatStyle.MAGIC, 0.18F);
        if (attack == 4 && target instanceof ServerPlayer player) {
            PrayerData.deactivateAll(player);
        }
    }

    /**
     * Leaves a poison pool under the target at or below 20% health, or when whole health mod 50 is
     * below 8. For example, health 205 gives 5 and triggers the pool, while 208 gives 8 and does
     * not. If neither holds, the special still uses up its cooldown.
     */
    private static void echoDagannothKings(ServerLevel level, OsrsNpcEntity entity, LivingEntity target) {
        if (entity.getHealth() / entity.getMaxHealth() <= 0.2 || Math.floorMod((int) entity.getHealth(), 50) < 8) {
            WikiBossMechanics.poisonPool(level, entity, target.position(), 2.0F, 180);
        }
    }

    /**
     * Hits directly with no projectile. Damage is 130 minus 13 per block of distance, floored at
     * 9. For example, a target 4 blocks away takes 130 - 52 = 78, and anything beyond about 9.3
     * blocks takes 9.
     */
    private static void echoThermonuclear(ServerLevel level, OsrsNpcEntity entity, LivingEntity target) {
        double distance = Math.sqrt(entity.distanceToSqr(target));
        float damage = (float) Math.max(9.0, 130.0 - distance * 13.0);
        target.hurt(level.damageSources().magic(), damage);
        level.sendParticles(ParticleTypes.SONIC_BOOM, entity.getX(), entity.getEyeY(), entity.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Each special fires a 2-wide weakness pattern. Every fourth special (index 3, 7, 11…) also
     * deactivates all prayers of a player target and shows an action-bar message.
     */
    private static void echoHunllef(ServerLevel level, OsrsNpcEntity entity, LivingEntity target, int special) {
        targetPattern(level, entity, target, 2, 18.0F, 1.0, "cache_boss_1711", "weakness", 80,
                RunicEnchantingLogic.CombatStyle.RANGED, 0.20F);
        if (Math.floorMod(special, 4) == 3 && target instanceof ServerPlayer player) {
            PrayerData.deactivateAll(player);
            player.displayClientMessage(Component.literal("The Echo Hunllef inverts and disables your overhead prayer!"), true);
        }
    }

    /**
     * Even specials spawn a ring of six tagged "Echo flower" adds around the target. Odd specials
     * cause a radius-5 slowness blast at the target's position.
     */
    private static void echoHespori(ServerLevel level, OsrsNpcEntity entity, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            WikiBossMechanics.spawnRing(level, entity, "giant_spider", target, "Echo flower", 24.0F, 6, 7.0, "echo_hespori_flower");
        } else {
            WikiBossMechanics.groundBlast(level, entity, target.position(), 5.0, 20.0F, "cache_boss_2356",
                    RunicEnchantingLogic.CombatStyle.RANGED, "slowness");
        }
    }

    /**
     * Every special drops six random wither blasts within 4 blocks of the target. Odd specials
     * also heal and spawn totems; even specials fire a 16-projectile ring.
     */
    private static void echoSolHeredit(ServerLevel level, OsrsNpcEntity entity, LivingEntity target, int special) {
        for (int i = 0; i < 6; i++) {
            WikiBossMechanics.groundBlast(level, entity, target.position().add(level.random.nextInt(9) - 4,
                            0.0, level.random.nextInt(9) - 4), 1.1, 19.0F, "cache_boss_2007",
                    RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
        }
        if ((special & 1) == 1) {
            // n = 2 + min(4, special / 2), used both as the heal multiplier and as the totem
            // count. Special 1 gives n = 2: heal 34 and two totems. From special 8 onwards n caps
            // at 6: heal 102 and six totems.
            entity.heal(17.0F * (2 + Math.min(4, special / 2)));
            WikiBossMechanics.spawnRing(level, entity, "giant_spider", target, "Healing Totem", 18.0F,
                    2 + Math.min(4, special / 2), 7.0, "echo_sol_totem");
        } else {
            radialBurst(level, entity, 16, 18.0F, 1.25, "cache_boss_2007", "", 0,
                    RunicEnchantingLogic.CombatStyle.MAGIC, 0.20F);
        }
    }

    /**
     * Selects block number (attackNumber - 1) / attacksPerStyle and wraps it over the styles. With
     * 3 per style over two styles, attacks 1–3 take the first style and 4–6 the second. Math.max
     * guards a zero block size, and floorMod keeps the index in range for attackNumber 0 or below.
     */
    private static RunicEnchantingLogic.CombatStyle cycleStyle(int attackNumber, int attacksPerStyle,
                                                               RunicEnchantingLogic.CombatStyle... styles) {
        return styles[Math.floorMod((attackNumber - 1) / Math.max(1, attacksPerStyle), styles.length)];
    }

    /**
     * Thresholds are 75%, 50% and 25% of max health, and at most one is crossed per call. A hit
     * that skips two thresholds is therefore handled over two consecutive calls. Phase p fires p +
     * 2 homing projectiles, so 2, 3 and then 4 across the three thresholds; after phase 3 nothing
     * more happens.
     */
    private static void tickHunllefThresholds(ServerLevel level, OsrsNpcEntity entity, LivingEntity target) {
        int phase = entity.getPersistentData().getInt(HUNLLEF_PHASE_TAG);
        double[] thresholds = {0.75, 0.50, 0.25};
        if (phase < thresholds.length
                && entity.getHealth() / Math.max(1.0F, entity.getMaxHealth()) <= thresholds[phase]) {
            double rotation = level.random.nextDouble();
            for (int index = 0; index < phase + 2; index++) {
                // The aim points sit evenly on a 4-block circle around the target, turned by a
                // random offset so the spread is not the same each time.
                double angle = Math.PI * 2.0 * index / (phase + 2) + rotation;
                Vec3 targetPoint = target.position().add(Math.cos(angle) * 4.0, 0.5, Math.sin(angle) * 4.0);
                MagicProjectile projectile = launch(level, entity, targetPoint, "cache_boss_1711", 14.0F,
                        1.25, "slowness", 70, 0.25, RunicEnchantingLogic.CombatStyle.MAGIC, 0.18F);
                projectile.configureHoming(target, 0.42, 0.16);
            }
            entity.getPersistentData().putInt(HUNLLEF_PHASE_TAG, phase + 1);
            level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
                    entity.getZ(), 36, 1.2, 1.0, 1.2, 0.04);
        }
    }

    /**
     * Fires count projectiles outward at evenly spaced points 14 blocks from the boss and 0.75
     * above its feet. For example, count 12 gives 30° steps. There is no knockback, and count * 2
     * enchant particles mark the cast.
     */
    private static void radialBurst(ServerLevel level, OsrsNpcEntity entity, int count,
                                    float damage, double area, String texture, String effect,
                                    int effectDuration, RunicEnchantingLogic.CombatStyle style,
                                    float prayerChip) {
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2.0 * index / count;
            Vec3 target = entity.position().add(Math.cos(angle) * 14.0, 0.75, Math.sin(angle) * 14.0);
            launch(level, entity, target, texture, damage, area, effect, effectDuration, 0.0, style, prayerChip);
        }
        level.sendParticles(ParticleTypes.ENCHANT, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
                entity.getZ(), count * 2, 1.0, 0.8, 1.0, 0.05);
    }

    /**
     * Fires count projectiles at points on a line through the target, perpendicular to the
     * horizontal boss-to-target direction, 1.75 blocks apart and centred on the target. For
     * example, count 3 gives offsets -1, 0, 1 (±1.75 blocks), and count 2 gives ±0.875.
     */
    private static void targetPattern(ServerLevel level, OsrsNpcEntity entity, LivingEntity target,
                                      int count, float damage, double area, String texture, String effect,
                                      int effectDuration, RunicEnchantingLogic.CombatStyle style,
                                      float prayerChip) {
        Vec3 direction = target.position().subtract(entity.position()).multiply(1.0, 0.0, 1.0);
        // When boss and target are nearly stacked, there is no direction to take a perpendicular
        // of, so the x axis serves as the spread axis.
        Vec3 lateral = direction.lengthSqr() < 0.01 ? new Vec3(1.0, 0.0, 0.0)
                : new Vec3(-direction.z, 0.0, direction.x).normalize();
        for (int index = 0; index < count; index++) {
            double offset = index - (count - 1) * 0.5;
            launch(level, entity, target.position().add(lateral.scale(offset * 1.75)), texture, damage,
                    area, effect, effectDuration, 0.45, style, prayerChip);
        }
    }

    /**
     * Spawns one configured orange projectile and returns it so callers can add homing. The origin
     * sits below eye height by 18% of the hitbox height, at most 0.45. A near-zero aim vector is
     * replaced by a fixed forward direction so shoot has a direction to use. The projectile flies
     * at speed 0.48 with no inaccuracy.
     */
    private static MagicProjectile launch(ServerLevel level, OsrsNpcEntity entity,
                                          Vec3 target, String texture, float damage, double area,
                                          String effect, int effectDuration, double knockback,
                                          RunicEnchantingLogic.CombatStyle style,
                                          float prayerChip) {
        Vec3 origin = entity.getEyePosition().add(0.0, -Math.min(0.45, entity.getBbHeight() * 0.18), 0.0);
        Vec3 direction = target.subtract(origin);
        if (direction.lengthSqr() < 0.01) {
            direction = new Vec3(0.0, 0.1, 1.0);
        }
        Holder<MobEffect> mobEffect = BossMechanics.effectFor(effect);
        MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), entity, level,
                new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        projectile.configureImpact(damage, 0.0F, 0.0F, area, mobEffect, effectDuration, 0)
                .configureKnockback(knockback)
                .configureFlight(56, 0.015)
                .setProjectileTexture(texture)
                .configureCombatStyle(style)
                .configurePrayerChipDamage(prayerChip)
                .suppressImpactParticles();
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.shoot(direction.x, direction.y, direction.z, 0.48F, 0.0F);
        level.addFreshEntity(projectile);
        return projectile;
    }

    /**
     * Rex maps to melee, Supreme to ranged, and every other base type to magic.
     */
    private static RunicEnchantingLogic.CombatStyle styleForDagannoth(OsrsNpcEntity entity) {
        return switch (baseTypeId(entity)) {
            case "dagannoth_rex" -> RunicEnchantingLogic.CombatStyle.MELEE;
            case "dagannoth_supreme" -> RunicEnchantingLogic.CombatStyle.RANGED;
            default -> RunicEnchantingLogic.CombatStyle.MAGIC;
        };
    }

    /**
     * Cooldown length in tick calls after a special: the smoke devil 336, Hunllef and Sol 125,
     * Guardians and Dagannoth Kings 190, every other encounter 150.
     */
    private static int specialCooldown(String encounterId) {
        return switch (encounterId) {
            case "echo_thermonuclear_smoke_devil" -> 336;
            case "echo_corrupted_hunllef", "echo_sol_heredit" -> 125;
            case "echo_grotesque_guardians", "echo_dagannoth_kings" -> 190;
            default -> 150;
        };
    }

    /**
     * Registry path of the entity type, for example "echo_dawn"; "" when the type has no key.
     */
    private static String typeId(OsrsNpcEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return key == null ? "" : key.getPath();
    }

    /**
     * Strips one leading "echo_" prefix, so "echo_dawn" becomes "dawn"; non-echo types pass
     * through unchanged.
     */
    private static String baseTypeId(OsrsNpcEntity entity) {
        String type = typeId(entity);
        return type.startsWith("echo_") ? type.substring("echo_".length()) : type;
    }

    /**
     * Maps a dedicated echo entity id to its base boss id in the same namespace, for example
     * "echo_dusk" to "dusk". Any other id is returned unchanged, and null stays null.
     */
    public static ResourceLocation rewardKey(ResourceLocation actualKey) {
        if (actualKey == null) {
            return null;
        }
        String basePath = switch (actualKey.getPath()) {
            case "echo_kalphite_queen" -> "kalphite_queen";
            case "echo_kalphite_queen_stage_2" -> "kalphite_queen_stage_2";
            case "echo_cerberus" -> "cerberus";
            case "echo_king_black_dragon" -> "king_black_dragon";
            case "echo_dawn" -> "dawn";
            case "echo_dusk" -> "dusk";
            case "echo_dagannoth_prime" -> "dagannoth_prime";
            case "echo_dagannoth_rex" -> "dagannoth_rex";
            case "echo_dagannoth_supreme" -> "dagannoth_supreme";
            case "echo_thermonuclear_smoke_devil" -> "thermonuclear_smoke_devil";
            case "echo_corrupted_hunllef" -> "corrupted_hunllef";
            case "echo_hespori" -> "hespori";
            case "echo_sol_heredit" -> "sol_heredit";
            default -> null;
        };
        return basePath == null ? actualKey
                : ResourceLocation.fromNamespaceAndPath(actualKey.getNamespace(), basePath);
    }

    /**
     * True only for ids that rewardKey rewrites, which is exactly the listed echo entity types.
     */
    public static boolean isDedicatedEchoNpc(ResourceLocation key) {
        return key != null && !rewardKey(key).equals(key);
    }

    private static BossMechanics.Profile profile(String id, double minimumDistance, int specialEvery,
                                                 BossMechanics.Attack normal,
                                                 BossMechanics.Attack special) {
        return BossMechanics.profile(id, minimumDistance, specialEvery, normal, special);
    }

    private static BossMechanics.Profile profile(String id, double minimumDistance, int specialEvery,
                                                 BossMechanics.Attack normal, BossMechanics.Attack special,
                                                 String styles, int attacksPerStyle) {
        return BossMechanics.profile(id, minimumDistance, specialEvery, normal, special, styles, attacksPerStyle);
    }

    /**
     * Adapts the shorter argument list to BossMechanics.attack, filling its extra parameters with
     * fixed zeros and passing the style by enum name.
     */
    private static BossMechanics.Attack attack(String texture, float damage, int cooldown, int volley,
                                               double area, double knockback, String effect,
                                               int effectDuration, RunicEnchantingLogic.CombatStyle style,
                                               float prayerChip) {
        return BossMechanics.attack(texture, 0, damage, cooldown, volley, area, knockback, effect,
                effectDuration, 0, 0.0F, style.name(), prayerChip);
    }
}
