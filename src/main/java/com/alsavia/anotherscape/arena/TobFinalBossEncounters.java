/*
 * Runs the scripted mechanics that span several entities in two boss rooms: stage 4 (Xarpus) and
 * stage 5 (Verzik). All encounter state lives in the bosses' persistent NBT under the keys below,
 * not in fields. startRoom sets a room up once per boss entity. tickXarpus and tick drive the
 * per-tick state machines, and claimTick guards them so each boss advances at most once per game
 * tick. The damage and death hooks cap, zero or reflect damage and swap boss forms, replacing the
 * current entity with one obtained from RaidDimension. cleanup returns everything to the starting
 * layout so startRoom can run again.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.MagicProjectileItems;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.PvmEncounterMechanics;
import com.alsavia.anotherscape.entity.VerzikTornadoEntity;
import com.alsavia.anotherscape.entity.XarpusExhumedEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.DawnbringerItem;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.joml.Vector3f;

/**
 * Shared scheduler for the final Theatre bosses. The spawned entities keep their individual
 * combat behaviours; this class coordinates the cross-entity mechanics of Xarpus and Verzik Vitur.
 */
final class TobFinalBossEncounters {
    /**
     * Raid tag value that stageNpcs and onNpcDeath compare against each NPC's "anotherscapeRaidId"
     * tag.
     */
    private static final String RAID_ID = "theatre_of_blood";
    /**
     * Persistent-data keys stored on bosses and supports. resetControllerTags removes the
     * entity-level ones, so a key added here and left out of that list would survive a room reset.
     */
    private static final String PHASE = "anotherscapeTobFinalPhase";
    private static final String INITIALIZED = "anotherscapeTobFinalInitialized";
    private static final String LAST_TICK = "anotherscapeTobFinalLastTick";
    private static final String NEXT_ACTION = "anotherscapeTobFinalNextAction";
    private static final String SPAWNED = "anotherscapeTobFinalSpawned";
    private static final String ACTIVE_EXHUMEDS = "anotherscapeTobXarpusExhumeds";
    private static final String FEEDING_DEADLINE = "anotherscapeTobXarpusFeedingDeadline";
    private static final String FEEDING_PARTY_SIZE = "anotherscapeTobXarpusFeedingPartySize";
    /**
     * Keys inside each ACTIVE_EXHUMEDS entry: the visual entity UUID, the return projectile UUID
     * and the landing tick. "Position" and "Expires" are written as literals in tickExhumeds.
     */
    private static final String EXHUMED_ENTITY = "Entity";
    private static final String EXHUMED_RETURN = "Return";
    private static final String EXHUMED_LANDS = "Lands";
    /**
     * Marker put on spit and return projectiles so cleanupXarpusHazards can discard them without
     * touching other magic projectiles.
     */
    private static final String EXHUMED_SPIT = "anotherscapeTobXarpusExhumedSpit";
    private static final String STARE_QUADRANT = "anotherscapeTobXarpusStare";
    private static final String STARE_ROTATION = "anotherscapeTobXarpusRotation";
    private static final String MATOMENOS = "anotherscapeTobVerzikMatomenos";
    private static final String MATOMENOS_DEADLINE = "anotherscapeTobVerzikMatomenosDeadline";
    private static final String ENRAGED = "anotherscapeTobVerzikEnraged";
    private static final String SPECIAL_INDEX = "anotherscapeTobVerzikSpecial";
    private static final String POWER_BLAST_AT = "anotherscapeTobVerzikPowerBlastAt";
    private static final String POWER_POOLS = "anotherscapeTobVerzikPowerPools";
    private static final String GREEN_BALL_AT = "anotherscapeTobVerzikGreenBallAt";
    private static final String GREEN_BALL_TARGET = "anotherscapeTobVerzikGreenBallTarget";
    private static final String SUPPORT_ROLE = "anotherscapeTobVerzikSupport";
    private static final String SUPPORT_SPAWN = "anotherscapeTobVerzikSupportSpawn";
    private static final String VERZIK_DESCENT_STARTED = "anotherscapeTobVerzikDescentStarted";
    /**
     * Values stored under SUPPORT_ROLE. tickVerzikSupports picks behaviour by them, and
     * tickVerzikPhaseTwo finds Matomenos by them.
     */
    private static final String BOMBER_ROLE = "bomber";
    private static final String ATHANATOS_ROLE = "athanatos";
    private static final String MATOMENOS_ROLE = "matomenos";
    /**
     * Tick timings: 8 * 21 = 168 ticks between phase-one blasts, 14 * 24 = 336 ticks between
     * phase-three specials, 60 ticks from a yellow-ball cast to its detonation, and 20 ticks of
     * green-ball flight.
     */
    private static final int VERZIK_PHASE_ONE_BLAST_TICKS = 8 * 21;
    private static final int VERZIK_SPECIAL_INTERVAL_TICKS = 14 * 24;
    private static final int VERZIK_POWER_BLAST_WARNING_TICKS = 3 * 20;
    private static final int VERZIK_GREEN_BALL_FLIGHT_TICKS = 20;
    /**
     * Xarpus timings: the stare facing turns every 80 ticks, and an exhumed lands 12 ticks after
     * its spit and poisons for 96 more, so it expires 108 ticks after spawning.
     */
    private static final long OSRS_TOB_XARPUS_STARE_INTERVAL_TICKS = 80L;
    private static final long OSRS_TOB_XARPUS_EXHUMED_LAND_TICKS = 12L;
    private static final long OSRS_TOB_XARPUS_EXHUMED_POISON_TICKS = 96L;
    private static final String VERZIK_YELLOW_BALL_TEXTURE = "verzik_yellow_ball";
    private static final String VERZIK_GREEN_BALL_TEXTURE = "verzik_green_ball";
    /**
     * Dust colours for the yellow safe-tile marker and the green-ball burst, both at particle
     * scale 1.55.
     */
    private static final DustParticleOptions VERZIK_YELLOW_TILE_PARTICLE = new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.05f), 1.55f);
    private static final DustParticleOptions VERZIK_GREEN_BALL_PARTICLE = new DustParticleOptions(new Vector3f(0.08f, 0.95f, 0.18f), 1.55f);

    /**
     * Eighteen map tiles used in order for exhumed spawns. The index is the spawn count modulo 18,
     * so a run needing more than 18 exhumeds reuses tiles from the start.
     */
    private static final int[][] XARPUS_EXHUMED_TILES = {
        {3162,4381},{3174,4381},{3162,4393},{3174,4393},{3168,4387},{3162,4387},
        {3174,4387},{3168,4381},{3168,4393},{3162,4384},{3174,4384},{3162,4390},
        {3174,4390},{3168,4390},{3165,4385},{3171,4385},{3165,4391},{3171,4391}
    };
    /**
     * Five map tiles for power-blast safe pools. beginPowerBlast assigns them one per player in
     * order and wraps, so a sixth player shares the first tile.
     */
    private static final int[][] VERZIK_POOL_TILES = {
        {3159,4310},{3177,4310},{3159,4318},{3177,4318},{3168,4321}
    };

    private TobFinalBossEncounters() {}

    /**
     * Sets up stage 4 or 5 once per boss entity. The INITIALIZED flag blocks repeats, and cleanup
     * or tickExhumeds clear it to force a fresh start. Any other stage value does nothing.
     */
    static void startRoom(ServerLevel level, int stage) {
        if (stage == 4) {
            OsrsNpcEntity xarpus = firstOfType(stageNpcs(level, stage), OsrsGeneratedContent.XARPUS_FEEDING.get());
            if (xarpus != null && !xarpus.getPersistentData().getBoolean(INITIALIZED)) {
                // Removes exhumeds, spit projectiles and clouds left from a previous attempt
                // before the new feeding timeline begins.
                cleanupXarpusHazards(level);
                CompoundTag data = xarpus.getPersistentData();
                data.putBoolean(INITIALIZED, true); data.putInt(PHASE, 1); data.putInt(SPAWNED, 0);
                // The first exhumed spit is due 20 ticks from now. Feeding ends 600 ticks (30
                // seconds at 20 ticks per second) from now.
                data.putLong(NEXT_ACTION, level.getGameTime() + 20L);
                data.putLong(FEEDING_DEADLINE, level.getGameTime() + 30L * 20L);
                // The party size is frozen here, so exhumed count, spacing and healing stay fixed
                // even if players die or leave during feeding.
                data.putInt(FEEDING_PARTY_SIZE, xarpusFeedingPartySize(level));
                data.put(ACTIVE_EXHUMEDS, new ListTag());
                // Feeding starts at three quarters of max health, leaving room for returning
                // poison to heal him. transitionXarpus carries this health ratio into the combat
                // form.
                xarpus.setHealth((float)(xarpus.getMaxHealth() * 0.75D));
                // Feeding Xarpus neither moves nor takes damage. preventDamage also zeroes any
                // damage dealt to this type.
                xarpus.setNoAi(true); xarpus.setInvulnerable(true);
                announce(level, stage, "Xarpus feeds for 30 seconds. Stand on each poison splat to stop it returning and healing him.", ChatFormatting.DARK_GREEN);
            }
        } else if (stage == 5) {
            OsrsNpcEntity verzik = firstOfType(stageNpcs(level, stage), OsrsGeneratedContent.VERZIK_PHASE1.get());
            if (verzik != null && !verzik.getPersistentData().getBoolean(INITIALIZED)) {
                CompoundTag data = verzik.getPersistentData();
                // The first phase-one blast lands 168 ticks after the room starts.
                data.putBoolean(INITIALIZED, true); data.putInt(PHASE, 1); data.putLong(NEXT_ACTION, level.getGameTime() + VERZIK_PHASE_ONE_BLAST_TICKS);
                placeVerzik(level, verzik, 1, true);
                // Phase one stays seated with AI and gravity off. Unlike feeding Xarpus she can be
                // damaged, subject to the caps in preventDamage.
                verzik.setNoAi(true); verzik.setNoGravity(true); verzik.setInvulnerable(false);
                // Passing true makes the pillars destructible, so the phase-one blast wears down
                // the pillars that shelter players.
                spawnPillars(level, true);
                announce(level, stage, "Verzik phase 1: break her shield and use the supporting pillars for her magic blast.", ChatFormatting.DARK_RED);
            }
        }
    }

    /**
     * Re-creates the Verzik pillars as indestructible at full health without starting the
     * encounter. Each pillar returned is reset, even one that had been damaged.
     */
    static void ensureVerzikRoomFixtures(ServerLevel level) { spawnPillars(level, false); }

    /**
     * Skips the room while no players are in stage 4. Otherwise it drives whichever Xarpus form is
     * found first.
     */
    static void tickXarpus(ServerLevel level) {
        if (TobRaidFlow.stagePlayers(level, 4).isEmpty()) return;
        OsrsNpcEntity xarpus = firstBoss(stageNpcs(level, 4), true);
        if (claimTick(xarpus, level.getGameTime())) tickXarpus(level, xarpus);
    }

    /**
     * Stage 5 counterpart of tickXarpus: finds the first Verzik of any phase and advances her once
     * for this game tick.
     */
    static void tick(ServerLevel level) {
        if (TobRaidFlow.stagePlayers(level, 5).isEmpty()) return;
        OsrsNpcEntity verzik = firstBoss(stageNpcs(level, 5), false);
        if (claimTick(verzik, level.getGameTime())) tickVerzik(level, verzik);
    }

    /**
     * Adjusts incoming damage before it applies. Zero or negative damage is ignored up front.
     * Feeding Xarpus takes nothing. Phase-one Verzik has damage capped by combat style and is held
     * at 1 health until every Dawnbringer special is used. Combat Xarpus may start its stare and,
     * while staring, reflects hits from players on the side he faces.
     */
    static void preventDamage(LivingDamageEvent.Pre event) {
        if (event.getNewDamage() <= 0) return;
        if (!(event.getEntity() instanceof OsrsNpcEntity boss)) return;
        if (boss.getType() == OsrsGeneratedContent.XARPUS_FEEDING.get()) {
            event.setNewDamage(0); return;
        }
        if (boss.getType() == OsrsGeneratedContent.VERZIK_PHASE1.get()) {
            // The attacker is kept only when the source entity is a player. The weapon comes from
            // the projectile when the direct entity is a magic projectile, otherwise from the
            // attacker's main hand, otherwise it is empty.
            ServerPlayer attacker = event.getSource().getEntity() instanceof ServerPlayer player ? player : null;
            ItemStack weapon = event.getSource().getDirectEntity() instanceof MagicProjectile projectile
                    ? projectile.getSourceWeapon()
                    : attacker != null ? attacker.getMainHandItem() : ItemStack.EMPTY;
            boolean dawnbringer = weapon.getItem() instanceof DawnbringerItem;
            RunicEnchantingLogic.CombatStyle combatStyle = RunicEnchantingLogic.combatStyle(event.getSource(), weapon);
            String style = combatStyle == null ? null : combatStyle.name();
            // A Dawnbringer hit skips the style cap and uses the event's original damage. Any
            // other weapon deals the lesser of the current damage and the plan's phase-one cap for
            // its style; the style is null when none is found.
            float cappedDamage = dawnbringer ? event.getOriginalDamage() : Math.min(event.getNewDamage(),
                    TobFinalEncounterPlan.verzikPhaseOneDamageCap(style, false));
            boolean requirementMet = TobRaidFlow.allDawnbringerSpecialsUsed((ServerLevel) boss.level());
            // The special gate decides, from current health, how much of the capped damage lands
            // while not every special has been used. This is what holds the shield at 1 health.
            float gatedDamage = TobFinalEncounterPlan.verzikPhaseOneDamageAfterSpecialGate(
                    boss.getHealth(), cappedDamage, requirementMet);
            event.setNewDamage(gatedDamage);
            // The warning only shows when the capped hit would have reached her remaining health.
            // With 1 raider left the text reads "1 raider still needs"; with 2 it reads "2 raiders
            // still need".
            if (!requirementMet && cappedDamage >= boss.getHealth() && attacker != null) {
                int remaining = TobRaidFlow.dawnbringerSpecialsRemaining((ServerLevel) boss.level());
                attacker.displayClientMessage(Component.literal("Verzik's shield holds at 1 health: "
                        + remaining + " raider" + (remaining == 1 ? " still needs" : "s still need")
                        + " to use Pulsate.").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Runs on every hit so the stare can begin as soon as health crosses the plan's threshold.
        // afterDamage repeats the check after the damage has landed.
        if (boss.getType() == OsrsGeneratedContent.XARPUS_COMBAT.get()) beginXarpusStareIfReady((ServerLevel) boss.level(), boss);
        if (boss.getType() != OsrsGeneratedContent.XARPUS_COMBAT.get()
                || boss.getPersistentData().getInt(PHASE) != 3
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // The sector test uses the attacker's horizontal offset from Xarpus and the stored
        // quadrant. The attack is not reduced; the player also takes a generic rebound that the
        // plan sizes from the same damage.
        if (TobFinalEncounterPlan.xarpusInStareSector(
                boss.getPersistentData().getInt(STARE_QUADRANT), player.getX() - boss.getX(), player.getZ() - boss.getZ())) {
            float rebound = TobFinalEncounterPlan.xarpusReflectiveDamage(event.getNewDamage());
            player.hurt(player.serverLevel().damageSources().generic(), rebound);
            player.displayClientMessage(Component.literal("Xarpus reflects your attack from the side he faces ("
                    + Math.round(rebound) + " damage)!").withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Checks the stare threshold again once damage is applied, since the health seen in
     * preventDamage is from before the hit.
     */
    static void afterDamage(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof OsrsNpcEntity boss && boss.isAlive()
                && boss.getType() == OsrsGeneratedContent.XARPUS_COMBAT.get()
                && boss.level() instanceof ServerLevel level) beginXarpusStareIfReady(level, boss);
    }

    /**
     * Handles deaths of NPCs tagged for this raid in a server level. Returns true only for
     * phase-one and phase-two Verzik and for supports; every other death, combat Xarpus included,
     * returns false.
     */
    static boolean onNpcDeath(OsrsNpcEntity npc) {
        if (!RAID_ID.equals(npc.getPersistentData().getString("anotherscapeRaidId"))
                || !(npc.level() instanceof ServerLevel level)) return false;
        EntityType<?> type = npc.getType();
        if (type == OsrsGeneratedContent.XARPUS_COMBAT.get()) {
            // A combat Xarpus death clears leftover exhumeds, spits and clouds but otherwise
            // leaves the death to normal handling.
            cleanupXarpusHazards(level);
            return false;
        }
        if (type == OsrsGeneratedContent.VERZIK_PHASE1.get()) {
            // Phase one moves to phase 2 and phase two to phase 3. The transition is queued on the
            // server executor rather than run inside this death callback.
            level.getServer().execute(() -> transitionVerzik(level, 2));
            return true;
        }
        if (type == OsrsGeneratedContent.VERZIK_PHASE2.get()) {
            level.getServer().execute(() -> transitionVerzik(level, 3));
            return true;
        }
        if (isSupport(npc)) return true;
        return false;
    }

    /**
     * Phase three counts as the final form. Earlier phases are replaced by transitionVerzik when
     * they die.
     */
    static boolean isFinalVerzik(OsrsNpcEntity npc) {
        return npc.getType() == OsrsGeneratedContent.VERZIK_PHASE3.get();
    }


    /**
     * True while any living phase-one Verzik is tagged for stage 5.
     */
    static boolean isVerzikPhaseOneActive(ServerLevel level) {
        return stageNpcs(level, 5).stream().anyMatch(npc ->
                npc.isAlive() && npc.getType() == OsrsGeneratedContent.VERZIK_PHASE1.get());
    }

    /**
     * Phase-one and phase-two Verzik and every NPC that isSupport accepts give no drops. Phase
     * three and both Xarpus forms are not covered by this check.
     */
    static boolean suppressesDrops(OsrsNpcEntity npc) {
        return npc.getType() == OsrsGeneratedContent.VERZIK_PHASE1.get()
                || npc.getType() == OsrsGeneratedContent.VERZIK_PHASE2.get() || isSupport(npc);
    }

    /**
     * Returns both rooms to their starting layout. Hazards, adds, later boss forms, tornadoes and
     * dropped Dawnbringers are discarded. The starting bosses keep their entity but lose every
     * controller tag, and pillars are re-created indestructible. Because INITIALIZED is removed,
     * the next startRoom sets each room up again.
     */
    static void cleanup(ServerLevel level) {
        cleanupXarpusHazards(level);
        // Only the feeding Xarpus survives in stage 4; the combat form is discarded.
        stageNpcs(level, 4).stream()
                .filter(npc -> npc.getType() != OsrsGeneratedContent.XARPUS_FEEDING.get())
                .forEach(Entity::discard);
        // Everything in stage 5 except phase-one Verzik is discarded, pillars and supports
        // included. spawnPillars at the end brings the pillars back.
        stageNpcs(level, 5).stream()
                .filter(npc -> npc.getType() != OsrsGeneratedContent.VERZIK_PHASE1.get())
                .forEach(Entity::discard);
        // Tornadoes and Dawnbringer items lying anywhere in the theatre box are removed.
        level.getEntitiesOfClass(VerzikTornadoEntity.class, theatreBounds(level)).forEach(Entity::discard);
        level.getEntitiesOfClass(ItemEntity.class, theatreBounds(level),
                item -> item.getItem().is(OsrsGeneratedContent.DAWNBRINGER.get())).forEach(Entity::discard);
        for (OsrsNpcEntity npc : stageNpcs(level, 4)) {
            // Reset room-controller tags, not boss identity.
            resetControllerTags(npc);
            // Health is set to full here, but startRoom sets feeding Xarpus back to 75% when the
            // room restarts.
            npc.setHealth(npc.getMaxHealth());
            npc.setNoAi(true); npc.setInvulnerable(true);
        }
        for (OsrsNpcEntity npc : stageNpcs(level, 5)) {
            resetControllerTags(npc);
            npc.setHealth(npc.getMaxHealth());
            // Phase-one Verzik is moved back onto the throne and re-anchored there facing yaw 0.
            placeVerzik(level, npc, 1, true);
            npc.setNoAi(true); npc.setNoGravity(true); npc.setInvulnerable(false);
        }
        spawnPillars(level, false);
    }

    /*
     * States:
     *   1 = immobile feeding: exhumeds land and poison until the feeding deadline.
     *   2 = combat form.
     *   3 = stare: the side he faces reflects attacks; the facing rotates every 80 ticks.
     */
    private static void tickXarpus(ServerLevel level, OsrsNpcEntity xarpus) {
        CompoundTag data = xarpus.getPersistentData();
        // Phase 1 only runs the exhumed schedule. tickExhumeds itself switches to the combat form
        // once the deadline passes.
        if (data.getInt(PHASE) == 1) {
            tickExhumeds(level, xarpus, data);
            return;
        }
        // In phase 2, every tick checks whether health has crossed the stare threshold.
        beginXarpusStareIfReady(level, xarpus);
        // A turn is due once the stored tick is reached. Example: a stare that began at tick 1000
        // first turns at tick 1080, using seed 1080 / 80 = 13 with the previous quadrant to choose
        // the next one.
        if (data.getInt(PHASE) == 3 && level.getGameTime() >= data.getLong(STARE_ROTATION)) {
            int previous = data.getInt(STARE_QUADRANT);
            long scheduledSeed = level.getGameTime() / OSRS_TOB_XARPUS_STARE_INTERVAL_TICKS;
            int next = TobFinalEncounterPlan.nextStareQuadrant(previous, scheduledSeed);
            data.putInt(STARE_QUADRANT, next);
            faceXarpusStareQuadrant(xarpus, next);
            // The next turn is scheduled 80 ticks from now rather than from the old due tick, so a
            // late tick pushes later turns back too.
            data.putLong(STARE_ROTATION, level.getGameTime() + OSRS_TOB_XARPUS_STARE_INTERVAL_TICKS);
            level.playSound(null, xarpus.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.HOSTILE, 0.8F, 0.7F);
        }
    }

    /**
     * Moves phase 2 to phase 3 once the plan says health is low enough. The phase check makes it
     * one-shot, so repeated calls from ticks and both damage hooks trigger it only once.
     */
    private static void beginXarpusStareIfReady(ServerLevel level, OsrsNpcEntity xarpus) {
        CompoundTag data = xarpus.getPersistentData();
        if (data.getInt(PHASE) != 2
                || !TobFinalEncounterPlan.xarpusShouldStare(xarpus.getHealth(), xarpus.getMaxHealth())) return;
        data.putInt(PHASE, 3);
        // The stare starts facing quadrant 0, with its first turn 80 ticks away. AI is switched
        // off and the target cleared, so the facing set by faceXarpusStareQuadrant is the one he
        // keeps.
        data.putInt(STARE_QUADRANT, 0);
        data.putLong(STARE_ROTATION, level.getGameTime() + OSRS_TOB_XARPUS_STARE_INTERVAL_TICKS);
        xarpus.setNoAi(true);
        xarpus.setTarget(null);
        faceXarpusStareQuadrant(xarpus, 0);
        announce(level, 4, "Xarpus screeches! Attacks from the side he faces reflect damage back at you!", ChatFormatting.RED);
    }

    /**
     * Runs the feeding phase. It ends the phase at the deadline and launches exhumed spits on
     * schedule. It then walks the active list, deciding which exhumeds are blocked, which send
     * poison back to heal Xarpus and which keep waiting. The list is rebuilt each tick, and only
     * surviving entries are written back.
     */
    private static void tickExhumeds(ServerLevel level, OsrsNpcEntity xarpus, CompoundTag data) {
        List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 4);
        long gameTime = level.getGameTime();
        if (!data.contains(FEEDING_DEADLINE)) {
            // Without a feeding deadline the phase would never end; rebuild the controller.
            data.putBoolean(INITIALIZED, false);
            startRoom(level, 4);
            return;
        }
        // At the deadline the combat form takes over even if exhumeds are still active;
        // transitionXarpus clears them.
        if (gameTime >= data.getLong(FEEDING_DEADLINE)) {
            transitionXarpus(level, xarpus);
            return;
        }

        int feedingPartySize = data.getInt(FEEDING_PARTY_SIZE);
        // The total number of exhumeds and the gap between spits depend only on the frozen party
        // size.
        int total = TobFinalEncounterPlan.xarpusExhumedCount(feedingPartySize);
        int spawned = data.getInt(SPAWNED);
        ListTag exhumeds = data.getList(ACTIVE_EXHUMEDS, Tag.TAG_COMPOUND);
        // At most one spawn per tick. NEXT_ACTION advances from its old value, not from now, so
        // spits keep a fixed spacing; if ticks were missed, the overdue spits follow on
        // consecutive ticks.
        if (spawned < total && gameTime >= data.getLong(NEXT_ACTION)) {
            int[] tile = XARPUS_EXHUMED_TILES[spawned % XARPUS_EXHUMED_TILES.length];
            BlockPos pos = OsrsMapTraversal.prepareCoordinate(level, tile[0], tile[1], 1);
            CompoundTag exhumed = new CompoundTag();
            exhumed.putLong("Position", pos.asLong());
            // Example: an exhumed spawned at tick 500 lands at 512 and expires at 608.
            exhumed.putLong(EXHUMED_LANDS, gameTime + OSRS_TOB_XARPUS_EXHUMED_LAND_TICKS);
            exhumed.putLong("Expires", gameTime + OSRS_TOB_XARPUS_EXHUMED_LAND_TICKS
                    + OSRS_TOB_XARPUS_EXHUMED_POISON_TICKS);
            // The spit is only a visual; the entry itself is tracked through the list, not through
            // the projectile.
            launchExhumedSpit(level, xarpus, pos);
            exhumeds.add(exhumed);
            data.putInt(SPAWNED, spawned + 1);
            data.putLong(NEXT_ACTION, data.getLong(NEXT_ACTION)
                    + TobFinalEncounterPlan.xarpusExhumedIntervalTicks(feedingPartySize));
        }

        ListTag remaining = new ListTag();
        for (int i = 0; i < exhumeds.size(); i++) {
            CompoundTag exhumed = exhumeds.getCompound(i);
            BlockPos pos = BlockPos.of(exhumed.getLong("Position"));
            // While still in flight an entry is kept as-is; it cannot be blocked or expire before
            // it lands.
            if (gameTime < exhumed.getLong(EXHUMED_LANDS)) {
                remaining.add(exhumed.copy());
                continue;
            }
            // Any non-spectator stage player whose offset from the tile passes the plan's blocking
            // test stops this exhumed for good. X and Z are measured from the tile centre, Y from
            // the block's base.
            boolean protectedByParty = players.stream().anyMatch(player -> !player.isSpectator()
                    && TobFinalEncounterPlan.xarpusBlocksExhumed(player.getX() - pos.getX() - 0.5D,
                    player.getY() - pos.getY(), player.getZ() - pos.getZ() - 0.5D));
            if (protectedByParty) {
                discardExhumed(level, exhumed);
                level.sendParticles(ParticleTypes.POOF,
                        pos.getX() + 0.5D, pos.getY() + 0.4D, pos.getZ() + 0.5D, 12, 0.5D, 0.2D, 0.5D, 0.02D);
            } else if (gameTime >= exhumed.getLong("Expires")) {
                if (!exhumed.hasUUID(EXHUMED_RETURN)) {
                    MagicProjectile returning = launchExhumedReturn(level, xarpus, pos, feedingPartySize,
                            data.getLong(FEEDING_DEADLINE));
                    exhumed.putUUID(EXHUMED_RETURN, returning.getUUID());
                }
                // The entry lives as long as its return projectile is loaded and alive. Once the
                // projectile is gone, the entry and its visual are removed.
                if (level.getEntity(exhumed.getUUID(EXHUMED_RETURN)) instanceof MagicProjectile returning
                        && returning.isAlive()) {
                    // The visual's lifetime is the ticks left until the feeding deadline, not
                    // until this exhumed's own expiry.
                    ensureExhumedVisual(level, exhumed, pos, data.getLong(FEEDING_DEADLINE) - gameTime);
                    remaining.add(exhumed.copy());
                } else discardExhumed(level, exhumed);
            } else {
                ensureExhumedVisual(level, exhumed, pos, data.getLong(FEEDING_DEADLINE) - gameTime);
                remaining.add(exhumed.copy());
            }
        }
        // Entries not copied into the new list, whether blocked or finished, are dropped here.
        data.put(ACTIVE_EXHUMEDS, remaining);
    }

    /**
     * Replaces feeding Xarpus with the combat form at the same health fraction. If RaidDimension
     * returns no combat NPC, nothing changes; the deadline has already passed, so the next tick
     * tries again.
     */
    private static void transitionXarpus(ServerLevel level, OsrsNpcEntity feeding) {
        // Example: feeding at 60 of 80 health gives 0.75, so a combat form with 400 max health
        // starts at 300. The clamp keeps the result between 1 and max health.
        float healthRatio = feeding.getHealth() / feeding.getMaxHealth();
        OsrsNpcEntity combat = RaidDimension.ensureCacheTobStageNpc(level,
            OsrsGeneratedContent.XARPUS_COMBAT::get,
            3168, 4384, 1, 4, 0, true);
        if (combat == null) return;
        cleanupXarpusHazards(level);
        feeding.discard();
        CompoundTag data = combat.getPersistentData();
        data.putBoolean(INITIALIZED, true); data.putInt(PHASE, 2);
        combat.setHealth(Math.max(1.0F, Math.min(combat.getMaxHealth(), combat.getMaxHealth() * healthRatio)));
        // The combat form can fight and take damage; gravity stays off.
        combat.setNoAi(false); combat.setNoGravity(true); combat.setInvulnerable(false);
        announce(level, 4, "Xarpus takes flight and begins spitting poison across the chamber.", ChatFormatting.DARK_GREEN);
    }

    /**
     * Fires a harmless projectile from 0.4 blocks below Xarpus's eyes toward 0.25 blocks below the
     * tile centre. If the two points are within 0.1 blocks, no spit is fired, but the exhumed
     * entry is still tracked.
     */
    private static void launchExhumedSpit(ServerLevel level, OsrsNpcEntity xarpus, BlockPos target) {
        Vec3 start = xarpus.getEyePosition().add(0.0D, -0.40D, 0.0D);
        Vec3 end = Vec3.atCenterOf(target).add(0.0D, -0.25D, 0.0D);
        Vec3 delta = end.subtract(start);
        if (delta.lengthSqr() < 0.01D) return;
        MagicProjectile projectile = new MagicProjectile(
            ModEntities.MAGIC_PROJECTILE.get(), xarpus, level,
            new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        // Purely cosmetic: it cannot harm players or Xarpus. The poison pool is the hazard.
        projectile.configureImpact(0.0F, 0.0F, 0.0F, 0.0D, null, 0, 0)
            .configureFlight(48, 0.0D)
            .setProjectileTexture("cache_boss_1040")
            .configureCombatStyle(RunicEnchantingLogic.CombatStyle.RANGED)
            .suppressImpactParticles();
        projectile.getPersistentData().putBoolean(EXHUMED_SPIT, true);
        projectile.setPos(start.x, start.y, start.z);
        // The plan derives the flight speed from the straight-line distance.
        float speed = TobFinalEncounterPlan.xarpusFeedingFlightSpeed(delta.length());
        Vec3 direction = delta.normalize();
        projectile.shoot(direction.x, direction.y, direction.z, speed, 0.0F);
        level.addFreshEntity(projectile);
        xarpus.triggerBossAttackAnimation();
        level.playSound(null, xarpus.blockPosition(), SoundEvents.LLAMA_SPIT,
            SoundSource.HOSTILE, 0.8F, 0.65F);
    }

    /**
     * Counts every living player in this level assigned to the theatre destination, not only those
     * standing in stage 4. The floor of 1 means the plan never sees zero.
     */
    private static int xarpusFeedingPartySize(ServerLevel level) {
        return Math.max(1, (int)level.players().stream()
            .filter(LivingEntity::isAlive)
            .filter(player -> RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD))
            .count());
    }

    /**
     * Spawns the returning poison just above an expired exhumed tile. configureXarpusFeedingReturn
     * receives Xarpus, the heal amount derived from his max health and the frozen party size, the
     * feeding deadline and the source tile.
     */
    private static MagicProjectile launchExhumedReturn(ServerLevel level,
                                                       OsrsNpcEntity xarpus,
                                                       BlockPos target,
                                                       int partySize,
                                                       long poisonUntil) {
        MagicProjectile projectile = new MagicProjectile(
            ModEntities.MAGIC_PROJECTILE.get(), xarpus, level,
            new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        projectile.setPos(target.getX() + 0.5D, target.getY() + 0.8D, target.getZ() + 0.5D);
        projectile.configureImpact(0.0F, 0.0F, 0.0F, 0.0D, null, 0, 0)
            .configureFlight(48, 0.0D)
            .setProjectileTexture("cache_boss_1040")
            .configureCombatStyle(RunicEnchantingLogic.CombatStyle.RANGED)
            .suppressImpactParticles()
            .configureXarpusFeedingReturn(xarpus,
                TobFinalEncounterPlan.xarpusHealPerReturn(xarpus.getMaxHealth(), partySize),
                poisonUntil, target);
        // Marked like the spit, so cleanupXarpusHazards also removes returns still in flight.
        projectile.getPersistentData().putBoolean(EXHUMED_SPIT, true);
        level.addFreshEntity(projectile);
        return projectile;
    }

    private static void faceXarpusStareQuadrant(OsrsNpcEntity xarpus, int quadrant) {
        float yaw = TobFinalEncounterPlan.xarpusStareYaw(quadrant);
        Vec3 position = new Vec3(xarpus.getX(), xarpus.getY(), xarpus.getZ());
        // Refresh the cache-boss anchor with the new facing before rotating the entity itself.
        RaidDimension.anchorCacheBossFacing(xarpus, position.x, position.y, position.z, yaw);
        xarpus.setYRot(yaw); xarpus.setYBodyRot(yaw); xarpus.setYHeadRot(yaw);
    }

    /**
     * Spawns the exhumed visual centred on the tile with the given lifetime. Returns null when the
     * entity cannot be created, and the caller then stores no UUID.
     */
    private static XarpusExhumedEntity spawnExhumed(ServerLevel level, BlockPos pos, int remainingTicks) {
        XarpusExhumedEntity entity = ModEntities.XARPUS_EXHUMED.get().create(level);
        if (entity == null) return null;
        entity.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        entity.setLifetimeTicks(remainingTicks);
        level.addFreshEntity(entity);
        return entity;
    }

    /**
     * Keeps one live visual per exhumed entry. If the stored UUID is missing, unloaded or dead, a
     * new visual is spawned with at least 1 tick of life and its UUID replaces the old one.
     */
    private static void ensureExhumedVisual(ServerLevel level, CompoundTag exhumed, BlockPos pos, long remainingTicks) {
        if (exhumed.hasUUID(EXHUMED_ENTITY)
                && level.getEntity(exhumed.getUUID(EXHUMED_ENTITY)) instanceof XarpusExhumedEntity existing
                && existing.isAlive()) return;
        XarpusExhumedEntity replacement = spawnExhumed(level, pos, (int)Math.max(1L, remainingTicks));
        if (replacement != null) exhumed.putUUID(EXHUMED_ENTITY, replacement.getUUID());
    }

    /**
     * Removes the return projectile and the visual belonging to one entry, each only if it is
     * currently found in the level.
     */
    private static void discardExhumed(ServerLevel level, CompoundTag exhumed) {
        if (exhumed.hasUUID(EXHUMED_RETURN)
                && level.getEntity(exhumed.getUUID(EXHUMED_RETURN)) instanceof MagicProjectile returning) returning.discard();
        if (exhumed.hasUUID(EXHUMED_ENTITY)
                && level.getEntity(exhumed.getUUID(EXHUMED_ENTITY)) instanceof XarpusExhumedEntity existing) existing.discard();
    }

    /**
     * Clears the Xarpus room box: every exhumed visual, every projectile marked EXHUMED_SPIT and
     * every area effect cloud inside it, whoever created the cloud.
     */
    private static void cleanupXarpusHazards(ServerLevel level) {
        AABB area = RaidDimension.osrsBoundsForEncounter(3154, 4373, 3186, 4401);
        level.getEntitiesOfClass(XarpusExhumedEntity.class, area).forEach(Entity::discard);
        level.getEntitiesOfClass(MagicProjectile.class, area,
            projectile -> projectile.getPersistentData().getBoolean(EXHUMED_SPIT)).forEach(Entity::discard);
        level.getEntitiesOfClass(AreaEffectCloud.class, area).forEach(Entity::discard);
    }

    /**
     * Dispatches by Verzik's current entity type. Supports are ticked after the phase logic on
     * every call, whatever the phase.
     */
    private static void tickVerzik(ServerLevel level, OsrsNpcEntity verzik) {
        if (!verzik.isAlive()) return;
        // Once every Dawnbringer special is used, phase one ends here directly without needing to
        // be killed.
        if (verzik.getType() == OsrsGeneratedContent.VERZIK_PHASE1.get()
                && TobRaidFlow.allDawnbringerSpecialsUsed(level)) {
            transitionVerzik(level, 2); return;
        }
        if (verzik.getType() == OsrsGeneratedContent.VERZIK_PHASE1.get()) tickVerzikPhaseOne(level, verzik);
        else if (verzik.getType() == OsrsGeneratedContent.VERZIK_PHASE2.get()) tickVerzikPhaseTwo(level, verzik);
        else if (verzik.getType() == OsrsGeneratedContent.VERZIK_PHASE3.get()) tickVerzikPhaseThree(level, verzik);
        tickVerzikSupports(level, verzik);
    }

    /**
     * Every 168 ticks, blasts each stage player. A player with a living pillar between them and
     * Verzik is spared, and the first such pillar takes 50 magic damage instead. Anyone
     * unsheltered takes 34. One pillar can absorb hits for several players in the same blast.
     */
    private static void tickVerzikPhaseOne(ServerLevel level, OsrsNpcEntity verzik) {
        CompoundTag data = verzik.getPersistentData();
        if (level.getGameTime() < data.getLong(NEXT_ACTION)) return;
        List<OsrsNpcEntity> pillars = stageNpcs(level, 5).stream()
                .filter(npc -> npc.getType() == OsrsGeneratedContent.VERZIK_PILLAR.get()).filter(LivingEntity::isAlive).toList();
        for (ServerPlayer player : TobRaidFlow.stagePlayers(level, 5)) {
            OsrsNpcEntity shelter = pillars.stream().filter(pillar -> behindPillar(verzik, pillar, player)).findFirst().orElse(null);
            if (shelter == null) player.hurt(level.damageSources().magic(), 34.0F);
            else shelter.hurt(level.damageSources().magic(), 50.0F);
        }
        verzik.triggerBossAnimation("mage", 40);
        level.playSound(null, verzik.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8F, 0.8F);
        // The next blast is scheduled from now, so the interval counts from the blast that
        // actually fired.
        data.putLong(NEXT_ACTION, level.getGameTime() + VERZIK_PHASE_ONE_BLAST_TICKS);
    }

    /**
     * Phase two first plays out the throne descent. After that it keeps Verzik placed and active,
     * and handles the one-time Matomenos summon and its health steal.
     */
    private static void tickVerzikPhaseTwo(ServerLevel level, OsrsNpcEntity verzik) {
        CompoundTag data = verzik.getPersistentData();
        if (finishVerzikDescent(level, verzik, data)) return;
        // If she has lost her anchor she is put back at the phase-two spot; verzikIsStationary
        // decides whether she is anchored again.
        if (!RaidDimension.isAnchoredCacheBoss(verzik)) {
            placeVerzik(level, verzik, 2, TobFinalEncounterPlan.verzikIsStationary(2));
        }
        verzik.setNoAi(false);
        // Triggers the first time health passes the plan's threshold. The MATOMENOS flag stays
        // set, so this never repeats for this entity.
        if (!data.getBoolean(MATOMENOS) && TobFinalEncounterPlan.verzikPhaseTwoPointFive(verzik.getHealth(), verzik.getMaxHealth())) {
            data.putBoolean(MATOMENOS, true); data.putLong(MATOMENOS_DEADLINE, level.getGameTime() + 10L * 20L);
            // Two anchored Matomenos at fixed tiles in slots 40 and 41, ready to be killed within
            // the 200-tick deadline.
            spawnSupport(level, OsrsGeneratedContent.NYLOCAS_MATOMENOS::get, 3162, 4314, 40, MATOMENOS_ROLE, true);
            spawnSupport(level, OsrsGeneratedContent.NYLOCAS_MATOMENOS::get, 3174, 4314, 41, MATOMENOS_ROLE, true);
            announce(level, 5, "Verzik summons two Nylocas Matomenos. Kill them before she absorbs their remaining health!", ChatFormatting.RED);
        }
        // A deadline of 0 means the steal has already happened.
        if (data.getBoolean(MATOMENOS) && data.getLong(MATOMENOS_DEADLINE) > 0L
                && level.getGameTime() >= data.getLong(MATOMENOS_DEADLINE)) {
            // Example: two Matomenos left at 40 and 15 health heal Verzik by 55, capped at her max
            // health.
            float stolen = 0.0F;
            for (OsrsNpcEntity npc : stageNpcs(level, 5)) {
                if (MATOMENOS_ROLE.equals(npc.getPersistentData().getString(SUPPORT_ROLE))) {
                    stolen += Math.max(0.0F, npc.getHealth());
                    npc.discard();
                }
            }
            verzik.setHealth(Math.min(verzik.getMaxHealth(), verzik.getHealth() + stolen));
            data.putLong(MATOMENOS_DEADLINE, 0L);
        }
    }

    /**
     * Phase three has three parts. A one-time enrage sends one tornado after each stage player.
     * Pending yellow and green balls get per-tick upkeep. A four-step special cycle fires every
     * 336 ticks.
     */
    private static void tickVerzikPhaseThree(ServerLevel level, OsrsNpcEntity verzik) {
        CompoundTag data = verzik.getPersistentData();
        if (!data.getBoolean(ENRAGED) && TobFinalEncounterPlan.verzikEnraged(verzik.getHealth(), verzik.getMaxHealth())) {
            data.putBoolean(ENRAGED, true);
            for (ServerPlayer player : TobRaidFlow.stagePlayers(level, 5)) {
                // Each tornado starts within 2 blocks of Verzik on each horizontal axis and 0.2
                // blocks up.
                Vec3 spawn = verzik.position().add(level.random.nextDouble() * 4.0D - 2.0D, 0.2D, level.random.nextDouble() * 4.0D - 2.0D);
                level.addFreshEntity(new VerzikTornadoEntity(level, spawn, player, verzik));
            }
            announce(level, 5, "I'm not finished with you just yet! Personal purple tornadoes pursue the party.", ChatFormatting.LIGHT_PURPLE);
        }
        // Pending yellow and green balls resolve every tick, ahead of the special timer check, so
        // they land on time between specials.
        renderPowerBlastTiles(level, verzik);
        resolvePowerBlast(level, verzik);
        resolveGreenBall(level, verzik);
        if (level.getGameTime() < data.getLong(NEXT_ACTION)) return;
        // SPECIAL_INDEX stores the step after the one just used, and floorMod wraps it: 0 bombers,
        // 1 webs, 2 power blast, 3 green ball, then 4 maps back to 0.
        int special = Math.floorMod(data.getInt(SPECIAL_INDEX), 4);
        data.putInt(SPECIAL_INDEX, special + 1);
        data.putLong(NEXT_ACTION, level.getGameTime() + VERZIK_SPECIAL_INTERVAL_TICKS);
        switch (special) {
            case 0 -> spawnVerzikBombers(level);
            case 1 -> castStickyWebs(level, verzik);
            case 2 -> beginPowerBlast(level, verzik);
            default -> castGreenBall(level, verzik);
        }
    }

    /**
     * Replaces phase-one or phase-two Verzik with the requested phase. Entering phase 2 breaks the
     * Dawnbringers, collapses the pillars and starts her on the throne for the descent. Phase 3 is
     * placed straight at its spot and activated.
     */
    private static void transitionVerzik(ServerLevel level, int phase) {
        stageNpcs(level, 5).stream()
            .filter(npc -> npc.getType() == OsrsGeneratedContent.VERZIK_PHASE1.get()
                || npc.getType() == OsrsGeneratedContent.VERZIK_PHASE2.get())
            .forEach(Entity::discard);
        if (phase == 2) {
            TobRaidFlow.disintegrateDawnbringers(level);
            collapsePillars(level);
        }
        OsrsNpcEntity next = RaidDimension.ensureCacheTobStageNpc(level,
                phase == 2 ? OsrsGeneratedContent.VERZIK_PHASE2::get : OsrsGeneratedContent.VERZIK_PHASE3::get,
                phase == 2 ? 3168 : TobFinalEncounterPlan.verzikSpawnX(phase),
                phase == 2 ? 4326 : TobFinalEncounterPlan.verzikSpawnY(phase),
                0, 5, 0, false);
        if (next == null) return;
        CompoundTag data = next.getPersistentData();
        data.putBoolean(INITIALIZED, true); data.putInt(PHASE, phase);
        // Phase 3's first special comes 336 ticks after the transition; phase 2 stores 80 ticks.
        data.putLong(NEXT_ACTION, level.getGameTime() + (phase == 2 ? 80L : 14L * 24L));
        if (phase == 2) {
            // Phase two starts on the throne and finishes a short descent before re-homing in the arena.
            data.putLong(VERZIK_DESCENT_STARTED, level.getGameTime());
            placeVerzik(level, next, 1, false);
            next.setDeltaMovement(Vec3.ZERO);
            next.setNoAi(true); next.setNoGravity(true); next.setInvulnerable(true);
            announce(level, 5, "Verzik tears free of her throne and descends into the arena.", ChatFormatting.DARK_RED);
            return;
        }
        placeVerzik(level, next, phase, false);
        next.setNoAi(false); next.setNoGravity(false); next.setInvulnerable(false);
        announce(level, 5, "Verzik Vitur enters phase " + phase + ".", ChatFormatting.DARK_RED);
    }

    /**
     * Moves phase-two Verzik along a straight line from the throne to the arena spot, with
     * progress from the plan, and keeps her passive until progress reaches 1. Returns false only
     * when no descent is recorded, so the rest of phase two starts on the tick after landing.
     */
    private static boolean finishVerzikDescent(ServerLevel level, OsrsNpcEntity phaseTwo, CompoundTag data) {
        if (!data.contains(VERZIK_DESCENT_STARTED, Tag.TAG_LONG)) return false;
        long started = data.getLong(VERZIK_DESCENT_STARTED);
        double progress = TobFinalEncounterPlan.verzikDescentProgress(level.getGameTime(), started);
        Vec3 phaseOne = verzikPosition(level, 1);
        Vec3 arena = verzikPosition(level, 2);
        Vec3 current = phaseOne.lerp(arena, progress);
        // She is snapped to the interpolated point each tick with zero velocity, so her own
        // movement plays no part in the descent.
        phaseTwo.moveTo(current.x, current.y, current.z, 0.0F, 0.0F);
        phaseTwo.setDeltaMovement(Vec3.ZERO);
        phaseTwo.setNoAi(true); phaseTwo.setNoGravity(true); phaseTwo.setInvulnerable(true);
        if (progress < 1.0D) return true;

        // Removing the start tick ends the descent for good. Landing then activates her and spawns
        // a bomber wave and one Athanatos.
        data.remove(VERZIK_DESCENT_STARTED);
        placeVerzik(level, phaseTwo, 2, TobFinalEncounterPlan.verzikIsStationary(2));
        phaseTwo.setNoAi(false); phaseTwo.setNoGravity(false); phaseTwo.setInvulnerable(false);
        spawnVerzikBombers(level);
        spawnSupport(level, OsrsGeneratedContent.NYLOCAS_ATHANATOS::get, 3168, 4320, 30, ATHANATOS_ROLE, false);
        announce(level, 5, "Verzik Vitur lands in the arena centre. Phase 2 begins; she attacks from this position.",
                ChatFormatting.DARK_RED);
        return true;
    }

    /**
     * Moves Verzik to the phase's position, facing yaw 0 with no velocity. When stationary is
     * true, the cache-boss anchor is also set there.
     */
    private static void placeVerzik(ServerLevel level, OsrsNpcEntity verzik, int phase, boolean stationary) {
        Vec3 waypoint = verzikPosition(level, phase);
        double x = waypoint.x;
        double y = waypoint.y;
        double z = waypoint.z;
        float yaw = 0.0F;
        verzik.moveTo(x, y, z, yaw, 0.0F);
        verzik.setYRot(yaw); verzik.setYBodyRot(yaw); verzik.setYHeadRot(yaw); verzik.setXRot(0.0F);
        verzik.setDeltaMovement(Vec3.ZERO);
        if (stationary) RaidDimension.anchorCacheBossFacing(verzik, x, y, z, yaw);
    }

    /**
     * Phase 1 uses the throne object origin. Other phases use the plan's spawn tile, at the bottom
     * centre of the prepared block.
     */
    private static Vec3 verzikPosition(ServerLevel level, int phase) {
        if (phase == 1) {
            return verzikThronePosition(level);
        }
        return Vec3.atBottomCenterOf(OsrsMapTraversal.prepareCoordinate(level,
                TobFinalEncounterPlan.verzikSpawnX(phase), TobFinalEncounterPlan.verzikSpawnY(phase), 0));
    }

    static Vec3 verzikThronePosition(ServerLevel level) {
        // Anchor to the throne object's origin so Verzik's 5x5 body sits in the seat.
        return OsrsMapTraversal.prepareObjectOrigin(level, 3166, 4324, 1, 5, 4, 0);
    }

    /**
     * Gets or creates each pillar in slots 20 onward, tags it with the "pillar" role, and resets
     * it to full health with AI off. The destructible flag controls invulnerability.
     */
    private static void spawnPillars(ServerLevel level, boolean destructible) {
        int[][] positions = TobFinalEncounterPlan.verzikPillarTiles();
        for (int i = 0; i < positions.length; i++) {
            int[] position = positions[i];
            OsrsNpcEntity pillar = RaidDimension.ensureCacheTobStageNpc(level, OsrsGeneratedContent.VERZIK_PILLAR::get,
                    position[0], position[1], 0, 5, 20 + i, true);
            if (pillar == null) continue;
            pillar.getPersistentData().putString(SUPPORT_ROLE, "pillar");
            pillar.setHealth(pillar.getMaxHealth()); pillar.setNoAi(true); pillar.setInvulnerable(!destructible);
        }
    }

    /**
     * Each pillar deals 20 generic damage to every stage player within 5 blocks (distance squared
     * 25) before it is removed. A player near two pillars is hit by both.
     */
    private static void collapsePillars(ServerLevel level) {
        for (OsrsNpcEntity npc : stageNpcs(level, 5)) {
            if (npc.getType() != OsrsGeneratedContent.VERZIK_PILLAR.get()) continue;
            for (ServerPlayer player : TobRaidFlow.stagePlayers(level, 5)) {
                if (player.distanceToSqr(npc) <= 25.0D) player.hurt(level.damageSources().generic(), 20.0F);
            }
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                npc.getX(), npc.getY() + 2.0D, npc.getZ(), 20, 0.8D, 1.0D, 0.8D, 0.03D);
            npc.discard();
        }
    }

    /**
     * One bomber per stage player, alternating between the two x columns and stepping 3 tiles
     * along y. Example: the fourth player (i = 3) gets x 3178, y 4317 and an Ischyros, since 3 % 3
     * is 0.
     */
    private static void spawnVerzikBombers(ServerLevel level) {
        List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 5);
        for (int i = 0; i < players.size(); i++) {
            int x = i % 2 == 0 ? 3158 : 3178;
            int y = 4308 + i * 3;
            EntityType<OsrsNpcEntity> type = switch (i % 3) {
                case 0 -> OsrsGeneratedContent.NYLOCAS_ISCHYROS.get();
                case 1 -> OsrsGeneratedContent.NYLOCAS_TOXOBOLOS.get();
                default -> OsrsGeneratedContent.NYLOCAS_HAGIOS.get();
            };
            // The slot is offset by game time modulo 1000, so waves cast at different ticks use
            // different slot numbers.
            spawnSupport(level, () -> type, x, y, 60 + i + (int)(level.getGameTime() % 1_000L), BOMBER_ROLE, false);
        }
    }

    /**
     * Gets or creates a support NPC and tags its role and spawn tick. Anchored supports have AI
     * switched off. Returns null when no NPC is obtained.
     */
    private static OsrsNpcEntity spawnSupport(ServerLevel level, Supplier<EntityType<OsrsNpcEntity>> type,
                                              int x, int y, int slot, String role, boolean anchored) {
        OsrsNpcEntity npc = RaidDimension.ensureCacheTobStageNpc(level, type, x, y, 0, 5, slot, anchored);
        if (npc != null) {
            npc.getPersistentData().putString(SUPPORT_ROLE, role);
            npc.getPersistentData().putLong(SUPPORT_SPAWN, level.getGameTime());
            npc.setNoAi(anchored); npc.setInvulnerable(false);
        }
        return npc;
    }

    /**
     * Drives supports each tick by role: Athanatos walk to Verzik and heal her, and bombers chase
     * the nearest stage player and explode. Other roles are left alone.
     */
    private static void tickVerzikSupports(ServerLevel level, OsrsNpcEntity verzik) {
        List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 5);
        for (OsrsNpcEntity npc : stageNpcs(level, 5)) {
            String role = npc.getPersistentData().getString(SUPPORT_ROLE);
            if (ATHANATOS_ROLE.equals(role)) {
                npc.getNavigation().moveTo(verzik, 0.34D);
                // Healing happens on game ticks divisible by 60, giving 10 health every 3 seconds
                // per Athanatos, capped at max health.
                if (level.getGameTime() % 60L == 0L) {
                    verzik.setHealth(Math.min(verzik.getMaxHealth(), verzik.getHealth() + 10.0F));
                    level.sendParticles(ParticleTypes.HEART,
                        verzik.getX(), verzik.getY() + verzik.getBbHeight(), verzik.getZ(), 6, 0.4D, 0.3D, 0.4D, 0.02D);
                }
                continue;
            }
            if (BOMBER_ROLE.equals(role) && !players.isEmpty()) {
                // getFirst is only a fallback, since the list is known to be non-empty here.
                ServerPlayer target = players.stream().min(Comparator.comparingDouble(npc::distanceToSqr)).orElse(players.getFirst());
                npc.getNavigation().moveTo(target, 0.42D);
                long age = level.getGameTime() - npc.getPersistentData().getLong(SUPPORT_SPAWN);
                // A bomber explodes within 4 blocks (distance squared 16) for 23 damage. After 300
                // ticks alive it explodes for 8 damage to the same target wherever they are.
                if (npc.distanceToSqr(target) <= 16.0D || age >= 15L * 20L) {
                    float explosion = npc.distanceToSqr(target) <= 16.0D ? 23.0F : 8.0F;
                    target.hurt(level.damageSources().generic(), explosion);
                    level.sendParticles(ParticleTypes.EXPLOSION, npc.getX(), npc.getY() + 0.4D, npc.getZ(), 3, 0.4D, 0.3D, 0.4D, 0.02D);
                    npc.discard();
                }
            }
        }
    }

    /**
     * Delegates the web special to PvmEncounterMechanics.
     */
    private static void castStickyWebs(ServerLevel level, OsrsNpcEntity verzik) {
        PvmEncounterMechanics.castVerzikWebs(verzik);
    }

    /**
     * Marks one safe tile per stage player, fires a yellow ball toward each and schedules
     * detonation 60 ticks away. resolvePowerBlast then checks players against these tiles. A new
     * cast replaces any pending pool list.
     */
    private static void beginPowerBlast(ServerLevel level, OsrsNpcEntity verzik) {
        ListTag pools = new ListTag();
        List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 5);
        for (int i = 0; i < players.size(); i++) {
            int[] tile = VERZIK_POOL_TILES[i % VERZIK_POOL_TILES.length];
            BlockPos pos = OsrsMapTraversal.prepareCoordinate(level, tile[0], tile[1], 0);
            CompoundTag pool = new CompoundTag();
            pool.putLong("Position", pos.asLong());
            pools.add(pool);
            // A 28-particle burst on cast; renderPowerBlastTiles adds smaller bursts until
            // detonation.
            renderYellowTile(level, pos, 28);
            launchVerzikBall(level, verzik, Vec3.atCenterOf(pos).add(0.0D, -0.15D, 0.0D),
                    null, VERZIK_YELLOW_BALL_TEXTURE, VERZIK_POWER_BLAST_WARNING_TICKS);
            players.get(i).displayClientMessage(Component.literal("Yellow ball incoming - stand on a marked yellow tile!")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
        verzik.getPersistentData().put(POWER_POOLS, pools);
        verzik.getPersistentData().putLong(POWER_BLAST_AT, level.getGameTime() + VERZIK_POWER_BLAST_WARNING_TICKS);
        verzik.triggerBossAttackAnimation();
        level.playSound(null, verzik.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 1.0F, 0.75F);
    }

    /**
     * While a blast is pending, redraws each safe tile with 8 particles on even game ticks.
     */
    private static void renderPowerBlastTiles(ServerLevel level, OsrsNpcEntity verzik) {
        CompoundTag data = verzik.getPersistentData();
        long due = data.getLong(POWER_BLAST_AT);
        if (due <= 0 || level.getGameTime() >= due || (level.getGameTime() & 1L) != 0L) return;
        ListTag pools = data.getList(POWER_POOLS, Tag.TAG_COMPOUND);
        for (int i = 0; i < pools.size(); i++) {
            renderYellowTile(level, BlockPos.of(pools.getCompound(i).getLong("Position")), 8);
        }
    }

    private static void renderYellowTile(ServerLevel level, BlockPos pos, int particleCount) {
        level.sendParticles(VERZIK_YELLOW_TILE_PARTICLE, pos.getX() + 0.5D, pos.getY() + 0.12D,
                pos.getZ() + 0.5D, particleCount, 0.85D, 0.02D, 0.85D, 0.005D);
    }

    /**
     * At the detonation tick, each stage player not standing on any pool takes 30 magic damage;
     * the plan judges this from the squared distance to the tile centre. The keys are then removed
     * so the blast resolves once. Several players may share one tile and all count as safe.
     */
    private static void resolvePowerBlast(ServerLevel level, OsrsNpcEntity verzik) {
        CompoundTag data = verzik.getPersistentData();
        long due = data.getLong(POWER_BLAST_AT);
        if (due <= 0 || level.getGameTime() < due) return;
        ListTag pools = data.getList(POWER_POOLS, Tag.TAG_COMPOUND);
        for (ServerPlayer player : TobRaidFlow.stagePlayers(level, 5)) {
            boolean explicitlySafe = false;
            for (int i = 0; i < pools.size(); i++) {
                BlockPos pool = BlockPos.of(pools.getCompound(i).getLong("Position"));
                if (TobFinalEncounterPlan.verzikStandingOnYellowTile(
                        player.position().distanceToSqr(Vec3.atCenterOf(pool)))) {
                    explicitlySafe = true; break;
                }
            }
            if (!explicitlySafe) {
                player.hurt(level.damageSources().magic(), 30.0F);
                player.displayClientMessage(Component.literal("The yellow ball detonates - you missed the marked tiles!")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
        data.remove(POWER_POOLS); data.remove(POWER_BLAST_AT);
    }

    /**
     * Targets the stage player at index game time modulo party size, records the target and a hit
     * 20 ticks later, and fires a homing green ball. Example: at tick 1003 with 4 players, index 3
     * is chosen.
     */
    private static void castGreenBall(ServerLevel level, OsrsNpcEntity verzik) {
        List<ServerPlayer> players = TobRaidFlow.stagePlayers(level, 5);
        if (players.isEmpty()) return;
        ServerPlayer target = players.get((int)(level.getGameTime() % players.size()));
        CompoundTag data = verzik.getPersistentData();
        data.putUUID(GREEN_BALL_TARGET, target.getUUID());
        data.putLong(GREEN_BALL_AT, level.getGameTime() + VERZIK_GREEN_BALL_FLIGHT_TICKS);
        launchVerzikBall(level, verzik, target.getBoundingBox().getCenter(), target,
                VERZIK_GREEN_BALL_TEXTURE, VERZIK_GREEN_BALL_FLIGHT_TICKS);
        target.displayClientMessage(Component.literal("Verzik's green ball is targeting you - this will hit hard!")
                .withStyle(ChatFormatting.GREEN), true);
        verzik.triggerBossAttackAnimation();
        level.playSound(null, verzik.blockPosition(), SoundEvents.LLAMA_SPIT,
                SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    /**
     * At the due tick, hits the target only if they are still online, alive and in stage 5. The
     * first other stage player within 4 blocks shares the hit, and the plan sets the damage for
     * both from whether a partner was found. Keys are cleared either way.
     */
    private static void resolveGreenBall(ServerLevel level, OsrsNpcEntity verzik) {
        CompoundTag data = verzik.getPersistentData();
        long due = data.getLong(GREEN_BALL_AT);
        if (due <= 0 || level.getGameTime() < due) return;
        ServerPlayer target = data.hasUUID(GREEN_BALL_TARGET)
                ? level.getServer().getPlayerList().getPlayer(data.getUUID(GREEN_BALL_TARGET)) : null;
        if (target != null && target.isAlive() && TobRaidFlow.stagePlayers(level, 5).contains(target)) {
            List<ServerPlayer> party = TobRaidFlow.stagePlayers(level, 5);
            ServerPlayer secondary = party.stream().filter(player -> player != target)
                    .filter(player -> player.distanceToSqr(target) <= 16.0D).findFirst().orElse(null);
            float damage = TobFinalEncounterPlan.verzikGreenBallDamage(secondary != null);
            target.hurt(level.damageSources().magic(), damage);
            if (secondary != null) secondary.hurt(level.damageSources().magic(), damage);
            level.sendParticles(VERZIK_GREEN_BALL_PARTICLE, target.getX(), target.getY() + 1.0D, target.getZ(),
                    28, 0.65D, 0.65D, 0.65D, 0.04D);
        }
        data.remove(GREEN_BALL_AT); data.remove(GREEN_BALL_TARGET);
    }

    /**
     * Fires a visual-only projectile from below the boss's eyes, dropped by 18% of its height up
     * to 0.45 blocks. Speed is distance over travel ticks, clamped to 0.28 to 0.85 blocks per
     * tick. Example: 12 blocks over 60 ticks gives 0.2, raised to 0.28; over 20 ticks it gives
     * 0.6.
     */
    private static void launchVerzikBall(ServerLevel level, OsrsNpcEntity boss, Vec3 target,
                                         ServerPlayer homingTarget, String texture, int travelTicks) {
        Vec3 origin = boss.getEyePosition().add(0.0D, -Math.min(0.45D, boss.getBbHeight() * 0.18D), 0.0D);
        Vec3 delta = target.subtract(origin);
        // If the target is within 0.1 blocks of the origin, nothing is fired.
        if (delta.lengthSqr() < 0.01D) return;
        double speed = Math.max(0.28D, Math.min(0.85D, delta.length() / Math.max(1, travelTicks)));
        MagicProjectile projectile = new MagicProjectile(
                ModEntities.MAGIC_PROJECTILE.get(),
                boss, level,
                new ItemStack(MagicProjectileItems.MAGIC_PROJECTILE_ORANGE.get()));
        projectile.configureImpact(0.0F, 0.0F, 0.0F, 0.0D, null, 0, 0)
                .configureFlight(48, 0.0D)
                .setProjectileTexture(texture)
                .configureCombatStyle(RunicEnchantingLogic.CombatStyle.MAGIC)
                .suppressImpactParticles();
        // Only the green ball passes a player, so only it homes; yellow balls fly straight at
        // their tile.
        if (homingTarget != null) projectile.configureHoming(homingTarget, speed, 0.18D);
        projectile.setPos(origin.x, origin.y, origin.z);
        Vec3 direction = delta.normalize();
        projectile.shoot(direction.x, direction.y, direction.z, (float)speed, 0.0F);
        level.addFreshEntity(projectile);
    }

    /**
     * Projects the pillar onto the segment from Verzik to the player. It shelters only if it lies
     * strictly between them and within 3 blocks (distance squared 9) of that line. Example: with
     * Verzik at the origin, the player at (10,0,0) and a pillar at (5,0,2), the projection is 0.5,
     * the closest point (5,0,0) and the distance squared 4, so the player is sheltered; a pillar
     * at (5,0,4) gives 16 and does not shelter.
     */
    private static boolean behindPillar(OsrsNpcEntity boss, OsrsNpcEntity pillar, ServerPlayer player) {
        Vec3 bossToPlayer = player.position().subtract(boss.position());
        Vec3 bossToPillar = pillar.position().subtract(boss.position());
        double length = bossToPlayer.lengthSqr();
        // Players within 1 block of Verzik are never sheltered.
        if (length < 1.0D) return false;
        double projection = bossToPillar.dot(bossToPlayer) / length;
        if (projection <= 0.0D || projection >= 1.0D) return false;
        Vec3 closest = boss.position().add(bossToPlayer.scale(projection));
        return pillar.position().distanceToSqr(closest) <= 9.0D;
    }

    /**
     * Lets a boss advance once per game tick by recording the tick in LAST_TICK and refusing a
     * second call with the same time. Null or dead bosses are refused.
     */
    private static boolean claimTick(OsrsNpcEntity boss, long gameTime) {
        if (boss == null || !boss.isAlive()) return false;
        CompoundTag data = boss.getPersistentData();
        if (data.getLong(LAST_TICK) == gameTime) return false;
        data.putLong(LAST_TICK, gameTime);
        return true;
    }

    /**
     * Strips every controller key from an NPC but leaves its raid id and stage tags, so stageNpcs
     * still finds it.
     */
    private static void resetControllerTags(OsrsNpcEntity npc) {
        CompoundTag data = npc.getPersistentData();
        for (String key : new String[] {
                PHASE, INITIALIZED, LAST_TICK, NEXT_ACTION, SPAWNED, ACTIVE_EXHUMEDS,
                FEEDING_DEADLINE, FEEDING_PARTY_SIZE, STARE_QUADRANT, STARE_ROTATION,
                MATOMENOS, MATOMENOS_DEADLINE, ENRAGED, SPECIAL_INDEX, POWER_BLAST_AT,
                POWER_POOLS, GREEN_BALL_AT, GREEN_BALL_TARGET, SUPPORT_ROLE, SUPPORT_SPAWN,
                VERZIK_DESCENT_STARTED }) data.remove(key);
    }

    /**
     * Returns the first NPC of either Xarpus form when xarpus is true, otherwise the first Verzik
     * of any phase. Order follows the list from stageNpcs.
     */
    private static OsrsNpcEntity firstBoss(List<OsrsNpcEntity> npcs, boolean xarpus) {
        for (OsrsNpcEntity npc : npcs) {
            if (xarpus && (npc.getType() == OsrsGeneratedContent.XARPUS_FEEDING.get()
                    || npc.getType() == OsrsGeneratedContent.XARPUS_COMBAT.get())) return npc;
            if (!xarpus && (npc.getType() == OsrsGeneratedContent.VERZIK_PHASE1.get()
                    || npc.getType() == OsrsGeneratedContent.VERZIK_PHASE2.get()
                    || npc.getType() == OsrsGeneratedContent.VERZIK_PHASE3.get())) return npc;
        }
        return null;
    }

    private static OsrsNpcEntity firstOfType(List<OsrsNpcEntity> npcs, EntityType<?> type) {
        return npcs.stream().filter(npc -> npc.getType() == type).findFirst().orElse(null);
    }

    /**
     * An NPC counts as support when it carries any role tag, as pillars and spawnSupport NPCs do,
     * or when its type is pillar or Athanatos.
     */
    private static boolean isSupport(OsrsNpcEntity npc) {
        return npc.getPersistentData().contains(SUPPORT_ROLE)
            || npc.getType() == OsrsGeneratedContent.VERZIK_PILLAR.get()
            || npc.getType() == OsrsGeneratedContent.NYLOCAS_ATHANATOS.get();
    }

    /**
     * Returns NPCs inside the theatre box whose raid id tag matches and whose stage tag equals the
     * given stage. NPCs without a stage tag read as stage 0.
     */
    private static List<OsrsNpcEntity> stageNpcs(ServerLevel level, int stage) {
        return level.getEntitiesOfClass(OsrsNpcEntity.class, theatreBounds(level),
                npc -> RAID_ID.equals(npc.getPersistentData().getString("anotherscapeRaidId"))
                    && npc.getPersistentData().getInt("anotherscapeRaidStage") == stage);
    }

    /**
     * Converts the map corners to world x and z and sorts each pair, since the conversion may
     * reverse an axis. The box spans the full build height.
     */
    private static AABB theatreBounds(ServerLevel level) {
        int x1 = OsrsMapData.minecraftX(3136), x2 = OsrsMapData.minecraftX(3369);
        int z1 = OsrsMapData.minecraftZ(4220), z2 = OsrsMapData.minecraftZ(4491);
        return new AABB(Math.min(x1, x2), level.getMinBuildHeight(), Math.min(z1, z2),
            Math.max(x1, x2), level.getMaxBuildHeight(), Math.max(z1, z2));
    }

    /**
     * Sends a bold, coloured system message to each player in the given stage.
     */
    private static void announce(ServerLevel level, int stage, String message, ChatFormatting color) {
        for (ServerPlayer player : TobRaidFlow.stagePlayers(level, stage)) {
            player.sendSystemMessage(Component.literal(message).withStyle(color, ChatFormatting.BOLD));
        }
    }
}
