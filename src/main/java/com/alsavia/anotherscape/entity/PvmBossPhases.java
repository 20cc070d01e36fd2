/*
 * Runs the scripted mechanics for a fixed set of boss ids. Each boss's phase state is kept in its
 * persistent NBT, and the code spawns PvmMechanicEntity objects (vents, pillars, totems, eggs and
 * so on) and hurts players who fail a mechanic. tick sends each boss to its own routine. Duke,
 * Eclipse and Whisperer share a MODE/UNTIL/NEXT cycle: a begin method sets MODE and UNTIL and
 * holds the boss, the per-tick routine runs while MODE is non-zero, and finish clears it and
 * schedules NEXT. tickObject, canHitObject, interactObject, completeObject and expireObject give
 * each spawned kind its behaviour. incoming and capFinalDamage scale damage to the boss from the
 * same state.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.world.osrs.LeviathanAccessRoutes;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Phase state machines for bosses with scripted telegraphs. */
public final class PvmBossPhases {
    /**
     * All three keys hold values of PvmEncounterMechanics.now. A non-zero MODE means a timed
     * special is running, UNTIL is when it ends, and NEXT is the earliest time the next one may
     * start. Leviathan and Araxxor reuse NEXT as their own spawn timer.
     */
    private static final String MODE = "anotherscape.pvm.mode", UNTIL = "anotherscape.pvm.until", NEXT = "anotherscape.pvm.next";
    /**
     * PATHFINDER_SAFE_RADIUS is the radius of the drawn ring. insideLeviathanPathfinder tests
     * against 20.25, which is its square. PATHFINDER_SPEED is the distance moved along the orbit
     * per step of now, and it is divided by the radius to get the angle step.
     */
    private static final double PATHFINDER_SAFE_RADIUS = 4.5, PATHFINDER_SPEED = 0.084;
    /**
     * The same radius is used for the behindCover test in whisperer and for the ring drawn round a
     * revealed safe pillar, so the visible ring matches the hit test.
     */
    private static final double WHISPERER_PILLAR_SAFE_RADIUS = 3.25;
    private PvmBossPhases() {}

    /**
     * Only these four ids use the MODE/UNTIL/NEXT special cycle or the held-boss logic. Hydra,
     * Araxxor and Nightmare are accepted separately in tick.
     */
    static boolean ownsSpecial(String id) {
        return id.equals("duke_sucellus") || id.equals("leviathan")
                || id.equals("whisperer") || id.equals("eclipse_moon");
    }

    static void tick(OsrsNpcEntity boss) {
        // Bosses whose id matches none of the listed ids return at once, so their NBT is never
        // touched here.
        String id = PvmEncounterMechanics.id(boss);
        if (!ownsSpecial(id) && !id.startsWith("alchemical_hydra")
                && !id.equals("araxxor") && !id.equals("nightmare")) return;
        CompoundTag data = boss.getPersistentData();
        List<ServerPlayer> players = PvmEncounterMechanics.players(boss);
        // With no players in the encounter, the whole encounter state is reset so a returning
        // player starts fresh. eclipseCycle, whisperCycle and totemPhase are not removed, so
        // special rotation and Nightmare progress carry over.
        if (players.isEmpty()) {
            PvmEncounterMechanics.clear(boss);
            data.remove(MODE);
            data.remove(UNTIL);
            data.remove(NEXT);
            data.remove("anotherscape.pvm.ventReady");
            data.remove("anotherscape.pvm.totemsActive");
            data.remove("anotherscape.pvm.totemsCharged");
            // A boss left held would otherwise stay frozen with no AI.
            if (data.getBoolean("anotherscape.pvm.held")) release(boss);
            return;
        }
        // The routines dispatched on this line and the next three run only after the empty-player
        // check above, so they can call players(boss).get(0) with at least one player present.
        if (id.startsWith("alchemical_hydra")) { hydra(boss); return; }
        if (id.equals("nightmare")) { nightmare(boss); return; }
        if (id.equals("araxxor")) { araxxor(boss); return; }
        if (id.equals("leviathan")) { leviathan(boss); return; }
        // A running special is ticked until its routine calls finish, which resets MODE to 0. No
        // new special can begin in the meantime.
        int mode = data.getInt(MODE);
        if (mode != 0) {
            switch (id) {
                case "duke_sucellus" -> dukeGaze(boss);
                case "eclipse_moon" -> eclipse(boss);
                case "whisperer" -> whisperer(boss);
                default -> {}
            }
            return;
        }
        // Whisperer's tentacle slam runs only outside specials, when now is a multiple of 90. For
        // each player it places five tentacles on the boss-to-player line at offsets −4, −2, 0, +2
        // and +4 blocks from the player, so stepping sideways off the line is the escape.
        if (id.equals("whisperer") && PvmEncounterMechanics.now(boss) % 90L == 0L) {
            for (ServerPlayer player : players) {
                Vec3 direction = player.position().subtract(boss.position()).multiply(1, 0, 1).normalize();
                for (int offset = -2; offset <= 2; offset++) {
                    PvmEncounterMechanics.spawn(boss, "tentacle", player.position().add(direction.scale(offset * 2)),
                            Blocks.SCULK_CATALYST, "Tentacle strike - step sideways", 0, 32);
                }
            }
        }
        // On the first tick with players, NEXT is only scheduled 100 ahead, which delays the first
        // special by that much.
        if (!data.contains(NEXT)) {
            data.putLong(NEXT, PvmEncounterMechanics.now(boss) + 100L);
            return;
        }
        // Once NEXT is reached, the begin method sets a non-zero MODE. From the next tick the
        // switch above takes over.
        if (PvmEncounterMechanics.now(boss) < data.getLong(NEXT)) return;
        if (id.equals("duke_sucellus")) beginDuke(boss);
        else if (id.equals("eclipse_moon")) beginEclipse(boss);
        else if (id.equals("whisperer")) beginWhisperer(boss);
    }

    /**
     * Other code can query this to suppress the boss's attacks while a mechanic keeps it held.
     */
    public static boolean blocksAttacks(OsrsNpcEntity boss) {
        return boss.getPersistentData().getBoolean("anotherscape.pvm.held");
    }

    /**
     * Puts the boss into the held state: it stops navigating, loses its velocity and has AI
     * switched off.
     */
    static void hold(OsrsNpcEntity boss) {
        // The original noAi value is saved only on the first hold. Routines such as dukeGaze call
        // hold every tick, and saving again would record true and make release leave the boss
        // frozen.
        if (!boss.getPersistentData().getBoolean("anotherscape.pvm.held")) {
            boss.getPersistentData().putBoolean("anotherscape.pvm.wasNoAi", boss.isNoAi());
        }
        boss.getPersistentData().putBoolean("anotherscape.pvm.held", true);
        boss.getNavigation().stop();
        boss.setDeltaMovement(0, 0, 0);
        boss.setNoAi(true);
    }

    /**
     * Restores the noAi value saved by the first hold and removes both flags. A missing wasNoAi
     * reads as false, so release on a boss that was never held turns its AI on.
     */
    static void release(OsrsNpcEntity boss) {
        boolean previous = boss.getPersistentData().getBoolean("anotherscape.pvm.wasNoAi");
        boss.getPersistentData().remove("anotherscape.pvm.held");
        boss.getPersistentData().remove("anotherscape.pvm.wasNoAi");
        boss.setNoAi(previous);
    }

    /**
     * Ends a timed special. It clears MODE and UNTIL so tick returns to its idle path, sets the
     * next special delay ticks away, and releases the boss.
     */
    private static void finish(OsrsNpcEntity boss, int delay) {
        boss.getPersistentData().remove(MODE);
        boss.getPersistentData().remove(UNTIL);
        boss.getPersistentData().putLong(NEXT, PvmEncounterMechanics.now(boss) + delay);
        release(boss);
    }

    /**
     * Runs Hydra's vent mechanic. hydraVent gives the required vent index for this Hydra id, and a
     * negative value means this variant has no vent step.
     */
    private static void hydra(OsrsNpcEntity boss) {
        int required = PvmMechanicRules.hydraVent(PvmEncounterMechanics.id(boss));
        if (required < 0) return;
        CompoundTag data = boss.getPersistentData();
        // Once the correct vent has been reached, this routine does nothing more. incoming then
        // stops applying the quarter-damage reduction.
        if (data.getBoolean("anotherscape.pvm.ventReady")) return;
        List<PvmMechanicEntity> vents = PvmEncounterMechanics.objects(boss, "vent");
        if (vents.isEmpty()) {
            // Three vents are placed 120° apart, 8 blocks from the boss. Index 0 is redstone,
            // index 1 is emerald and index 2 is lapis. Only the index equal to required gets the
            // lure label.
            for (int index = 0; index < 3; index++) {
                double angle = index * Math.PI * 2 / 3;
                PvmMechanicEntity vent = PvmEncounterMechanics.spawn(boss, "vent",
                        boss.position().add(Math.cos(angle) * 8, 0, Math.sin(angle) * 8),
                        index == 0 ? Blocks.REDSTONE_BLOCK : index == 1 ? Blocks.EMERALD_BLOCK : Blocks.LAPIS_BLOCK,
                        index == required ? "Lure Hydra here" : "Wrong chemical vent", 0, 24_000);
                vent.getPersistentData().putInt("anotherscape.pvm.index", index);
            }
            PvmEncounterMechanics.tell(boss, "Lure Hydra onto the marked chemical vent to weaken its armour.");
            // The list is re-read so the newly spawned vents are checked on this same tick.
            vents = PvmEncounterMechanics.objects(boss, "vent");
        }
        // Hydra is steered toward its target each tick, which lets a player drag it over a vent.
        if (boss.getTarget() instanceof ServerPlayer player) boss.getNavigation().moveTo(player, .85);
        for (PvmMechanicEntity vent : vents) {
            boolean correct = vent.getPersistentData().getInt("anotherscape.pvm.index") == required;
            PvmEncounterMechanics.ring(boss, vent.position(), 2.7, correct);
            // The test uses the boss's position, not the player's: only Hydra's centre within 2.7
            // blocks of a vent counts.
            if (!PvmMechanicRules.inside(boss.getX(), boss.getZ(), vent.getX(), vent.getZ(), 2.7)) continue;
            if (correct) {
                data.putBoolean("anotherscape.pvm.ventReady", true);
                PvmEncounterMechanics.clear(boss, "vent");
                PvmEncounterMechanics.tell(boss, "Hydra's armour dissolves - attack with any combat style!");
                // The vents were just cleared, so the loop stops instead of checking removed
                // entities.
                break;
            } else if (PvmEncounterMechanics.now(boss) % 40L == 0L) {
                for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
                    if (player.distanceToSqr(vent) < 36) PvmEncounterMechanics.hurt(boss, player, 4);
                }
            }
        }
    }

    /**
     * Runs Araxxor's egg and explosive cycle. A missing NEXT reads as 0, so the first egg and
     * explosive spawn on Araxxor's first tick with a player.
     */
    private static void araxxor(OsrsNpcEntity boss) {
        CompoundTag data = boss.getPersistentData();
        if (PvmEncounterMechanics.now(boss) >= data.getLong(NEXT)) {
            data.putLong(NEXT, PvmEncounterMechanics.now(boss) + 300L);
            // Only the first player in the list is targeted by the egg and the explosive in each
            // cycle.
            ServerPlayer target = PvmEncounterMechanics.players(boss).get(0);
            // The egg goes 6 blocks east of Araxxor and the explosive 6 blocks west of the target.
            // The player must then lure the explosive, which tickObject moves toward its target,
            // next to Araxxor or an egg.
            PvmMechanicEntity egg = PvmEncounterMechanics.spawn(boss, "egg", boss.position().add(6, 0, 0),
                    Blocks.DRAGON_EGG, "Araxyte egg - hatches soon", 3, 260);
            egg.getPersistentData().putUUID("anotherscape.pvm.target", target.getUUID());
            PvmMechanicEntity bomb = PvmEncounterMechanics.spawn(boss, "explosive", target.position().add(-6, 0, 0),
                    Blocks.RED_CONCRETE, "Explosive araxyte - lure then escape", 4, 200);
            bomb.getPersistentData().putUUID("anotherscape.pvm.target", target.getUUID());
            PvmEncounterMechanics.tell(boss, "Lure the red araxyte beside Araxxor or an egg, then escape the blast!");
        }
        // The acid schedule uses absolute time, not NEXT. Trails start whenever now modulo 300 is
        // 120, whatever time the egg cycle began.
        if (PvmEncounterMechanics.now(boss) % 300L == 120L) {
            for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
                PvmMechanicEntity trail = PvmEncounterMechanics.spawn(boss, "acidTrail", player.position(),
                        Blocks.LIME_STAINED_GLASS, "Dripping acid - keep moving", 0, 100);
                trail.getPersistentData().putUUID("anotherscape.pvm.target", player.getUUID());
            }
            PvmEncounterMechanics.tell(boss, "Acid is dripping behind you - keep the centre clear.");
        }
    }

    /**
     * Starts Duke's gaze special. Old cover is removed first so only the two pillars made here are
     * tested when the gaze resolves.
     */
    private static void beginDuke(OsrsNpcEntity boss) {
        PvmEncounterMechanics.clear(boss, "cover");
        Vec3 forward = new Vec3(boss.getLookAngle().x, 0, boss.getLookAngle().z).normalize();
        // If Duke looks straight up or down, the flattened vector has zero length. Facing then
        // defaults to +Z so the pillars still get a direction.
        if (forward.lengthSqr() < .1) forward = new Vec3(0, 0, 1);
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        for (int direction : new int[]{-1, 1}) {
            // Each pillar sits in front of Duke at max(5, half its width plus 4) and 4 blocks to
            // either side. For a width of 3 that is 5.5 blocks forward.
            PvmEncounterMechanics.spawn(boss, "cover", boss.position()
                    .add(forward.scale(Math.max(5, boss.getBbWidth() * .5 + 4)))
                    .add(side.scale(direction * 4)), Blocks.POLISHED_BLACKSTONE_BRICKS,
                    "Gaze cover - stand behind", 0, 100);
        }
        boss.getPersistentData().putInt(MODE, 1);
        boss.getPersistentData().putLong(UNTIL, PvmEncounterMechanics.now(boss) + 60L);
        hold(boss);
        PvmEncounterMechanics.tell(boss, "Duke opens his eye! Hide behind a marked pillar.");
    }

    /**
     * Runs the gaze while MODE is 1. hold is repeated each tick to keep Duke pinned. The pillar
     * rings are redrawn until UNTIL, 60 steps after beginDuke.
     */
    private static void dukeGaze(OsrsNpcEntity boss) {
        hold(boss);
        for (PvmMechanicEntity pillar : PvmEncounterMechanics.objects(boss, "cover")) {
            PvmEncounterMechanics.ring(boss, pillar.position(), 1.5, true);
        }
        if (PvmEncounterMechanics.now(boss) < boss.getPersistentData().getLong(UNTIL)) return;
        // When the gaze resolves, a player takes 18 damage only if no pillar covers them
        // (behindCover with width 2) and Duke has line of sight. Players hidden by real terrain
        // are spared as well.
        for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
            boolean covered = PvmEncounterMechanics.objects(boss, "cover").stream().anyMatch(pillar ->
                    PvmMechanicRules.behindCover(boss.getX(), boss.getZ(), player.getX(), player.getZ(), pillar.getX(), pillar.getZ(), 2));
            if (!covered && boss.hasLineOfSight(player)) PvmEncounterMechanics.hurt(boss, player, 18);
        }
        // The vulnerable window makes incoming multiply damage by 1.25 for 60 steps. The next gaze
        // is scheduled 230 after finish.
        boss.getPersistentData().putLong("anotherscape.pvm.vulnerable", PvmEncounterMechanics.now(boss) + 60L);
        PvmEncounterMechanics.tell(boss, "Duke recoils - three seconds of increased damage!");
        finish(boss, 230);
    }

    /**
     * Runs Leviathan's two cycles: the stun-and-weakpoint loop above 20% health, and the
     * pathfinder phase below it.
     */
    private static void leviathan(OsrsNpcEntity boss) {
        CompoundTag data = boss.getPersistentData();
        // At or below 20 % health the pathfinder phase replaces the stun cycle.
        if (boss.getHealth() <= boss.getMaxHealth() * 0.2F) {
            // Clear any pending stun focus or wound so it cannot keep the boss held.
            PvmEncounterMechanics.clear(boss, "interrupt");
            // Objects of either kind left over from the stun cycle are removed as the phase
            // changes.
            PvmEncounterMechanics.clear(boss, "weakpoint");
            if (data.getBoolean("anotherscape.pvm.held")) release(boss);
            // The orbit angle starts at the first player's bearing from the boss, so the ring
            // appears on that player's side. orbitStart anchors the elapsed time that
            // leviathanPathfinderPosition adds.
            if (PvmEncounterMechanics.objects(boss, "pathfinder").isEmpty()) {
                ServerPlayer player = PvmEncounterMechanics.players(boss).get(0);
                data.putDouble("anotherscape.pvm.orbitAngle",
                        Math.atan2(player.getZ() - boss.getZ(), player.getX() - boss.getX()));
                data.putLong("anotherscape.pvm.orbitStart", PvmEncounterMechanics.now(boss));
                PvmEncounterMechanics.spawn(boss, "pathfinder", leviathanPathfinderPosition(boss),
                        Blocks.SEA_LANTERN, "Abyssal pathfinder - stay in the green ring", 0, 24_000);
                PvmEncounterMechanics.tell(boss, "Follow the moving green ring to resist the barrage and expose Leviathan!");
            }
            // Every 24 steps, each player outside the ring takes 5 damage. Standing inside also
            // gives the 1.25 damage bonus in incoming.
            if (PvmEncounterMechanics.now(boss) % 24L == 0L) {
                for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
                    if (!insideLeviathanPathfinder(boss, player)) PvmEncounterMechanics.hurt(boss, player, 5);
                }
            }
            return;
        }
        // While stunned, Leviathan stays held until every weakpoint is gone, whether destroyed or
        // expired. finish then releases it and schedules the next focus 220 ahead. completeObject
        // may already have released it and set NEXT.
        if (data.getBoolean("anotherscape.pvm.held")) {
            hold(boss);
            if (PvmEncounterMechanics.objects(boss, "weakpoint").isEmpty()) finish(boss, 220);
            return;
        }
        // A new focus appears only when none exists and NEXT has passed. It goes 2 blocks east of
        // the first player, and NEXT moves 400 ahead whether or not the focus is used.
        if (PvmEncounterMechanics.objects(boss, "interrupt").isEmpty() && PvmEncounterMechanics.now(boss) >= data.getLong(NEXT)) {
            PvmEncounterMechanics.spawn(boss, "interrupt", PvmEncounterMechanics.players(boss).get(0).position()
                    .add(2, 0, 0), Blocks.AMETHYST_BLOCK, "Shadow focus - interact to stun", 0, 300);
            data.putLong(NEXT, PvmEncounterMechanics.now(boss) + 400L);
            PvmEncounterMechanics.tell(boss, "Use the shadow focus to stun Leviathan, then strike its rear weak point.");
        }
    }

    /**
     * Position of the pathfinder on its circular orbit: a wide circle around the
     * fixed pit centre when Leviathan is inside its pit on the OSRS map, otherwise
     * a small circle around the boss.
     */
    private static Vec3 leviathanPathfinderPosition(OsrsNpcEntity boss) {
        // bank is true only in the OSRS map dimension with Leviathan inside the pit checked by
        // LeviathanAccessRoutes.
        boolean bank = boss.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && LeviathanAccessRoutes.isInsidePit(boss.getX(), boss.getZ());
        double radius = bank ? 20.0 : 7.0;
        CompoundTag data = boss.getPersistentData();
        // The angle advances by elapsed steps × speed / radius, so the ring moves at the same
        // linear speed on either circle. At radius 7 that is 0.012 radians per step (about 524
        // steps per lap); at radius 20 it is 0.0042 (about 1496).
        double angle = data.getDouble("anotherscape.pvm.orbitAngle")
                + (PvmEncounterMechanics.now(boss)
                        - data.getLong("anotherscape.pvm.orbitStart"))
                        * PATHFINDER_SPEED / radius;
        // On the OSRS map, snap the point onto the reconstructed ground surface.
        double cx = bank ? OsrsMapData.minecraftCenterX(2081) + .5 : boss.getX();
        // In the pit case the centre is the middle of a fixed map tile converted through
        // OsrsMapData, not the boss, so the ring circles the pit while the boss moves.
        double cz = bank ? OsrsMapData.minecraftCenterZ(6372) + .5 : boss.getZ();
        Vec3 requested = new Vec3(cx + Math.cos(angle) * radius, boss.getY(),
                cz + Math.sin(angle) * radius);
        if (bank) {
            BlockPos pos = BlockPos.containing(requested);
            int ground = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                    OsrsMapData.forServer(PvmEncounterMechanics.level(boss).getServer()),
                    0, pos.getX(), pos.getZ());
            // If the reconstructed map has a surface here, the point is placed one block above it.
            // If it has none (MIN_VALUE), the boss's Y is kept.
            if (ground != Integer.MIN_VALUE) requested = new Vec3(requested.x, ground + 1, requested.z);
        }
        return requested;
    }

    /**
     * A player counts as inside if they are within 4.5 blocks (20.25 is 4.5 squared) of any
     * pathfinder. distanceToSqr is three-dimensional, so height difference counts too.
     */
    private static boolean insideLeviathanPathfinder(OsrsNpcEntity boss,
            ServerPlayer player) {
        return PvmEncounterMechanics.objects(boss, "pathfinder").stream()
                .anyMatch(pathfinder -> player.distanceToSqr(pathfinder) <= 20.25);
    }

    /**
     * The cycle counter alternates the two Eclipse specials. Even rounds are clones (MODE 1) and
     * odd rounds are the moon shield (MODE 2), and either lasts 240 steps.
     */
    private static void beginEclipse(OsrsNpcEntity boss) {
        CompoundTag data = boss.getPersistentData();
        int round = data.getInt("anotherscape.pvm.eclipseCycle");
        data.putInt("anotherscape.pvm.eclipseCycle", round + 1);
        data.putInt(MODE, round % 2 == 0 ? 1 : 2);
        data.putLong("anotherscape.pvm.start", PvmEncounterMechanics.now(boss));
        data.putLong(UNTIL, PvmEncounterMechanics.now(boss) + 240L);
        hold(boss);
        for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
            // Each player gets an anchor at their current position that records that position as
            // cx/cz. tickObject uses it as the clone ring centre or the shield orbit centre. The
            // anchor outlives UNTIL by 5 steps, and eclipse clears it at UNTIL.
            PvmMechanicEntity anchor = PvmEncounterMechanics.spawn(boss,
                    round % 2 == 0 ? "cloneAnchor" : "moonShield", player.position(), Blocks.GOLD_BLOCK,
                    round % 2 == 0 ? "Face each clone and attack to parry" : "Follow the moon shield", 0, 245);
            anchor.getPersistentData().putUUID("anotherscape.pvm.target", player.getUUID());
            anchor.getPersistentData().putDouble("anotherscape.pvm.cx", player.getX());
            anchor.getPersistentData().putDouble("anotherscape.pvm.cz", player.getZ());
        }
        PvmEncounterMechanics.tell(boss, round % 2 == 0
                ? "Clones surround you - face and strike each one before it attacks!"
                : "Follow your moving moon shield; stay inside its green ring!");
    }

    /**
     * Holds Eclipse every tick while a special runs. At UNTIL it removes clones, anchors and
     * shields before finish, so none keep ticking into the 160-step pause.
     */
    private static void eclipse(OsrsNpcEntity boss) {
        hold(boss);
        if (PvmEncounterMechanics.now(boss) >= boss.getPersistentData().getLong(UNTIL)) {
            PvmEncounterMechanics.clear(boss, "clone");
            PvmEncounterMechanics.clear(boss, "cloneAnchor");
            PvmEncounterMechanics.clear(boss, "moonShield");
            finish(boss, 160);
        }
    }

    /**
     * The counter rotates Whisperer through phase 1 (pillars), 2 (souls) and 3 (route). Each phase
     * lasts 220 steps and records start, which whisperer uses to time its checks.
     */
    private static void beginWhisperer(OsrsNpcEntity boss) {
        CompoundTag data = boss.getPersistentData();
        int round = data.getInt("anotherscape.pvm.whisperCycle");
        int phase = 1 + round % 3;
        data.putInt("anotherscape.pvm.whisperCycle", round + 1);
        data.putInt(MODE, phase);
        data.putLong("anotherscape.pvm.start", PvmEncounterMechanics.now(boss));
        data.putLong(UNTIL, PvmEncounterMechanics.now(boss) + 220L);
        hold(boss);
        for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
            // Every player starts each special at full sanity and outside the Shadow Realm, then
            // gets a personal focus that toggles the Realm in interactObject.
            player.getPersistentData().putInt("anotherscape.pvm.sanity", 100);
            player.getPersistentData().remove("anotherscape.pvm.shadowUntil");
            PvmMechanicEntity focus = PvmEncounterMechanics.spawn(boss, "shadowFocus", player.position().add(2, 0, 0),
                    Blocks.CRYING_OBSIDIAN, "Blackstone focus - reveal the Shadow Realm", 0, 225);
            focus.getPersistentData().putUUID("anotherscape.pvm.target", player.getUUID());
        }
        List<ServerPlayer> players = PvmEncounterMechanics.players(boss);
        if (phase == 1) {
            // Pillars are centred on the players' average position. If the list were empty the
            // boss's position would be used.
            double x = players.stream().mapToDouble(Entity::getX).average().orElse(boss.getX());
            double z = players.stream().mapToDouble(Entity::getZ).average().orElse(boss.getZ());
            // Picks the safe pillar; for round 0 it is index 1.
            int safe = Math.floorMod(round + 1, 3);
            data.putInt("anotherscape.pvm.safePillar", safe);
            for (int index = 0; index < 3; index++) {
                double angle = index * Math.PI * 2 / 3;
                PvmMechanicEntity pillar = PvmEncounterMechanics.spawn(boss, "shadowPillar",
                        new Vec3(x + Math.cos(angle) * 4, players.getFirst().getY(), z + Math.sin(angle) * 4),
                        Blocks.DEEPSLATE_BRICKS, "Reveal the Shadow Realm to identify", 0, 225);
                pillar.getPersistentData().putInt("anotherscape.pvm.index", index);
                pillar.getPersistentData().putBoolean("anotherscape.pvm.safe", index == safe);
            }
        } else {
            for (ServerPlayer player : players) {
                // Phase 2 gives each player four souls at 90° and phase 3 gives three route points
                // at 120°, all 4 blocks from that player.
                for (int index = 0; index < (phase == 2 ? 4 : 3); index++) {
                    double angle = index * Math.PI * 2 / (phase == 2 ? 4 : 3);
                    String kind = phase == 2 ? "soul" : "shadowRoute";
                    PvmMechanicEntity point = PvmEncounterMechanics.spawn(boss, kind,
                            player.position().add(Math.cos(angle) * 4, 0, Math.sin(angle) * 4),
                            phase == 2 ? Blocks.SOUL_LANTERN : Blocks.SCULK,
                            "Reveal the Shadow Realm to identify", phase == 2 ? 1 : 0, 225);
                    point.getPersistentData().putUUID("anotherscape.pvm.target", player.getUUID());
                    // The stored index is the position rotated by round+1, so the meaning of each
                    // spot shifts between rounds. In round 1, souls 0–3 get indexes 2, 3, 0, 1,
                    // and indexes below 2 are the marked ones. For routes the index is the step
                    // number checked in whisperer.
                    point.getPersistentData().putInt("anotherscape.pvm.index", (index + round + 1) % (phase == 2 ? 4 : 3));
                }
            }
        }
        PvmEncounterMechanics.tell(boss, phase == 1
                ? "Reveal the pillars, find the one marked SAFE, then hide behind it!"
                : phase == 2 ? "Reveal the souls - destroy only the two marked souls!"
                : "Reveal the safe route and follow its numbered green circles!");
    }

    /**
     * Runs a Whisperer special each tick: it drains or restores sanity, checks each phase's safe
     * spot at fixed ages, and clears everything at UNTIL.
     */
    private static void whisperer(OsrsNpcEntity boss) {
        hold(boss);
        CompoundTag data = boss.getPersistentData();
        long age = PvmEncounterMechanics.now(boss) - data.getLong("anotherscape.pvm.start");
        int mode = data.getInt(MODE);
        for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
            CompoundTag player_data = player.getPersistentData();
            boolean shadow = PvmEncounterMechanics.now(boss) < player_data.getLong("anotherscape.pvm.shadowUntil");
            // Every 10 steps, sanity falls by 8 inside the Realm or rises by 3 outside, clamped to
            // 0–100. From 100 it reaches 0 after 13 drops, and from then each 10-step check in the
            // Realm deals 4 damage.
            if (PvmEncounterMechanics.now(boss) % 10L == 0L) {
                int sanity = Math.max(0, Math.min(100, player_data.getInt("anotherscape.pvm.sanity") + (shadow ? -8 : 3)));
                player_data.putInt("anotherscape.pvm.sanity", sanity);
                if (shadow) player.displayClientMessage(Component.literal("Shadow Realm - Sanity " + sanity), true);
                if (sanity == 0) PvmEncounterMechanics.hurt(boss, player, 4);
            }
            // At age 200, each of the player's marked souls (index below 2) still alive costs 7
            // damage. Destroying both avoids it.
            if (mode == 2 && age == 200L) {
                long unmarked = PvmEncounterMechanics.objects(boss, "soul").stream()
                        .filter(soul -> PvmEncounterMechanics.target(soul) == player
                                && soul.getPersistentData().getInt("anotherscape.pvm.index") < 2).count();
                if (unmarked > 0) PvmEncounterMechanics.hurt(boss, player, 7 * unmarked);
            }
            if (mode == 1 || mode == 3) {
                // Pillar and route checks happen only at ages 100, 145 and 190. Column maps these
                // to 0, 1 and 2, which is the route step the player must be standing on.
                if (age != 100L && age != 145L && age != 190L) continue;
                int column = (int) (age - 100L) / 45;
                // In phase 1, a player is safe when covered by the safe pillar at any of the three
                // checks, so the column is not used. In phase 3 they must be within 3 blocks of
                // their own route point with that step number.
                boolean safe = mode == 1
                        ? PvmEncounterMechanics.objects(boss, "shadowPillar").stream()
                            .filter(pillar -> pillar.getPersistentData().getBoolean("anotherscape.pvm.safe"))
                            .anyMatch(pillar -> PvmMechanicRules.behindCover(boss.getX(), boss.getZ(),
                                    player.getX(), player.getZ(), pillar.getX(), pillar.getZ(),
                                    WHISPERER_PILLAR_SAFE_RADIUS))
                        : PvmEncounterMechanics.objects(boss, "shadowRoute").stream()
                            .filter(route -> PvmEncounterMechanics.target(route) == player
                                    && route.getPersistentData().getInt("anotherscape.pvm.index") == column)
                            .anyMatch(route -> player.distanceToSqr(route) < 9);
                if (!safe) PvmEncounterMechanics.hurt(boss, player, 10);
            }
        }
        if (PvmEncounterMechanics.now(boss) >= data.getLong(UNTIL)) {
            // All Whisperer objects are removed and every player's Realm state is cleared. Names
            // and sanity drain then stop before the 160-step pause.
            for (String kind : new String[]{"shadowFocus", "shadowPillar", "shadowRoute", "soul"}) {
                PvmEncounterMechanics.clear(boss, kind);
            }
            for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
                player.getPersistentData().remove("anotherscape.pvm.shadowUntil");
            }
            finish(boss, 160);
        }
    }

    /**
     * Runs the Nightmare's shield interludes. totemsCharged is a 4-bit mask of charged totems, and
     * totemPhase counts finished interludes.
     */
    private static void nightmare(OsrsNpcEntity boss) {
        CompoundTag data = boss.getPersistentData();
        if (data.getBoolean("anotherscape.pvm.totemsActive")) {
            int charged = data.getInt("anotherscape.pvm.totemsCharged");
            // 15 means all four bits are set. The interlude then ends, the phase advances to the
            // next threshold, and a 100-step vulnerable window opens.
            if (charged == 15) {
                data.putBoolean("anotherscape.pvm.totemsActive", false);
                data.putInt("anotherscape.pvm.totemPhase", data.getInt("anotherscape.pvm.totemPhase") + 1);
                PvmEncounterMechanics.clear(boss, "totem");
                PvmEncounterMechanics.tell(boss, "All totems charged - the Nightmare's shield shatters!");
                data.putLong("anotherscape.pvm.vulnerable", PvmEncounterMechanics.now(boss) + 100L);
            } else {
                List<PvmMechanicEntity> totems = PvmEncounterMechanics.objects(boss, "totem");
                // Any uncharged totem whose entity has gone missing is respawned at its slot.
                // Charged totems are not respawned because their bit is already set.
                for (int index = 0; index < 4; index++) {
                    int spawnedIndex = index;
                    if ((charged & 1 << index) == 0 && totems.stream().noneMatch(totem ->
                            totem.getPersistentData().getInt("anotherscape.pvm.index") == spawnedIndex)) {
                        spawnTotem(boss, index);
                    }
                }
            }
            return;
        }
        int phase = data.getInt("anotherscape.pvm.totemPhase");
        // Phase 0, 1 and 2 thresholds are 75%, 50% and 25% of max health. For a max of 400, the
        // first interlude starts at 300 or below. The 0.01 allows for float rounding, and after
        // phase 3 no interludes start.
        float threshold = boss.getMaxHealth() * (phase == 0 ? .75F : phase == 1 ? .5F : .25F);
        if (phase < 3 && boss.getHealth() <= threshold + .01F) {
            data.putBoolean("anotherscape.pvm.totemsActive", true);
            data.putInt("anotherscape.pvm.totemsCharged", 0);
            for (int index = 0; index < 4; index++) spawnTotem(boss, index);
            PvmEncounterMechanics.tell(boss, "The shield holds! Charge all four totems with any combat style.");
        }
        // After the first interlude, every 220 steps a spore is dropped 3 blocks east of each
        // player.
        if (phase >= 1 && PvmEncounterMechanics.now(boss) % 220L == 0L) {
            for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
                PvmEncounterMechanics.spawn(boss, "spore", player.position().add(3, 0, 0),
                        Blocks.BROWN_MUSHROOM_BLOCK, "Dormant spore - keep clear", 0, 180);
            }
        }
    }

    private static void spawnTotem(OsrsNpcEntity boss, int index) {
        // The four totems sit 9 blocks out at 45°, 135°, 225° and 315°, which is about 6.36 blocks
        // along each diagonal axis.
        double angle = Math.PI / 4 + index * Math.PI / 2;
        PvmMechanicEntity totem = PvmEncounterMechanics.spawn(boss, "totem",
                boss.position().add(Math.cos(angle) * 9, 0, Math.sin(angle) * 9),
                Blocks.PRISMARINE_BRICKS, "Nightmare totem - charge with attacks", 4, 24_000);
        totem.getPersistentData().putInt("anotherscape.pvm.index", index);
    }

    /**
     * Gives each spawned object its per-tick behaviour by kind. age counts from the object's
     * stored start, and player is the object's stored target, which may be null.
     */
    static void tickObject(OsrsNpcEntity boss, PvmMechanicEntity object, String kind) {
        CompoundTag data = object.getPersistentData();
        long age = PvmEncounterMechanics.now(object) - data.getLong("anotherscape.pvm.start");
        ServerPlayer player = PvmEncounterMechanics.target(object);
        switch (kind) {
            case "explosive" -> {
                if (player == null) { object.discard(); return; }
                // detonate of 0 means not armed. The explosive crawls 0.18 blocks a step toward
                // its target and arms when within 1.5 blocks or when 30 or fewer steps remain
                // before its end. It then blasts 30 steps later.
                long detonateAt = data.getLong("anotherscape.pvm.detonate");
                if (detonateAt == 0L) {
                    Vec3 away = player.position().subtract(object.position()).multiply(1, 0, 1);
                    if (away.length() > 1.5 && data.getLong("anotherscape.pvm.end") - PvmEncounterMechanics.now(boss) > 30L) {
                        object.setPos(PvmEncounterMechanics.floor(boss, object.position().add(away.normalize().scale(.18))));
                    } else {
                        data.putLong("anotherscape.pvm.detonate", PvmEncounterMechanics.now(boss) + 30L);
                        PvmEncounterMechanics.tell(player, "Araxyte armed - escape the red circle!");
                    }
                } else {
                    PvmEncounterMechanics.ring(boss, object.position(), 4.5, false);
                    if (PvmEncounterMechanics.now(boss) >= detonateAt) { explode(boss, object); object.discard(); }
                }
            }
            // The trail follows its player and drops an acid patch every 16 steps of age. Each
            // patch lasts 200 steps, so a moving player leaves a chain behind.
            case "acidTrail" -> {
                if (player == null) { object.discard(); return; }
                object.setPos(player.position());
                if (age % 16L == 0L) PvmEncounterMechanics.spawn(boss, "acid", player.position(),
                        Blocks.LIME_CARPET, "Acid - keep clear", 0, 200);
            }
            case "acid", "spore" -> {
                PvmEncounterMechanics.ring(boss, object.position(), 1.7, false);
                // Patches deal damage every 20 steps starting at age 20, giving a grace period
                // after they appear. Acid deals 4; spore deals 2 plus 40 steps of Slowness II.
                if (age >= 20 && age % 20L == 0L) for (ServerPlayer p : PvmEncounterMechanics.players(boss)) {
                    if (PvmMechanicRules.inside(p.getX(), p.getZ(), object.getX(), object.getZ(), 1.7)) {
                        PvmEncounterMechanics.hurt(boss, p, kind.equals("acid") ? 4 : 2);
                        if (kind.equals("spore")) p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                    }
                }
            }
            case "tentacle" -> {
                PvmEncounterMechanics.ring(boss, object.position(), 1.3, false);
                // A tentacle strikes once at age 24 or later. It hits every player within 1.3
                // blocks for 9 and is then discarded.
                if (age >= 24) { for (ServerPlayer p : PvmEncounterMechanics.players(boss))
                    if (PvmMechanicRules.inside(p.getX(), p.getZ(), object.getX(), object.getZ(), 1.3)) PvmEncounterMechanics.hurt(boss, p, 9); object.discard(); }
            }
            case "pathfinder" -> {
                // The pathfinder is moved to its computed orbit point each tick and snapped by
                // floor, so its position always matches the check in insideLeviathanPathfinder.
                object.setPos(PvmEncounterMechanics.floor(boss,
                        leviathanPathfinderPosition(boss)));
                PvmEncounterMechanics.ring(boss, object.position(), PATHFINDER_SAFE_RADIUS, true);
            }
            case "cloneAnchor" -> {
                if (player == null) { object.discard(); return; }
                double cx = data.getDouble("anotherscape.pvm.cx"), cz = data.getDouble("anotherscape.pvm.cz");
                // Leaving 6 blocks of the anchor centre ends clones for that player. Between 2 and
                // 6 blocks, the player is pulled back to the centre so clones stay 2.4 blocks
                // away.
                if (!PvmMechanicRules.inside(player.getX(), player.getZ(), cx, cz, 6)) { object.discard(); return; }
                if (!PvmMechanicRules.inside(player.getX(), player.getZ(), cx, cz, 2)) {
                    player.teleportTo(cx, player.getY(), cz);
                }
                // A clone spawns every 40 steps before age 220, at ages 0 through 200. Its angle
                // steps 2.4 radians each time: ages 0, 40, 80 and 120 give 0, 2.4, 4.8 and about
                // 0.92. Each unparried clone deals 6 damage in expireObject.
                if (age % 40L == 0L && age < 220L) {
                    double angle = (age / 40L) * 2.4 % (Math.PI * 2);
                    PvmMechanicEntity clone = PvmEncounterMechanics.spawn(boss, "clone",
                            new Vec3(cx + Math.cos(angle) * 2.4, player.getY(), cz + Math.sin(angle) * 2.4),
                            Blocks.GOLD_BLOCK, "Face and strike to parry", 1, 32);
                    clone.getPersistentData().putUUID("anotherscape.pvm.target", player.getUUID());
                }
            }
            case "moonShield" -> {
                if (player == null) { object.discard(); return; }
                // The shield makes one full lap of radius 4 round the anchor centre every 240
                // steps. After age 35, every 20 steps, a player more than 3 blocks from it takes 5
                // damage.
                double angle = age * Math.PI * 2 / 240.0;
                object.setPos(PvmEncounterMechanics.floor(boss, new Vec3(data.getDouble("anotherscape.pvm.cx")
                        + Math.cos(angle) * 4, object.getY(), data.getDouble("anotherscape.pvm.cz") + Math.sin(angle) * 4)));
                PvmEncounterMechanics.ring(boss, object.position(), 3, true);
                if (age > 35 && age % 20L == 0L && player.distanceToSqr(object) > 9) PvmEncounterMechanics.hurt(boss, player, 5);
            }
            case "soul", "shadowRoute" -> {
                if (player == null) { object.discard(); return; }
                // Labels and particles appear only while the target player is in the Realm. The
                // particles are sent to that player alone, but the custom name stays on the entity
                // afterwards.
                if (PvmEncounterMechanics.now(boss) < player.getPersistentData().getLong("anotherscape.pvm.shadowUntil")) {
                    int index = data.getInt("anotherscape.pvm.index");
                    object.setCustomName(Component.literal(kind.equals("soul") ? index < 2 ? "Marked soul - destroy" : "Leave this soul" : "Safe " + (index + 1)));
                    PvmEncounterMechanics.level(boss).sendParticles(player, ParticleTypes.HAPPY_VILLAGER, true,
                            object.getX(), object.getY() + 1.8, object.getZ(), 2, .2, .2, .2, 0);
                }
            }
            case "shadowPillar" -> {
                // A pillar is revealed if any player is in the Realm. Particles still go only to
                // players who are in it.
                boolean revealed = PvmEncounterMechanics.players(boss).stream().anyMatch(p -> PvmEncounterMechanics.now(boss) < p.getPersistentData().getLong("anotherscape.pvm.shadowUntil"));
                if (revealed) {
                    boolean safe = data.getBoolean("anotherscape.pvm.safe");
                    int index = data.getInt("anotherscape.pvm.index");
                    object.setCustomName(Component.literal((safe ? "SAFE " : "UNSAFE ") + (index + 1)).withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
                    PvmEncounterMechanics.ring(boss, object.position(), safe ? WHISPERER_PILLAR_SAFE_RADIUS : 1.5, safe);
                    for (ServerPlayer p : PvmEncounterMechanics.players(boss)) {
                        if (PvmEncounterMechanics.now(boss) < p.getPersistentData().getLong("anotherscape.pvm.shadowUntil")) {
                            PvmEncounterMechanics.level(boss).sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true,
                                    object.getX(), object.getY() + 1.8, object.getZ(), 2, .2, .2, .2, 0);
                        }
                    }
                }
            }
            default -> {}
        }
    }

    /**
     * Decides whether a player's hit on an object counts. Souls and clones respond only to their
     * own target, so another player's hits are ignored without penalty.
     */
    static boolean canHitObject(OsrsNpcEntity boss, PvmMechanicEntity object, ServerPlayer player, String kind) {
        if (kind.equals("soul") && PvmEncounterMechanics.target(object) != player) return false;
        if (kind.equals("clone")) {
            if (PvmEncounterMechanics.target(object) != player) return false;
            // A clone is parried only if the player's horizontal look direction faces it, as
            // judged by PvmMechanicRules.facing.
            Vec3 look = player.getLookAngle(), delta = object.position().subtract(player.position());
            return PvmMechanicRules.facing(look.x, look.z, delta.x, delta.z);
        }
        // Hitting an unmarked soul (index 2 or 3) costs the player 4 damage and is refused.
        if (kind.equals("soul") && object.getPersistentData().getInt("anotherscape.pvm.index") >= 2) {
            PvmEncounterMechanics.hurt(boss, player, 4);
            PvmEncounterMechanics.tell(player, "That soul was not marked. Reveal the Shadow Realm.");
            return false;
        }
        return true;
    }

    /**
     * Handles interaction with an object and returns true when the interaction was used. Any
     * player may use the Leviathan focus.
     */
    static boolean interactObject(OsrsNpcEntity boss, PvmMechanicEntity object, ServerPlayer player) {
        String kind = object.getPersistentData().getString("anotherscape.pvm.kind");
        if (kind.equals("interrupt")) {
            // The weakpoint goes 6 blocks behind Leviathan, opposite its horizontal facing. hold
            // sets the held state that the next leviathan tick keeps until the weakpoint is gone.
            Vec3 front = new Vec3(boss.getLookAngle().x, 0, boss.getLookAngle().z).normalize();
            PvmEncounterMechanics.spawn(boss, "weakpoint", boss.position().subtract(front.scale(6)),
                    Blocks.REDSTONE_BLOCK, "Exposed wound - attack now", 2, 140);
            hold(boss);
            object.discard();
            PvmEncounterMechanics.tell(boss, "Leviathan is stunned! Strike the exposed wound behind it.");
            return true;
        }
        if (kind.equals("shadowFocus")) {
            if (PvmEncounterMechanics.target(object) != player) return false;
            // The focus toggles the Realm. Inside, shadowUntil is set to 0 to leave; outside, it
            // is set 140 steps ahead.
            boolean shadow = PvmEncounterMechanics.now(boss) < player.getPersistentData().getLong("anotherscape.pvm.shadowUntil");
            player.getPersistentData().putLong("anotherscape.pvm.shadowUntil", shadow ? 0L : PvmEncounterMechanics.now(boss) + 140L);
            PvmEncounterMechanics.tell(player, shadow ? "You leave the Shadow Realm."
                    : "Shadow Realm revealed. Watch your sanity; interact again to leave.");
            return true;
        }
        return false;
    }

    /**
     * Applies the effect of a finished object. A totem sets its own bit in the mask, so charging
     * the same totem twice has no further effect.
     */
    static void completeObject(OsrsNpcEntity boss, PvmMechanicEntity object, ServerPlayer player, String kind) {
        if (kind.equals("totem")) boss.getPersistentData().putInt("anotherscape.pvm.totemsCharged",
                boss.getPersistentData().getInt("anotherscape.pvm.totemsCharged") | 1 << object.getPersistentData().getInt("anotherscape.pvm.index"));
        if (kind.equals("explosive")) explode(boss, object);
        if (kind.equals("weakpoint") || kind.equals("clone")) {
            // mechanicHit makes incoming return the damage unchanged. Without it, a clone hit
            // during an Eclipse special would be zeroed and a weakpoint hit on a held Leviathan
            // cut to 10%. The finally block clears it even if hurt throws.
            boss.getPersistentData().putBoolean("anotherscape.pvm.mechanicHit", true);
            try {
                // A weakpoint deals 5% of max health and a clone 1.2%: for max 1000 that is 50 and
                // 12.
                boss.hurt(PvmEncounterMechanics.level(boss).damageSources().playerAttack(player),
                        boss.getMaxHealth() * (kind.equals("weakpoint") ? .05F : .012F));
            } finally { boss.getPersistentData().remove("anotherscape.pvm.mechanicHit"); }
            if (kind.equals("weakpoint")) {
                // Destroying the weakpoint frees Leviathan at once, delays its projectiles, and
                // pushes the next focus 250 steps out.
                release(boss);
                boss.setBossProjectileCooldown(80);
                boss.getPersistentData().putLong(NEXT, PvmEncounterMechanics.now(boss) + 250L);
            }
        }
        if (kind.equals("strangle") || kind.equals("web")) PvmEncounterMechanics.tell(player, "Restraint broken!");
    }

    /**
     * Handles objects that run out of time. An unparried clone hurts its target for 6, an egg
     * hatches into an explosive aimed at the egg's target, and an expired explosive blows up.
     */
    static void expireObject(OsrsNpcEntity boss, PvmMechanicEntity object, String kind) {
        if (kind.equals("clone") && PvmEncounterMechanics.target(object) != null) PvmEncounterMechanics.hurt(boss, PvmEncounterMechanics.target(object), 6);
        if (kind.equals("egg")) {
            PvmMechanicEntity araxyte = PvmEncounterMechanics.spawn(boss, "explosive", object.position(),
                    Blocks.RED_CONCRETE, "Hatched araxyte - lure then escape", 4, 200);
            if (PvmEncounterMechanics.target(object) != null)
                araxyte.getPersistentData().putUUID("anotherscape.pvm.target", PvmEncounterMechanics.target(object).getUUID());
        }
        if (kind.equals("explosive")) explode(boss, object);
    }

    private static void explode(OsrsNpcEntity boss, PvmMechanicEntity object) {
        // The exploded flag makes this run once per object, because tickObject, completeObject and
        // expireObject can each reach it.
        if (object.getPersistentData().getBoolean("anotherscape.pvm.exploded")) return;
        object.getPersistentData().putBoolean("anotherscape.pvm.exploded", true);
        PvmEncounterMechanics.level(boss).sendParticles(ParticleTypes.EXPLOSION, object.getX(), object.getY() + .5,
                object.getZ(), 8, 1.5, .5, 1.5, 0);
        for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
            // Damage falls off with distance up to 4.5 blocks with 14 as the base value, following
            // PvmMechanicRules.explosionDamage. Only positive results are applied.
            float damage = PvmMechanicRules.explosionDamage(player.distanceTo(object), 4.5, 14);
            if (damage > 0) PvmEncounterMechanics.hurt(boss, player, damage);
        }
        // A blast within 2 blocks of Araxxor's bounding box deals 7% of its max health, credited
        // to the explosive's target.
        if (boss.getBoundingBox().inflate(2).contains(object.position())) {
            ServerPlayer target = PvmEncounterMechanics.target(object);
            if (target != null) boss.hurt(PvmEncounterMechanics.level(boss).damageSources().playerAttack(target), boss.getMaxHealth() * .07F);
        }
        // Eggs within 5 blocks (25 is 5 squared) are destroyed before they can hatch.
        for (PvmMechanicEntity egg : PvmEncounterMechanics.objects(boss, "egg")) {
            if (egg.distanceToSqr(object) <= 25) egg.discard();
        }
    }

    /** Adjusts damage dealt to a boss according to its current phase. */
    public static float incoming(OsrsNpcEntity boss, DamageSource source, float amount) {
        // The order of checks matters. Mechanic hits bypass everything, the Hydra and
        // held-Leviathan cases return early, and the two 1.25 bonuses stack.
        CompoundTag data = boss.getPersistentData();
        if (data.getBoolean("anotherscape.pvm.mechanicHit")) return amount;
        String id = PvmEncounterMechanics.id(boss);
        // Bloat takes a fifth of the damage until it is down.
        if (id.equals("pestilent_bloat") && !data.getBoolean("anotherscapeTobBloatDown")) {
            amount *= .2F;
        }
        // Until Hydra has been lured onto the correct vent it takes only a
        // quarter of the damage.
        if (PvmMechanicRules.hydraVent(id) >= 0
                && !data.getBoolean("anotherscape.pvm.ventReady")) return amount * .25F;
        if (id.equals("nightmare")) amount = capFinalDamage(boss, amount);
        // Whisperer and Eclipse take no damage at all while a special runs.
        if ((id.equals("whisperer") || id.equals("eclipse_moon")) && data.getInt("anotherscape.pvm.mode") != 0) return 0;
        // The 10% return comes before the pathfinder bonus check, so the bonus never applies to a
        // held Leviathan.
        if (id.equals("leviathan") && data.getBoolean("anotherscape.pvm.held")) return amount * .1F;
        // Players standing inside Leviathan's pathfinder ring deal extra damage.
        if (id.equals("leviathan") && source.getEntity() instanceof ServerPlayer player
                && insideLeviathanPathfinder(boss, player)) amount *= 1.25F;
        // The vulnerable window set by Duke and the Nightmare adds 1.25×. For Duke a 20 hit
        // becomes 25. Nightmare damage is capped first and then multiplied.
        if (PvmEncounterMechanics.now(boss) < data.getLong("anotherscape.pvm.vulnerable")) amount *= 1.25F;
        return amount;
    }

    /** The Nightmare's totem interludes negate and its phases cap all damage. */
    public static float capFinalDamage(OsrsNpcEntity boss, float amount) {
        // Other bosses pass through unchanged.
        if (!PvmEncounterMechanics.id(boss).equals("nightmare")) return amount;
        CompoundTag data = boss.getPersistentData();
        // While totems are active the Nightmare is immune. Otherwise capNightmareDamage limits the
        // hit from current health, max health and the number of completed interludes.
        if (data.getBoolean("anotherscape.pvm.totemsActive")) return 0;
        return PvmMechanicRules.capNightmareDamage(boss.getHealth(), boss.getMaxHealth(),
                data.getInt("anotherscape.pvm.totemPhase"), amount);
    }
}
