/*
 * Runs server-side special attacks and summons for a fixed set of boss NPC types, keyed by the
 * path of each entity type's registry id. regularStyle picks the combat style of a boss's ordinary
 * attacks from its attack count and, for some bosses, its health. Each tick call first updates
 * summon-linked invulnerability and healing, then counts down a cooldown in the boss's persistent
 * data and fires the next numbered special when it runs out. Specials are built from shared
 * helpers that launch MagicProjectile entities, hit players in an area, bind, disarm, teleport or
 * spawn summons. Summons carry the owner's UUID and a kind string, and hasOwned and
 * tickReturningSummons find them again by those tags.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.prayer.PrayerData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class WikiBossMechanics {
    /**
     * Prefix for every key this class writes into persistent data, so its cooldown, counters and
     * stage flags share one namespace.
     */
    private static final String ROOT = "anotherscape.wiki_boss.";
    /**
     * Tag keys written on each summon by spawn; hasOwned and tickReturningSummons compare them
     * against the owner's UUID string and a kind.
     */
    private static final String SUMMON_OWNER = ROOT + "owner";
    private static final String SUMMON_KIND = ROOT + "kind";

    private WikiBossMechanics() {}

    /**
     * True when the boss's registry path is listed in StandaloneBossMechanicsCatalog.npcIds(),
     * which is the same test tick uses before doing anything.
     */
    static boolean managesGeneratedSpecial(OsrsNpcEntity boss) {
        return StandaloneBossMechanicsCatalog.npcIds().contains(path(boss));
    }

    /**
     * Picks the style of an ordinary attack: a fixed style, a rotation driven by attackNumber, or
     * a health-dependent rotation. Bosses not listed fall back to generatedStyle, or MAGIC when
     * that is null.
     */
    static RunicEnchantingLogic.CombatStyle regularStyle(OsrsNpcEntity boss, int attackNumber,
            @Nullable RunicEnchantingLogic.CombatStyle generatedStyle) {
        return switch (path(boss)) {
            // floorMod(n, 3) == 0 makes every third attack (3, 6, 9…) ranged and the rest melee;
            // attack 0 also counts as ranged.
            case "general_graardor" -> Math.floorMod(attackNumber, 3) == 0
                    ? RunicEnchantingLogic.CombatStyle.RANGED : RunicEnchantingLogic.CombatStyle.MELEE;
            case "kril_tsutsaroth" -> Math.floorMod(attackNumber, 3) == 0
                    ? RunicEnchantingLogic.CombatStyle.MAGIC : RunicEnchantingLogic.CombatStyle.MELEE;
            case "commander_zilyana", "chaos_elemental", "vetion", "amoxliatl", "duke_sucellus", "dagannoth_prime",
                    "blue_moon" -> RunicEnchantingLogic.CombatStyle.MAGIC;
            case "dagannoth_supreme", "kreearra", "eclipse_moon", "thermonuclear_smoke_devil", "araxxor"
                    -> RunicEnchantingLogic.CombatStyle.RANGED;
            case "dagannoth_rex", "dusk", "vardorvis", "blood_moon", "demonic_brutus", "brutus", "giant_mole",
                    "scorpia", "shellbane_gryphon" -> RunicEnchantingLogic.CombatStyle.MELEE;
            case "cerberus" -> {
                // Attacks 1–3 are Magic, Ranged, Melee. Attack 4 gives attackInTen 3, so
                // cycleStyle(1) returns MELEE; attack 5 returns MAGIC; attack 10 gives
                // cycleStyle(7), index 6 mod 3 = 0, so MELEE. Attack 11 wraps back to 0 and Magic.
                int attackInTen = Math.floorMod(attackNumber - 1, 10);
                yield switch (attackInTen) {
                    case 0 -> RunicEnchantingLogic.CombatStyle.MAGIC;
                    case 1 -> RunicEnchantingLogic.CombatStyle.RANGED;
                    case 2 -> RunicEnchantingLogic.CombatStyle.MELEE;
                    // After the opening triple the rest of the ten-attack cycle rotates Melee, Magic, Ranged.
                    default -> cycleStyle(attackInTen - 2, 1, RunicEnchantingLogic.CombatStyle.MELEE,
                            RunicEnchantingLogic.CombatStyle.MAGIC, RunicEnchantingLogic.CombatStyle.RANGED);
                };
            }
            case "yama" -> cycleStyle(attackNumber, 1, RunicEnchantingLogic.CombatStyle.MAGIC,
                    RunicEnchantingLogic.CombatStyle.RANGED, RunicEnchantingLogic.CombatStyle.MELEE);
            case "scurrius", "doom_of_mokhaiotl" -> cycleStyle(attackNumber, 1, RunicEnchantingLogic.CombatStyle.MAGIC,
                    RunicEnchantingLogic.CombatStyle.RANGED, RunicEnchantingLogic.CombatStyle.MELEE);
            // Three attacks per style: attacks 1–3 are ranged, 4–6 are magic and 7 is ranged
            // again.
            case "alchemical_hydra", "alchemical_hydra_phase_2", "alchemical_hydra_phase_3" -> cycleStyle(attackNumber, 3,
                    RunicEnchantingLogic.CombatStyle.RANGED, RunicEnchantingLogic.CombatStyle.MAGIC);
            // Eight ranged attacks, then eight magic attacks, repeating.
            case "venenatis" -> cycleStyle(attackNumber, 8, RunicEnchantingLogic.CombatStyle.RANGED,
                    RunicEnchantingLogic.CombatStyle.MAGIC);
            case "alchemical_hydra_phase_4", "hespori", "kalphite_queen", "kalphite_queen_stage_2",
                    "maggot_king" ->
                    cycleStyle(attackNumber, 1, RunicEnchantingLogic.CombatStyle.RANGED,
                            RunicEnchantingLogic.CombatStyle.MAGIC);
            // At or below 20% health the style switches every two attacks instead of every three.
            case "whisperer" -> cycleStyle(attackNumber, healthFraction(boss) <= 0.2 ? 2 : 3,
                    RunicEnchantingLogic.CombatStyle.RANGED, RunicEnchantingLogic.CombatStyle.MAGIC);
            case "sarachnis" -> RunicEnchantingLogic.CombatStyle.MAGIC;
            default -> generatedStyle == null ? RunicEnchantingLogic.CombatStyle.MAGIC : generatedStyle;
        };
    }

    /**
     * Expects boss.level() to be a ServerLevel, so calls from the client side would fail on the
     * cast below. Ids outside the catalog return at once and keep no state.
     */
    static void tick(OsrsNpcEntity boss) {
        String id = path(boss);
        if (!StandaloneBossMechanicsCatalog.npcIds().contains(id)) {
            return;
        }
        ServerLevel level = (ServerLevel) boss.level();
        CompoundTag state = boss.getPersistentData();
        // Runs before the phase, target and cooldown checks, so invulnerability, summon healing
        // and returning summons keep updating even on ticks when no special can fire.
        tickLinkedImmunity(level, boss, state, id);
        // Leviathan keeps these specials even when PvmBossPhases owns its special.
        if ((PvmBossPhases.ownsSpecial(id) && !id.equals("leviathan")) || PvmBossPhases.blocksAttacks(boss)) {
            return;
        }
        LivingEntity target = boss.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        // Amoxliatl never uses the specials from this class.
        if ("amoxliatl".equals(id)) {
            return;
        }
        // The interval is read on each call but is only stored when the cooldown is first armed
        // and after a special fires, so a health-based change takes effect from the next cooldown.
        int interval = specialInterval(id, boss);
        // The countdown only advances on calls that get this far, so it pauses while the boss has
        // no living target or its attacks are blocked. With interval 120, the first call arms it,
        // the next 120 calls count it down to 0, and the call after that fires.
        if (!ready(state, ROOT + "cooldown", interval)) {
            return;
        }
        // The counter is stored before the special runs, and the special receives the old value.
        // The first special therefore gets 0, which selects the even branch in the alternating
        // specials.
        int special = state.getInt(ROOT + "special");
        state.putInt(ROOT + "special", special + 1);
        performSpecial(level, boss, target, id, special);
        // Re-arms the cooldown after the special; ready will count it down again.
        state.putInt(ROOT + "cooldown", interval);
        boss.triggerBossAttackAnimation();
    }

    /**
     * Sends each catalog id to its special. Each handler decides its variant from special (parity,
     * or mod 3 or 4) and from the boss's health fraction. Ids without a case do nothing.
     */
    private static void performSpecial(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, String id,
            int special) {
        switch (id) {
            case "king_black_dragon" -> kingBlackDragon(level, boss, target, special);
            case "vorkath" -> vorkath(level, boss, target, special);
            case "scurrius" -> scurrius(level, boss, target, special);
            case "giant_mole" -> giantMole(level, boss, target);
            case "sarachnis" -> bind(target, 120, "Sarachnis binds you in webbing!");
            case "cerberus" -> cerberus(level, boss, target, special);
            case "kraken" -> kraken(level, boss, target);
            case "kalphite_queen", "kalphite_queen_stage_2" -> kalphiteQueen(level, boss, target, special);
            case "abyssal_sire" -> abyssalSire(level, boss, target, special);
            // The same handler covers every hydra phase id, chosen by id rather than by health.
            case "alchemical_hydra" -> poisonPool(level, boss, target.position(), 2.4F, 140);
            case "alchemical_hydra_phase_2" -> hydraLightning(level, boss, target);
            case "alchemical_hydra_phase_3" -> hydraFire(level, boss, target);
            case "alchemical_hydra_phase_4" -> poisonPool(level, boss, target.position(), 2.4F, 180);
            case "araxxor" -> araxxor(level, boss, target, special);
            case "callisto" -> callisto(level, boss, target, special);
            case "chaos_elemental" -> chaosElemental(level, boss, target, special);
            case "commander_zilyana" -> roomPulse(level, boss, 18.0D, 10.0F, false);
            case "corporeal_beast" -> corporealCore(level, boss, target);
            case "dagannoth_prime" -> groundBlast(level, boss, target.position(), 3.0D, 12.0F, "cache_boss_3379",
                    RunicEnchantingLogic.CombatStyle.MAGIC, "");
            case "dagannoth_rex" -> cleave(level, boss, target, 4.0D, 11.0F, 1.2D);
            case "dagannoth_supreme" -> coneVolley(level, boss, target, RunicEnchantingLogic.CombatStyle.RANGED, 3,
                    10.0F);
            case "dawn" -> dawn(level, boss, target, special);
            case "dusk" -> dusk(level, boss, target, special);
            case "general_graardor" -> roomPulse(level, boss, 18.0D, 12.0F, true);
            case "hespori" -> hespori(level, boss, target, special);
            case "kreearra" -> kreeArra(level, boss, target);
            case "kril_tsutsaroth" -> kril(level, boss, target);
            case "duke_sucellus" -> duke(level, boss, target, special);
            case "leviathan" -> leviathan(level, boss, target, special);
            case "nightmare" -> nightmare(level, boss, target, special);
            case "scorpia" -> scorpia(level, boss, target);
            case "skotizo" -> skotizo(level, boss, target, special);
            case "thermonuclear_smoke_devil" -> rapidTypeless(level, boss, target);
            case "vardorvis" -> vardorvis(level, boss, target, special);
            case "venenatis" -> venenatis(level, boss, target, special);
            case "vetion" -> vetion(level, boss, target, special);
            case "whisperer" -> whisperer(level, boss, target, special);
            case "zalcano" -> zalcano(level, boss, target, special);
            case "blood_moon" -> bloodMoon(level, boss, target, special);
            case "blue_moon" -> blueMoon(level, boss, target, special);
            case "eclipse_moon" -> eclipseMoon(level, boss, target, special);
            case "maggot_king" -> maggotKing(level, boss, target, special);
            case "doom_of_mokhaiotl" -> doom(level, boss, target, special);
            case "obor" -> obor(level, boss, target, special);
            case "bryophyta" -> bryophyta(level, boss, target);
            case "brutus" -> brutus(level, boss, target, special, false);
            case "demonic_brutus" -> brutus(level, boss, target, special, true);
            case "shellbane_gryphon" -> shellbane(level, boss, target, special);
            case "yama" -> yama(level, boss, target, special);
            default -> {}
        }
    }

    /**
     * Rotates three magic projectiles with special mod 3: poison, weakness II, then slowness VI.
     * Each is 10 damage with a 0.5 impact radius.
     */
    private static void kingBlackDragon(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        switch (Math.floorMod(special, 3)) {
            case 0 -> launch(level, boss, target.position(), "cache_boss_1040", 10.0F, 0.5D, MobEffects.POISON, 180, 0,
                    0.0D, RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
            case 1 -> launch(level, boss, target.position(), "cache_boss_1465", 10.0F, 0.5D, MobEffects.WEAKNESS, 140, 1,
                    0.0D, RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
            default -> launch(level, boss, target.position(), "cache_boss_2004", 10.0F, 0.5D,
                    MobEffects.MOVEMENT_SLOWDOWN, 200, 5, 0.0D, RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
        }
    }

    /**
     * On even specials, five poison pools are placed in a row across the boss-to-target line at
     * offsets of −3.6 to 3.6 blocks, and six 5-damage shots are fired at the target. On odd
     * specials, the target is bound and a zombie spawn is summoned.
     */
    private static void vorkath(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            Vec3 forward = horizontal(target.position().subtract(boss.position()));
            // Rotates the flat forward vector 90° about the vertical axis, which gives a unit
            // sideways direction.
            Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
            for (int offset = -2; offset <= 2; offset++) {
                poisonPool(level, boss, target.position().add(side.scale(offset * 1.8D)), 2.0F, 180);
            }
            for (int shot = 0; shot < 6; shot++) {
                launch(level, boss, target.position(), "cache_boss_1483", 5.0F, 0.0D, null, 0, 0, 0.0D,
                        RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
            }
        } else {
            bind(target, 70, "Vorkath freezes you as a zombified spawn approaches!");
            Vec3 direction = horizontal(target.position().subtract(boss.position()));
            // Placed 9 blocks from the target back along the boss-to-target direction, so it lands
            // between them, or beyond the boss when the target is closer than 9 blocks.
            spawn(level, boss, "zombie", target, "Zombified spawn", 30.0F, target.getX() - direction.x * 9.0D,
                    target.getZ() - direction.z * 9.0D, "vorkath_spawn");
        }
    }

    private static void scurrius(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            for (int i = 0; i < 3; i++) {
                // nextInt(7) − 3 scatters each blast within ±3 blocks of the target on both axes.
                Vec3 at = target.position().add(level.random.nextInt(7) - 3, 0.0D, level.random.nextInt(7) - 3);
                groundBlast(level, boss, at, 1.6D, 16.0F, "cache_boss_289", RunicEnchantingLogic.CombatStyle.RANGED,
                        "slowness");
            }
        } else {
            cleave(level, boss, target, 4.5D, 13.0F, 1.25D);
        }
    }

    /**
     * Only below half health, and then only on one special in four (nextInt(4) == 0); otherwise
     * the special does nothing.
     */
    private static void giantMole(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        if (healthFraction(boss) > 0.5D || level.random.nextInt(4) != 0) {
            return;
        }
        Vec3 origin = boss.position();
        // Up to eight tries at a random point 9–17 blocks away and 4 blocks up. A landing more
        // than 6 blocks below the start is undone and the next try is made, so the mole does not
        // drop into a pit. Smoke marks the first accepted landing.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            double distance = 9.0D + level.random.nextDouble() * 8.0D;
            if (boss.randomTeleport(boss.getX() + Math.cos(angle) * distance, boss.getY() + 4.0D,
                    boss.getZ() + Math.sin(angle) * distance, false)) {
                if (boss.getY() < origin.y - 6.0D) {
                    boss.teleportTo(origin.x, origin.y, origin.z);
                    continue;
                }
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, boss.getX(), boss.getY(), boss.getZ(), 25, 1.0D,
                        0.3D, 1.0D, 0.03D);
                return;
            }
        }
    }

    /**
     * At or below 34% health, odd specials fire three wither blasts in a row along the world X
     * axis. Even specials at that health, and every special at or below 67%, fire one projectile
     * per style. Above 67% health nothing happens.
     */
    private static void cerberus(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if (healthFraction(boss) <= 0.34D && (special & 1) == 1) {
            groundBlast(level, boss, target.position(), 2.4D, 12.0F, "cache_boss_1247",
                    RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
            Vec3 side = new Vec3(2.5D, 0.0D, 0.0D);
            groundBlast(level, boss, target.position().add(side), 2.0D, 10.0F, "cache_boss_1247",
                    RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
            groundBlast(level, boss, target.position().subtract(side), 2.0D, 10.0F, "cache_boss_1247",
                    RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
        } else if (healthFraction(boss) <= 0.67D) {
            if (target instanceof ServerPlayer player) {
                player.displayClientMessage(Component.literal("Cerberus's Souls strike Magic, Ranged, then Melee!"), true);
            }
            launch(level, boss, target.position(), "cache_boss_1247", 9.0F, 0.0D, null, 0, 0, 0.0D,
                    RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
            launch(level, boss, target.position(), "cache_boss_289", 9.0F, 0.0D, null, 0, 0, 0.0D,
                    RunicEnchantingLogic.CombatStyle.RANGED, 0.0D, false);
            launch(level, boss, target.position(), "cache_boss_1465", 9.0F, 0.0D, null, 0, 0, 0.0D,
                    RunicEnchantingLogic.CombatStyle.MELEE, 0.0D, false);
        }
    }

    /**
     * Four shots land 2 and 4 blocks to each side of the target along world X; i == 0 is skipped,
     * so the target's own spot is not hit.
     */
    private static void kraken(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        Vec3 side = new Vec3(2.0D, 0.0D, 0.0D);
        for (int i = -2; i <= 2; i++) {
            if (i != 0) {
                launch(level, boss, target.position().add(side.scale(i)), "cache_boss_3513", 7.0F, 0.5D, null, 0, 0,
                        0.0D, RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
            }
        }
    }

    /**
     * Stage 2 cleaves; the first stage fires a three-shot volley that alternates ranged and magic
     * by parity.
     */
    private static void kalphiteQueen(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ("kalphite_queen_stage_2".equals(path(boss))) {
            cleave(level, boss, target, 4.5D, 14.0F, 1.0D);
        } else {
            coneVolley(level, boss, target, (special & 1) == 0 ? RunicEnchantingLogic.CombatStyle.RANGED
                    : RunicEnchantingLogic.CombatStyle.MAGIC, 3, 12.0F);
        }
    }

    /**
     * Below 31% health on odd specials, a player target is pulled to 4 blocks +X of the boss
     * before a 28-damage blast hits the position it just left. Non-player targets are not moved,
     * so they stay inside the blast.
     */
    private static void abyssalSire(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if (healthFraction(boss) <= 0.31D && (special & 1) == 1) {
            Vec3 old = target.position();
            if (target instanceof ServerPlayer player) {
                player.teleportTo(level, boss.getX() + 4.0D, boss.getY(), boss.getZ(), player.getYRot(),
                        player.getXRot());
            }
            groundBlast(level, boss, old, 4.0D, 28.0F, "cache_boss_1999",
                    RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
        } else {
            poisonPool(level, boss, target.position(), 2.5F, 180);
        }
    }

    private static void hydraLightning(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        // Four bolts start 7 blocks north, east, south and west of the target, 1 block up, and
        // converge on it.
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0D;
            Vec3 origin = target.position().add(Math.cos(angle) * 7.0D, 0.0D, Math.sin(angle) * 7.0D);
            launchFrom(level, boss, origin.add(0.0D, 1.0D, 0.0D), target.position(), "cache_boss_1667", 10.0F, 0.8D,
                    MobEffects.MOVEMENT_SLOWDOWN, 80, 2, 0.0D, RunicEnchantingLogic.CombatStyle.MAGIC, false);
        }
    }

    private static void hydraFire(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        Vec3 direction = horizontal(target.position().subtract(boss.position()));
        Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
        // Seven wither blasts along the line across the boss-to-target direction, 1.7 blocks
        // apart, spanning ±5.1 blocks.
        for (int i = -3; i <= 3; i++) {
            groundBlast(level, boss, target.position().add(side.scale(i * 1.7D)), 1.1D, 11.0F, "cache_boss_1667",
                    RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
        }
    }

    private static void araxxor(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        // Below 51% health the cleave is added on top of the alternating pool or summon, not in
        // place of it.
        if (healthFraction(boss) <= 0.51D) {
            cleave(level, boss, target, 5.0D, 15.0F, 1.1D);
        }
        if ((special & 1) == 0) {
            poisonPool(level, boss, target.position(), 2.5F, 200);
        } else {
            spawnRing(level, boss, "araxyte", target, "Araxyte", 42.0F, 3, 5.0D, "araxxor_araxyte");
        }
    }

    private static void callisto(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        // The slowing projectile fires on every special. The three-blast ring is added once health
        // is at or below 66%.
        launch(level, boss, target.position(), "cache_boss_2350", 11.0F, 1.2D, MobEffects.MOVEMENT_SLOWDOWN, 80, 1,
                3.0D, RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
        if (healthFraction(boss) <= 0.66D) {
            for (int i = 0; i < 3; i++) {
                // Blasts sit 120° apart on a 3-block circle. The start angle is special taken as
                // radians, so the pattern turns by one radian on each special.
                double angle = special + i * Math.PI * 2.0D / 3.0D;
                groundBlast(level, boss, target.position().add(Math.cos(angle) * 3.0D, 0.0D, Math.sin(angle) * 3.0D),
                        1.25D, 8.0F, "cache_boss_2350", RunicEnchantingLogic.CombatStyle.RANGED, "slowness");
            }
        }
    }

    /**
     * Cycles with special mod 3: a knockback projectile, then disarm, then a teleport to a random
     * point 7 blocks from the boss.
     */
    private static void chaosElemental(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        switch (Math.floorMod(special, 3)) {
            case 0 -> launch(level, boss, target.position(), "cache_boss_1999", 9.0F, 0.5D, null, 0, 0, 4.0D,
                    RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
            case 1 -> disarm(target);
            default -> {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                double x = boss.getX() + Math.cos(angle) * 7.0D;
                double z = boss.getZ() + Math.sin(angle) * 7.0D;
                if (target instanceof ServerPlayer player) {
                    int blockX = BlockPos.containing(x, 0.0D, z).getX();
                    int blockZ = BlockPos.containing(x, 0.0D, z).getZ();
                    // A player lands on the heightmap surface at the new column, but no lower than
                    // one block above the minimum build height; the check below keeps the player's
                    // body under the maximum build height.
                    int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
                    double landingY = Math.max(surfaceY, level.getMinBuildHeight() + 1);
                    if (landingY + player.getBbHeight() < level.getMaxBuildHeight()) {
                        player.teleportTo(level, x, landingY, z, player.getYRot(), player.getXRot());
                    } else {
                        // No room below the build limit here; put the player at the boss instead of inside terrain.
                        player.teleportTo(level, boss.getX(), boss.getY(), boss.getZ(), player.getYRot(), player.getXRot());
                    }
                } else {
                    // Non-player targets are teleported at the boss's own Y without a surface
                    // lookup.
                    teleportTarget(level, boss, target, 7.0D);
                }
            }
        }
    }

    /**
     * Spawns a core 2 blocks +X of the target. tickReturningSummons later drives it toward the
     * target. The direct 7 magic damage and 7 healing happen even if the spawn returns null.
     */
    private static void corporealCore(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        OsrsNpcEntity core = spawn(level, boss, "pet_dark_core", target, "Dark energy core", 25.0F, target.getX() + 2.0D,
                target.getZ(), "corp_core");
        if (core != null) {
            core.getPersistentData().putInt(ROOT + "expires", 240);
        }
        target.hurt(level.damageSources().magic(), 7.0F);
        boss.heal(7.0F);
    }

    /**
     * Alternates a three-shot ranged volley with three magic blasts at x offsets −2, 0, 2 and z +2
     * from the target, followed by an 18-point heal.
     */
    private static void dawn(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            coneVolley(level, boss, target, RunicEnchantingLogic.CombatStyle.RANGED, 3, 10.0F);
        } else {
            for (int i = 0; i < 3; i++) {
                groundBlast(level, boss, target.position().add((i * 2) - 2, 0.0D, 2.0D), 1.4D, 8.0F,
                        "cache_boss_3379", RunicEnchantingLogic.CombatStyle.MAGIC, "");
            }
            boss.heal(18.0F);
        }
    }

    /**
     * Even specials pulse all attackable players within 9 blocks with knockback. Odd specials drop
     * five melee blasts within ±4 blocks of the target.
     */
    private static void dusk(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            roomPulse(level, boss, 9.0D, 11.0F, true);
        } else {
            for (int i = 0; i < 5; i++) {
                groundBlast(level, boss, target.position().add(level.random.nextInt(9) - 4, 0.0D,
                        level.random.nextInt(9) - 4), 1.5D, 12.0F, "cache_boss_289",
                        RunicEnchantingLogic.CombatStyle.MELEE, "");
            }
        }
    }

    /**
     * Even specials pair a 200-tick bind with a 20-damage blast on the bound target; odd specials
     * fire a two-shot volley.
     */
    private static void hespori(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            bind(target, 200, "Hespori's roots hold you in place!");
            groundBlast(level, boss, target.position(), 1.2D, 20.0F, "cache_boss_2356",
                    RunicEnchantingLogic.CombatStyle.RANGED, "slowness");
        } else {
            coneVolley(level, boss, target, RunicEnchantingLogic.CombatStyle.RANGED, 2, 9.0F);
        }
    }

    /**
     * One ranged projectile per attackable player within 18 blocks of the boss, so every nearby
     * player is hit, not only the target.
     */
    private static void kreeArra(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        roomProjectiles(level, boss, 18.0D, 9.0F, RunicEnchantingLogic.CombatStyle.RANGED, 2.5D);
    }

    /**
     * Direct magic damage with no projectile. Player targets also lose all active prayers; the
     * boss heals 8.
     */
    private static void kril(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        target.hurt(level.damageSources().magic(), 18.0F);
        if (target instanceof ServerPlayer player) {
            PrayerData.deactivateAll(player);
            player.displayClientMessage(Component.literal("K'ril smashes through your protection prayer!"), true);
        }
        boss.heal(8.0F);
    }

    private static void duke(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            bind(target, 70, "Duke Sucellus's freezing gaze catches you!");
            if (target instanceof ServerPlayer player) {
                // Drains a quarter of current prayer points, and at least 1: 43 points lose 10,
                // and 3 points lose max(1, 0) = 1.
                int drain = Math.max(1, PrayerData.points(player) / 4);
                PrayerData.drainPoints(player, drain);
            }
            launch(level, boss, target.position(), "cache_boss_2434", 14.0F, 1.0D, MobEffects.MOVEMENT_SLOWDOWN, 100, 3,
                    0.0D, RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
        } else {
            cleave(level, boss, target, 5.0D, 15.0F, 1.5D);
        }
    }

    private static void leviathan(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        // At or below 20% health, the six-shot barrage replaces the parity choice. Even shots are
        // ranged and odd shots are magic, using the matching texture.
        if (healthFraction(boss) <= 0.2D) {
            for (int i = 0; i < 6; i++) {
                launch(level, boss, target.position(), (i % 2 == 0 ? "cache_boss_2487" : "cache_boss_2489"),
                        7.0F, 0.0D, null, 0, 0, 0.0D, i % 2 == 0
                                ? RunicEnchantingLogic.CombatStyle.RANGED : RunicEnchantingLogic.CombatStyle.MAGIC,
                        0.0D, false);
            }
        } else if ((special & 1) == 0) {
            for (int i = 0; i < 5; i++) {
                groundBlast(level, boss, target.position().add(level.random.nextInt(9) - 4, 0.0D,
                        level.random.nextInt(9) - 4), 1.4D, 12.0F, "cache_boss_289",
                        RunicEnchantingLogic.CombatStyle.RANGED, "");
            }
        } else {
            radial(level, boss, 12, 9.0F, RunicEnchantingLogic.CombatStyle.MAGIC, "cache_boss_2489");
        }
    }

    /**
     * Cycles with special mod 3: a slowing blast, then a 14-block pulse, then a poison pool plus a
     * blinding projectile.
     */
    private static void nightmare(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        switch (Math.floorMod(special, 3)) {
            case 0 -> groundBlast(level, boss, target.position(), 2.0D, 13.0F, "cache_boss_2007",
                    RunicEnchantingLogic.CombatStyle.MAGIC, "slowness");
            case 1 -> roomPulse(level, boss, 14.0D, 11.0F, false);
            default -> {
                poisonPool(level, boss, target.position(), 2.3F, 160);
                launch(level, boss, target.position(), "cache_boss_1999", 10.0F, 1.0D, MobEffects.BLINDNESS, 80, 0,
                        0.0D, RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
            }
        }
    }

    private static void scorpia(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        CompoundTag state = boss.getPersistentData();
        // Fires once, at or below half health. The scorpia_spawned flag in persistent data stops
        // repeats even if a spawn returns null. The guardians stand 3 blocks either side along
        // world X with no AI and no target, and tickLinkedImmunity heals the boss while one is
        // alive.
        if (!(healthFraction(boss) > 0.5D) && !state.getBoolean(ROOT + "scorpia_spawned")) {
            for (int i = 0; i < 2; i++) {
                OsrsNpcEntity guardian = spawn(level, boss, "giant_spider", null, "Scorpia's guardian", 32.0F,
                        boss.getX() + (i == 0 ? 3.0D : -3.0D), boss.getZ(), "scorpia_guardian");
                if (guardian != null) {
                    guardian.setNoAi(true);
                }
            }
            state.putBoolean(ROOT + "scorpia_spawned", true);
            boss.heal(24.0F);
        }
    }

    private static void skotizo(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        // Below 34% health, a ring of three demons is summoned whenever none from this boss is
        // alive. Otherwise, and on specials while the demons still live, a single Ankou spawns
        // beside the target. The four-shot radial follows every time.
        if (healthFraction(boss) <= 0.34D && !hasOwned(level, boss, "skotizo_spawn")) {
            spawnRing(level, boss, "black_demon_240", target, "Reanimated demon", 48.0F, 3, 5.0D, "skotizo_spawn");
        } else {
            spawn(level, boss, "ankou", target, "Dark Ankou", 38.0F, target.getX() + 3.0D, target.getZ(), "skotizo_ankou");
        }
        radial(level, boss, 4, 8.0F, RunicEnchantingLogic.CombatStyle.MAGIC, "cache_boss_1999");
    }

    /**
     * Four 5-damage ranged shots at the target on every special, with the short 48-tick interval
     * from specialInterval.
     */
    private static void rapidTypeless(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        for (int i = 0; i < 4; i++) {
            launch(level, boss, target.position(), "cache_boss_2360", 5.0F, 0.0D, null, 0, 0, 0.0D,
                    RunicEnchantingLogic.CombatStyle.RANGED, 0.0D, false);
        }
    }

    private static void vardorvis(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        switch (Math.floorMod(special, 3)) {
            case 0 -> {
                // The radial fan grows from 8 to 12 shots once health is at or below 33%.
                int axes = healthFraction(boss) <= 0.33D ? 3 : 2;
                radial(level, boss, axes * 4, 10.0F, RunicEnchantingLogic.CombatStyle.MELEE, "cache_boss_2520");
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
            }
            case 1 -> {
                // The restraint goes to every player PvmEncounterMechanics.players returns for
                // this boss, not only the current target.
                for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
                    PvmEncounterMechanics.restrain(boss, player);
                }
            }
            default -> {
                launch(level, boss, target.position(), "cache_boss_2521", 10.0F, 0.0D, MobEffects.WEAKNESS, 100, 1,
                        0.0D, RunicEnchantingLogic.CombatStyle.RANGED, 0.0D, false);
                if (target instanceof ServerPlayer player) {
                    PrayerData.deactivateAll(player);
                }
            }
        }
    }

    /**
     * Even specials cover a 7 × 3 grid of 21 small blasts: 1.4 blocks apart sideways (±4.2) and
     * 2.8 blocks apart along the boss-to-target line. Player targets then lose their prayers. Odd
     * specials summon two spiderlings and heal 12.
     */
    private static void venenatis(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            Vec3 forward = horizontal(target.position().subtract(boss.position()));
            Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
            for (int x = -3; x <= 3; x++) {
                for (int z = -2; z <= 2; z += 2) {
                    groundBlast(level, boss, target.position().add(side.scale(x * 1.4D)).add(forward.scale(z * 1.4D)),
                            0.85D, 7.0F, "cache_boss_2360", RunicEnchantingLogic.CombatStyle.MAGIC, "slowness");
                }
            }
            if (target instanceof ServerPlayer player) {
                PrayerData.deactivateAll(player);
            }
        } else {
            spawnRing(level, boss, "giant_spider", target, "Venenatis spiderling", 20.0F, 2, 4.0D, "venenatis_spiderling");
            boss.heal(12.0F);
        }
    }

    /**
     * Alternates a 3-radius magic blast on the target with a cleave that has strong knockback
     * (2.0).
     */
    private static void vetion(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            groundBlast(level, boss, target.position(), 3.0D, 13.0F, "cache_boss_2339",
                    RunicEnchantingLogic.CombatStyle.MAGIC, "");
        } else {
            cleave(level, boss, target, 5.0D, 12.0F, 2.0D);
        }
    }

    private static void whisperer(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        // Cycles with special mod 3: four wither blasts at the corners 4 blocks off the target, an
        // 18-block pulse, or a 12-shot radial. The bind after the if/else applies in all three
        // cases.
        int pattern = Math.floorMod(special, 3);
        if (pattern == 0) {
            Vec3 p = target.position();
            for (int x : new int[]{-4, 4}) {
                for (int z : new int[]{-4, 4}) {
                    groundBlast(level, boss, p.add(x, 0.0D, z), 1.4D, 14.0F, "cache_boss_2445",
                            RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
                }
            }
        } else if (pattern == 1) roomPulse(level, boss, 18.0D, 18.0F, false);
        else radial(level, boss, 12, 9.0F, RunicEnchantingLogic.CombatStyle.MAGIC, "cache_boss_2444");
        bind(target, 160, "The Whisperer binds you after her special attack!");
    }

    /**
     * Alternates five random ranged blasts within ±4 blocks of the target with a 16-shot radial
     * plus a 16-point heal. scaleIncomingDamage separately limits Zalcano to pickaxe damage.
     */
    private static void zalcano(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            for (int i = 0; i < 5; i++) {
                groundBlast(level, boss, target.position().add(level.random.nextInt(9) - 4, 0.0D,
                        level.random.nextInt(9) - 4), 1.3D, 13.0F, "cache_boss_289",
                        RunicEnchantingLogic.CombatStyle.RANGED, "");
            }
        } else {
            radial(level, boss, 16, 8.0F, RunicEnchantingLogic.CombatStyle.MAGIC, "cache_boss_3379");
            boss.heal(16.0F);
        }
    }

    /**
     * Even specials drop six wither blasts within ±4 blocks of the target. Odd specials cleave
     * with light knockback (0.4) and heal 21.
     */
    private static void bloodMoon(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            for (int i = 0; i < 6; i++) {
                groundBlast(level, boss, target.position().add(level.random.nextInt(9) - 4, 0.0D,
                        level.random.nextInt(9) - 4), 1.1D, 10.0F, "cache_boss_2000",
                        RunicEnchantingLogic.CombatStyle.MELEE, "wither");
            }
        } else {
            cleave(level, boss, target, 5.0D, 14.0F, 0.4D);
            boss.heal(21.0F);
        }
    }

    /**
     * Even specials bind, disarm and drop three slowing blasts at x offsets −2, 0, 2 and z +2 from
     * the target. Odd specials apply slowness III for 180 ticks and pulse the room.
     */
    private static void blueMoon(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            bind(target, 100, "The Blue Moon freezes your weapon!");
            disarm(target);
            for (int i = 0; i < 3; i++) {
                groundBlast(level, boss, target.position().add((i * 2) - 2, 0.0D, 2.0D), 1.2D, 9.0F,
                        "cache_boss_2004", RunicEnchantingLogic.CombatStyle.MAGIC, "slowness");
            }
        } else {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 180, 2));
            roomPulse(level, boss, 16.0D, 9.0F, false);
        }
    }

    private static void eclipseMoon(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            // Sixteen ranged shots, 22.5° apart, fanned out from the boss's eyes.
            radial(level, boss, 16, 9.0F, RunicEnchantingLogic.CombatStyle.RANGED, "cache_boss_2004");
        } else {
            // Eight melee projectiles start 45° apart on a 5-block ring around the boss, 1 block
            // up, and all aim at the target.
            for (int i = 0; i < 8; i++) {
                Vec3 from = boss.position().add(Math.cos(i * Math.PI / 4.0D) * 5.0D, 1.0D,
                        Math.sin(i * Math.PI / 4.0D) * 5.0D);
                launchFrom(level, boss, from, target.position(), "cache_boss_2000", 6.0F, 0.0D, null, 0, 0, 0.0D,
                        RunicEnchantingLogic.CombatStyle.MELEE, false);
            }
        }
    }

    /**
     * Cycles with special mod 3. The third step removes prayers before its cleave, and adds two
     * larvae once health is at or below 83%.
     */
    private static void maggotKing(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        switch (Math.floorMod(special, 3)) {
            case 0 -> poisonPool(level, boss, target.position(), 2.6F, 200);
            case 1 -> {
                bind(target, 100, "Sticky bile holds you in place!");
                groundBlast(level, boss, target.position(), 2.0D, 11.0F, "cache_boss_3379",
                        RunicEnchantingLogic.CombatStyle.MAGIC, "slowness");
            }
            default -> {
                if (target instanceof ServerPlayer player) {
                    PrayerData.deactivateAll(player);
                }
                cleave(level, boss, target, 6.0D, 16.0F, 1.2D);
                if (healthFraction(boss) <= 0.83D) {
                    spawnRing(level, boss, "giant_rat", target, "Ur-maggot larva", 16.0F, 2, 4.0D, "maggot_larva");
                }
            }
        }
    }

    /**
     * Cycles with special mod 4. Larvae from the last step carry kind doom_larva, which
     * tickReturningSummons walks back to the boss to heal it.
     */
    private static void doom(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        switch (Math.floorMod(special, 4)) {
            case 0 -> {
                if (target instanceof ServerPlayer player) {
                    PrayerData.deactivateAll(player);
                }
                groundBlast(level, boss, target.position(), 2.2D, 13.0F, "cache_boss_289",
                        RunicEnchantingLogic.CombatStyle.RANGED, "");
            }
            case 1 -> {
                bind(target, 70, "The Doom charges a demonic beam; strike from melee range!");
                launch(level, boss, target.position(), "cache_boss_1999", 18.0F, 1.4D, MobEffects.WITHER, 100, 1, 0.0D,
                        RunicEnchantingLogic.CombatStyle.MAGIC, 0.0D, false);
            }
            case 2 -> roomPulse(level, boss, 18.0D, 15.0F, true);
            default -> spawnRing(level, boss, "giant_rat", target, "Demonic larva", 16.0F, 2, 4.0D, "doom_larva");
        }
    }

    private static void obor(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        if ((special & 1) == 0) {
            // An arced ranged shot with knockback 3 on even specials; the final true forces an arc
            // regardless of gravity.
            launch(level, boss, target.position(), "cache_boss_289", 12.0F, 1.2D, null, 0, 0, 3.0D,
                    RunicEnchantingLogic.CombatStyle.RANGED, 0.0D, true);
        } else {
            cleave(level, boss, target, 4.5D, 12.0F, 3.0D);
        }
    }

    /**
     * Growthlings spawn, and the boss turns invulnerable, only when none from this boss is alive.
     * tickLinkedImmunity lifts the invulnerability once they are gone. The poison pool lands on
     * every special.
     */
    private static void bryophyta(ServerLevel level, OsrsNpcEntity boss, LivingEntity target) {
        if (!hasOwned(level, boss, "growthling")) {
            spawnRing(level, boss, "giant_spider", target, "Growthling", 24.0F, 3, 4.5D, "growthling");
            boss.setInvulnerable(true);
        }
        poisonPool(level, boss, target.position(), 2.0F, 140);
    }

    private static void brutus(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special, boolean demonic) {
        if ((special & 1) == 0) {
            // The target's position is captured before the boss moves. All three blasts land on
            // that point, and then the boss jumps to its x and z while keeping its own height.
            Vec3 aimed = target.position();
            for (int i = 1; i <= 3; i++) {
                groundBlast(level, boss, aimed, 1.6D, demonic ? 18.0F : 12.0F, "cache_boss_289",
                        RunicEnchantingLogic.CombatStyle.MELEE, "");
            }
            boss.teleportTo(aimed.x, boss.getY(), aimed.z);
        } else {
            Vec3 direction = horizontal(target.position().subtract(boss.position()));
            // Three blasts 2, 4 and 6 blocks out from the boss along the flat direction to the
            // target.
            for (int i = 1; i <= 3; i++) {
                groundBlast(level, boss, boss.position().add(direction.scale(i * 2.0D)), 1.6D, demonic ? 18.0F : 12.0F,
                        "cache_boss_289", RunicEnchantingLogic.CombatStyle.MELEE, "");
            }
        }
        // The demonic variant adds 8 radial magic shots and raises each blast from 12 to 18
        // damage.
        if (demonic) {
            radial(level, boss, 8, 8.0F, RunicEnchantingLogic.CombatStyle.MAGIC, "cache_boss_1999");
        }
    }

    /**
     * Cycles with special mod 3: a melee projectile with knockback 4, a poison pool, then a
     * 10-shot radial plus a 3-radius blast on the target.
     */
    private static void shellbane(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        switch (Math.floorMod(special, 3)) {
            case 0 -> launch(level, boss, target.position(), "cache_boss_289", 8.0F, 0.8D, null, 0, 0, 4.0D,
                    RunicEnchantingLogic.CombatStyle.MELEE, 0.0D, false);
            case 1 -> poisonPool(level, boss, target.position(), 2.1F, 180);
            default -> {
                radial(level, boss, 10, 9.0F, RunicEnchantingLogic.CombatStyle.MAGIC, "cache_boss_3379");
                groundBlast(level, boss, target.position(), 3.0D, 14.0F, "cache_boss_1999",
                        RunicEnchantingLogic.CombatStyle.MAGIC, "");
            }
        }
    }

    private static void yama(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, int special) {
        // Phase 1 is above 66.6% health, phase 2 is above 33.3%, and phase 3 is the rest. Phase 3
        // gives 16-damage line blasts, and a 14-shot radial at 11 damage.
        int phase = healthFraction(boss) > 0.666D ? 1 : healthFraction(boss) > 0.333D ? 2 : 3;
        if ((special & 1) == 0) {
            Vec3 direction = horizontal(target.position().subtract(boss.position()));
            Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
            for (int i = -3; i <= 3; i++) {
                groundBlast(level, boss, target.position().add(side.scale(i * 1.5D)), 1.0D, 10.0F + phase * 2.0F,
                        "cache_boss_1999", RunicEnchantingLogic.CombatStyle.MAGIC, "wither");
            }
        } else {
            radial(level, boss, 8 + phase * 2, 8.0F + phase, RunicEnchantingLogic.CombatStyle.RANGED, "cache_boss_3379");
            if (phase >= 2) {
                groundBlast(level, boss, target.position(), 3.0D, 14.0F, "cache_boss_289",
                        RunicEnchantingLogic.CombatStyle.MELEE, "");
            }
        }
    }

    /**
     * Handles health-stage summons and the invulnerability tied to them, keeping progress in
     * per-boss stage counters. A stage only advances when no summon of that kind is alive. Any
     * boss id then goes on to tickReturningSummons.
     */
    private static void tickLinkedImmunity(ServerLevel level, OsrsNpcEntity boss, CompoundTag state, String id) {
        if ("hespori".equals(id)) {
            int stage = state.getInt(ROOT + "hespori_stage");
            // Flowers grow right away, then again at 66% and 33% health.
            double[] thresholds = {1.01D, 0.66D, 0.33D};
            if (stage < thresholds.length && healthFraction(boss) <= thresholds[stage]
                    && !hasOwned(level, boss, "hespori_flower")) {
                LivingEntity target = boss.getTarget();
                spawnRing(level, boss, "giant_spider", target, "Hespori flower", 20.0F, 4, 5.0D, "hespori_flower");
                boss.setInvulnerable(true);
                state.putInt(ROOT + "hespori_stage", stage + 1);
            } else if (boss.isInvulnerable() && !hasOwned(level, boss, "hespori_flower")) {
                boss.setInvulnerable(false);
            }
        } else if ("bryophyta".equals(id)) {
            if (boss.isInvulnerable() && !hasOwned(level, boss, "growthling")) {
                boss.setInvulnerable(false);
            }
        } else if ("vetion".equals(id)) {
            int stage = state.getInt(ROOT + "vetion_stage");
            // Hounds come at 50% and then at 20% health, with 45 and 60 health respectively. The
            // boss is invulnerable until all hounds are dead.
            double[] thresholds = {0.50D, 0.20D};
            if (stage < thresholds.length && healthFraction(boss) <= thresholds[stage]
                    && !hasOwned(level, boss, "vetion_hound")) {
                spawnRing(level, boss, "hellhound", boss.getTarget(), "Skeleton Hellhound",
                        stage == 0 ? 45.0F : 60.0F, 2, 5.0D, "vetion_hound");
                boss.setInvulnerable(true);
                state.putInt(ROOT + "vetion_stage", stage + 1);
            } else if (boss.isInvulnerable() && !hasOwned(level, boss, "vetion_hound")) {
                boss.setInvulnerable(false);
            }
        } else if ("scurrius".equals(id)) {
            int stage = state.getInt(ROOT + "scurrius_stage");
            double[] thresholds = {0.66D, 0.33D};
            // Rats spawn at 66% and 33% health without checking for living rats. Each stage heals
            // 8% of max health, at least 1: a 500-health boss heals 40.
            if (stage < thresholds.length && healthFraction(boss) <= thresholds[stage]) {
                spawnRing(level, boss, "giant_rat", boss.getTarget(), "Scurrius rat", 18.0F, 6, 5.0D, "scurrius_rat");
                boss.heal(Math.max(1.0F, boss.getMaxHealth() * 0.08F));
                state.putInt(ROOT + "scurrius_stage", stage + 1);
            }
        } else if ("scorpia".equals(id)) {
            // Heals 3 every 20 boss ticks while a guardian lives, which is 9 per 60 ticks.
            if (hasOwned(level, boss, "scorpia_guardian") && boss.tickCount % 20 == 0) {
                boss.heal(3.0F);
                level.sendParticles(ParticleTypes.HEART, boss.getX(), boss.getEyeY(), boss.getZ(), 5, 0.6D, 0.4D, 0.6D, 0.03D);
            }
        }
        tickReturningSummons(level, boss);
    }

    /**
     * Searches a 36-block box, wider than the 32-block box hasOwned uses, for living summons owned
     * by this boss. It steers them by kind.
     */
    private static void tickReturningSummons(ServerLevel level, OsrsNpcEntity boss) {
        for (OsrsNpcEntity summon : level.getEntitiesOfClass(OsrsNpcEntity.class,
                boss.getBoundingBox().inflate(36.0D),
                candidate -> boss.getUUID().toString().equals(candidate.getPersistentData().getString(SUMMON_OWNER)))) {
            String kind = summon.getPersistentData().getString(SUMMON_KIND);
            if ("doom_larva".equals(kind)) {
                // Clearing the target stops the larva fighting, so it only paths to the boss.
                // Within a squared distance of 10 (about 3.16 blocks) it heals the boss 14 and is
                // removed.
                summon.setTarget(null);
                summon.getNavigation().moveTo(boss, 0.44D);
                if (summon.distanceToSqr(boss) <= 10.0D) {
                    boss.heal(14.0F);
                    summon.discard();
                }
            } else if ("corp_core".equals(kind) && boss.tickCount % 20 == 0) {
                LivingEntity target = boss.getTarget();
                if (target != null && target.isAlive()) {
                    summon.setTarget(null);
                    summon.getNavigation().moveTo(target, 0.52D);
                    if (summon.distanceToSqr(target) <= 9.0D) {
                        target.hurt(level.damageSources().magic(), 5.0F);
                        boss.heal(5.0F);
                    }
                }
            }
        }
    }

    /**
     * Returns the damage the boss should take. Zalcano takes 0 unless the weapon is a PickaxeItem,
     * and every other id gets amount unchanged.
     */
    static float scaleIncomingDamage(OsrsNpcEntity boss, DamageSource source, float amount) {
        String id = path(boss);
        ItemStack weapon = source.getWeaponItem();
        // Uses the source's weapon item when present. Otherwise it falls back to the attacking
        // entity's main-hand item, so the pickaxe check also works for sources that carry no
        // weapon.
        if ((weapon == null || weapon.isEmpty()) && source.getEntity() instanceof LivingEntity attacker) {
            weapon = attacker.getMainHandItem();
        }
        if (weapon == null) {
            weapon = ItemStack.EMPTY;
        }
        if ("zalcano".equals(id)) {
            boolean pickaxe = weapon.getItem() instanceof PickaxeItem;
            if (!pickaxe) {
                if (source.getEntity() instanceof ServerPlayer player) {
                    player.displayClientMessage(Component.literal("Zalcano can only be damaged by mining her armour with a pickaxe."), true);
                }
                return 0.0F;
            }
        }
        return amount;
    }

    /**
     * Ticks between specials for each boss; most bosses use the default of 120. Vardorvis and
     * Leviathan speed up from 110 to 70 at or below 33% health.
     */
    private static int specialInterval(String id, OsrsNpcEntity boss) {
        return switch (id) {
            case "thermonuclear_smoke_devil" -> 48;
            case "vardorvis", "leviathan" -> healthFraction(boss) <= 0.33D ? 70 : 110;
            case "brutus", "demonic_brutus" -> 150;
            case "nightmare", "whisperer", "yama" -> 170;
            case "vorkath" -> 192;
            case "amoxliatl" -> 220;
            default -> 120;
        };
    }

    static void groundBlast(ServerLevel level, OsrsNpcEntity boss, Vec3 at, double radius, float damage,
            String texture, RunicEnchantingLogic.CombatStyle style, String effect) {
        // A blank effect string gives duration and amplifier 0. Otherwise the mapped effect lasts
        // 80 ticks at amplifier 1. The positive gravity value makes launch fire the shot as an
        // arc.
        var applied = BossMechanics.effectFor(effect);
        launch(level, boss, at, texture, damage, radius, applied, effect.isBlank() ? 0 : 80, effect.isBlank() ? 0 : 1, 0.0D,
                style, 0.055D, false);
    }

    static void poisonPool(ServerLevel level, OsrsNpcEntity boss, Vec3 at, float radius, int duration) {
        // A 7-damage poison shot that arcs onto the point. The returned projectile is then set to
        // leave a lingering poison pool of the given radius and duration.
        launch(level, boss, at, "cache_boss_2360", 7.0F, 1.0D, MobEffects.POISON, 120, 0, 0.0D,
                RunicEnchantingLogic.CombatStyle.MAGIC, 0.05D, true)
                .configureLingeringPool(MobEffects.POISON, duration, 100, radius);
    }

    static void venomPool(ServerLevel level, OsrsNpcEntity boss, Vec3 at, float radius, int duration) {
        // Same as poisonPool but applies HerbloreContent.VENOM both on impact and in the lingering
        // pool.
        var venom = HerbloreContent.VENOM;
        launch(level, boss, at, "cache_boss_2360", 7.0F, 1.0D, venom, 120, 0, 0.0D,
                RunicEnchantingLogic.CombatStyle.MAGIC, 0.05D, true).configureLingeringPool(venom, duration, 100, radius);
    }

    static MagicProjectile launch(ServerLevel level, OsrsNpcEntity boss, Vec3 at, String texture, float damage,
            double radius, @Nullable Holder<MobEffect> effect, int duration, int amplifier, double knockback,
            RunicEnchantingLogic.CombatStyle style, double gravity, boolean arc) {
        // Shots leave 0.35 blocks below the boss's eyes. gravity only decides whether the shot
        // arcs.
        Vec3 origin = boss.getEyePosition().add(0.0D, -0.35D, 0.0D);
        return launchFrom(level, boss, origin, at, texture, damage, radius, effect, duration, amplifier, knockback,
                style, arc || gravity > 0.0D);
    }

    /**
     * Builds, aims and adds one MagicProjectile owned by the boss and plays the boss projectile
     * sound. It returns the projectile so callers can configure it further.
     */
    private static MagicProjectile launchFrom(ServerLevel level, OsrsNpcEntity boss, Vec3 origin, Vec3 at,
            String texture, float damage, double radius, @Nullable Holder<MobEffect> effect, int duration,
            int amplifier, double knockback, RunicEnchantingLogic.CombatStyle style, boolean arc) {
        Vec3 direction = at.subtract(origin);
        // When origin and target are within 0.1 blocks of each other, a fixed
        // forward-and-slightly-down vector replaces the near-zero direction so shoot still gets a
        // usable heading.
        if (direction.lengthSqr() < 0.01D) {
            direction = new Vec3(0.0D, -0.1D, 1.0D);
        }
        MagicProjectile projectile = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), boss, level,
                new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        projectile.configureImpact(damage, 0.0F, 0.0F, radius, effect, duration, amplifier)
                .configureKnockback(knockback)
                .configureFlight(56, arc ? 0.04D : 0.0D)
                .setProjectileTexture(texture)
                .configureCombatStyle(style)
                .suppressImpactParticles();
        projectile.setPos(origin.x, origin.y, origin.z);
        // Arced shots aim above the target by 0.55 times the horizontal distance, with at least 1
        // block of distance: a target 10 blocks away gets 5.5 blocks of lift. They also fly at
        // 0.55 instead of 1.05.
        double lift = arc ? Math.max(1.0D, direction.horizontalDistance()) * 0.55D : 0.0D;
        projectile.shoot(direction.x, direction.y + lift, direction.z, arc ? 0.55F : 1.05F, 0.0F);
        level.addFreshEntity(projectile);
        OsrsCombatSounds.playBossProjectileAttack(boss, "", 0.0F);
        return projectile;
    }

    /**
     * Fires count shots evenly spaced around the boss, aimed level at points 16 blocks out from
     * its eyes; 12 shots are 30° apart.
     */
    static void radial(ServerLevel level, OsrsNpcEntity boss, int count, float damage,
            RunicEnchantingLogic.CombatStyle style, String texture) {
        Vec3 origin = boss.getEyePosition();
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0D) * i / count;
            launchFrom(level, boss, origin, origin.add(Math.cos(angle) * 16.0D, 0.0D, Math.sin(angle) * 16.0D),
                    texture, damage, 0.0D, null, 0, 0, 0.0D, style, false);
        }
    }

    private static void coneVolley(ServerLevel level, OsrsNpcEntity boss, LivingEntity target,
            RunicEnchantingLogic.CombatStyle style, int count, float damage) {
        Vec3 direction = horizontal(target.position().subtract(boss.position()));
        Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
        for (int i = 0; i < count; i++) {
            // Centres the volley on the target and spaces shots 1.3 blocks sideways: three shots
            // land at −1.3, 0 and 1.3, and two at ±0.65.
            double offset = (i - (count - 1) * 0.5D) * 1.3D;
            launch(level, boss, target.position().add(side.scale(offset)), style == RunicEnchantingLogic.CombatStyle.MAGIC
                            ? "cache_boss_3379" : "cache_boss_289",
                    damage, 0.0D, null, 0, 0, 0.0D, style, 0.0D, false);
        }
    }

    /**
     * Hits attackable players in the boss box widened by reach horizontally and 2 vertically, but
     * only those in front of the boss. Each is damaged and pushed away along its own direction.
     */
    private static void cleave(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, double reach, float damage,
            double knockback) {
        Vec3 forward = horizontal(target.position().subtract(boss.position()));
        AABB area = boss.getBoundingBox().inflate(reach, 2.0D, reach);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area, NpcCombatTargeting::canAttack)) {
            Vec3 toPlayer = horizontal(player.position().subtract(boss.position()));
            // Both vectors are flat unit vectors, so a dot product of at least 0.25 is an angle of
            // up to about 75.5° to either side of the line to the target.
            if (forward.dot(toPlayer) >= 0.25D) {
                player.hurt(level.damageSources().mobAttack(boss), damage);
                player.push(toPlayer.x * knockback, 0.25D, toPlayer.z * knockback);
            }
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, boss.getX() + forward.x * 2.0D, boss.getEyeY(),
                boss.getZ() + forward.z * 2.0D, 14, 1.8D, 0.8D, 1.8D, 0.02D);
    }

    /**
     * Magic damage to every attackable player within range on all axes, including vertically. The
     * optional push is 1.5 outward with 0.25 lift.
     */
    static void roomPulse(ServerLevel level, OsrsNpcEntity boss, double range, float damage, boolean knockback) {
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                boss.getBoundingBox().inflate(range), NpcCombatTargeting::canAttack)) {
            player.hurt(level.damageSources().magic(), damage);
            if (knockback) {
                Vec3 away = horizontal(player.position().subtract(boss.position()));
                player.push(away.x * 1.5D, 0.25D, away.z * 1.5D);
            }
        }
        level.sendParticles(ParticleTypes.SONIC_BOOM, boss.getX(), boss.getEyeY(), boss.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private static void roomProjectiles(ServerLevel level, OsrsNpcEntity boss, double range, float damage,
            RunicEnchantingLogic.CombatStyle style, double knockback) {
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                boss.getBoundingBox().inflate(range), NpcCombatTargeting::canAttack)) {
            launch(level, boss, player.position(), "cache_boss_3379", damage, 0.0D, null, 0, 0, knockback,
                    style, 0.0D, false);
        }
    }

    /**
     * Slowness at amplifier 6 (level VII) for the given ticks holds the target almost still.
     * Players also get the message on the action bar.
     */
    static void bind(LivingEntity target, int duration, String message) {
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, 6));
        if (target instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal(message), true);
        }
    }

    /**
     * Moves a player's main-hand item into the first empty main-inventory slot other than the
     * selected one, or drops it. Non-players and empty hands are left alone.
     */
    private static void disarm(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            ItemStack held = player.getMainHandItem();
            if (held.isEmpty()) {
                return;
            }
            var inventory = player.getInventory();
            int free = -1;
            for (int slot = 0; slot < inventory.items.size() && free < 0; slot++) {
                if (slot != inventory.selected && inventory.items.get(slot).isEmpty()) {
                    free = slot;
                }
            }
            // The hand is cleared before the item is placed, so the stack exists in only one place
            // at a time.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // If the inventory has no room outside the selected slot, the item drops at the player.
            if (free >= 0) {
                inventory.setItem(free, held);
            } else {
                player.drop(held, false);
            }
            player.displayClientMessage(Component.literal("The boss knocks your weapon back into your inventory!"), true);
        }
    }

    /**
     * Picks a random point on a circle of the given radius around the boss, at the boss's height,
     * with no terrain check.
     */
    private static void teleportTarget(ServerLevel level, OsrsNpcEntity boss, LivingEntity target, double distance) {
        double angle = level.random.nextDouble() * Math.PI * 2.0D;
        double x = boss.getX() + Math.cos(angle) * distance;
        double z = boss.getZ() + Math.sin(angle) * distance;
        if (target instanceof ServerPlayer player) {
            player.teleportTo(level, x, boss.getY(), z, player.getYRot(), player.getXRot());
        } else {
            target.teleportTo(x, boss.getY(), z);
        }
    }

    /**
     * Places count summons evenly on a circle around the boss; 3 summons at distance 5 sit 120°
     * apart. Null results from spawn are ignored.
     */
    static void spawnRing(ServerLevel level, OsrsNpcEntity boss, String entityId, @Nullable LivingEntity target,
            String name, float health, int count, double distance, String kind) {
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0D) * i / count;
            spawn(level, boss, entityId, target, name, health, boss.getX() + Math.cos(angle) * distance,
                    boss.getZ() + Math.sin(angle) * distance, kind);
        }
    }

    /**
     * Creates an entity from the anotherscape registry id. It returns null when the created entity
     * is not an OsrsNpcEntity, so callers that use the result must null-check.
     */
    @Nullable
    static OsrsNpcEntity spawn(ServerLevel level, OsrsNpcEntity owner, String entityId, @Nullable LivingEntity target,
            String name, float health, double x, double z, String kind) {
        var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("anotherscape", entityId));
        Entity created = type == null ? null : type.create(level);
        if (!(created instanceof OsrsNpcEntity summon)) {
            return null;
        }
        // Stands at the owner's height at the given x and z, facing opposite to the owner.
        summon.moveTo(x, owner.getY(), z, owner.getYRot() + 180.0F, 0.0F);
        summon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(x, owner.getY(), z)),
                MobSpawnType.EVENT, null);
        // The base max health is set before current health, so setHealth is not clamped by the
        // type's default maximum.
        var maximum = summon.getAttribute(Attributes.MAX_HEALTH);
        if (maximum != null) {
            maximum.setBaseValue(health);
        }
        summon.setHealth(health);
        summon.setCustomName(Component.literal(name));
        summon.setCustomNameVisible(true);
        summon.setTarget(target);
        // These tags let hasOwned and tickReturningSummons link the summon back to this owner and
        // kind.
        summon.getPersistentData().putString(SUMMON_OWNER, owner.getUUID().toString());
        summon.getPersistentData().putString(SUMMON_KIND, kind);
        level.addFreshEntity(summon);
        return summon;
    }

    /**
     * True if any living OsrsNpcEntity in a 32-block box around the owner carries this owner's
     * UUID and the given kind. Summons farther away are not seen, so a stage can treat them as
     * gone.
     */
    static boolean hasOwned(ServerLevel level, OsrsNpcEntity owner, String kind) {
        return !level.getEntitiesOfClass(OsrsNpcEntity.class, owner.getBoundingBox().inflate(32.0D),
                candidate -> candidate.isAlive()
                        && owner.getUUID().toString().equals(candidate.getPersistentData().getString(SUMMON_OWNER))
                        && kind.equals(candidate.getPersistentData().getString(SUMMON_KIND))).isEmpty();
    }

    // Counts the stored ticks down; the first call only arms the cooldown.
    private static boolean ready(CompoundTag state, String key, int initial) {
        // Example: with initial 120, stored values run 120, 119 … 0 over the following calls, and
        // the next call returns true without decrementing. The caller must write a new value after
        // acting, or later calls keep returning true.
        if (!state.contains(key)) {
            state.putInt(key, initial);
            return false;
        }
        int ticks = state.getInt(key);
        if (ticks <= 0) {
            return true;
        }
        state.putInt(key, ticks - 1);
        return false;
    }

    /**
     * The path part of the entity type's registry key, such as the ids in the switches above. It
     * is empty when there is no key, which matches no case.
     */
    private static String path(OsrsNpcEntity boss) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
        return key == null ? "" : key.getPath();
    }

    /**
     * Current over max health. A max of 0 or less reports 1.0, so it counts as full health.
     */
    private static double healthFraction(OsrsNpcEntity boss) {
        return boss.getMaxHealth() <= 0.0F ? 1.0D : boss.getHealth() / boss.getMaxHealth();
    }

    /**
     * Drops the vertical part and normalises. Vectors under 0.1 blocks long become +X, so callers
     * always get a usable unit direction even when the two entities stand on top of each other.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 flat = vector.multiply(1.0D, 0.0D, 1.0D);
        return flat.lengthSqr() < 0.01D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();
    }

    private static RunicEnchantingLogic.CombatStyle cycleStyle(int attackNumber, int attacksPerStyle,
            RunicEnchantingLogic.CombatStyle... styles) {
        // Attacks are counted from 1. The attack number is divided into runs of attacksPerStyle
        // and wrapped over the styles. With 3 per style and two styles, attack 7 gives (6 / 3) mod
        // 2 = 0. A per-style value below 1 is treated as 1.
        int index = Math.floorMod((attackNumber - 1) / Math.max(1, attacksPerStyle), styles.length);
        return styles[index];
    }
}
