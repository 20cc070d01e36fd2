/*
 * Drives the raid bosses Sotetseg, Ba-Ba and the Great Olm head, plus the Zebak cover and water
 * jug helpers. `tick` runs per boss and reads attack timers from the boss's persistent NBT, then
 * spawns mechanic objects tagged by kind through PvmEncounterMechanics. `tickObject` later
 * resolves each object by that kind, moving it, drawing rings and dealing damage when its age
 * passes a threshold. Player use of a jug goes through `interactObject`, which stores a velocity
 * that `tickJug` applies step by step before `splashJug` clears nearby acid and boss-owned poison
 * clouds. All timing compares `PvmEncounterMechanics.now` against stored tick stamps, so state
 * survives only as NBT keys on the boss, its objects and players.
 */
package com.alsavia.anotherscape.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Server-side raid boss mechanics: timed tells, telegraphs, damage, and cover
 * resolution.
 */
public final class PvmRaidMechanics {
    /**
     * Jug movement state lives in the jug's own persistent data: remaining step count, whether it
     * bursts when the steps end, and per-tick x/z velocity.
     */
    private static final String JUG_MOVE_TICKS = "anotherscape.pvm.jugMoveTicks";
    private static final String JUG_BURST_AFTER_MOVE =
            "anotherscape.pvm.jugBurstAfterMove";
    private static final String JUG_VX = "anotherscape.pvm.jugVx";
    private static final String JUG_VZ = "anotherscape.pvm.jugVz";
    /**
     * Horizontal splash radius, used both to widen the cloud search box and for the exact circular
     * test; the vertical limit is separate.
     */
    private static final double JUG_SPLASH_RADIUS = 3.0;

    private PvmRaidMechanics() {
    }

    /**
     * The empty-player check must run before dispatch, because the handlers call `players.get(0)`
     * and `nextInt(players.size())`, which would throw on an empty list.
     */
    static void tick(OsrsNpcEntity boss) {
        String id = PvmEncounterMechanics.id(boss);
        if (!(id.equals("sotetseg") || id.equals("baba")
                || id.equals("great_olm_head"))) {
            return;
        }
        if (PvmEncounterMechanics.players(boss).isEmpty()) {
            // With nobody left, pending objects and the boulder and attack timers are dropped, so
            // the next fight starts with an immediate attack.
            PvmEncounterMechanics.clear(boss);
            boss.getPersistentData().remove("anotherscape.pvm.bouldersUntil");
            boss.getPersistentData().remove("anotherscape.pvm.raidNext");
            // Releases a hold left over from a boulder window that was still running when the
            // players left.
            if (PvmBossPhases.blocksAttacks(boss)) {
                PvmBossPhases.release(boss);
            }
            return;
        }
        switch (id) {
            case "sotetseg" -> sotetseg(boss);
            case "baba" -> baba(boss);
            case "great_olm_head" -> olm(boss);
            default -> {
            }
        }
    }

    /**
     * While a maze is active or pending, the ball is removed and the next attack is pushed 180
     * ticks ahead on every tick. A ball therefore comes no sooner than 180 ticks after the maze
     * ends; otherwise one comes every 300 ticks.
     */
    private static void sotetseg(OsrsNpcEntity boss) {
        CompoundTag data = boss.getPersistentData();
        boolean maze = data.getBoolean("anotherscapeSotetsegMazeActive")
                || data.getBoolean("anotherscapeSotetsegMazePending");
        if (maze) {
            PvmEncounterMechanics.clear(boss, "sharedBall");
            data.putLong("anotherscape.pvm.raidNext",
                    PvmEncounterMechanics.now(boss) + 180L);
            return;
        }
        // A missing key reads as 0, so the first ball spawns on the first tick with players.
        if (PvmEncounterMechanics.now(boss) < data.getLong("anotherscape.pvm.raidNext")) {
            return;
        }
        data.putLong("anotherscape.pvm.raidNext",
                PvmEncounterMechanics.now(boss) + 300L);
        List<ServerPlayer> players = PvmEncounterMechanics.players(boss);
        ServerPlayer target = players.get(boss.getRandom().nextInt(players.size()));
        PvmMechanicEntity ball = PvmEncounterMechanics.spawn(boss, "sharedBall",
                target.position(), Blocks.RED_STAINED_GLASS,
                players.size() == 1 ? "Death ball - stand in the green ward"
                        : "Death ball - gather to share", 0, 100);
        // The sharedBall branch of `tickObject` resolves its target with
        // `PvmEncounterMechanics.target` and follows that player.
        ball.getPersistentData().putUUID("anotherscape.pvm.target", target.getUUID());
        // The ward sits 4 blocks along +x from the target. At impact, a ward within 2.5 blocks of
        // the target cuts solo damage from 16 to 4.
        if (players.size() == 1) {
            PvmEncounterMechanics.spawn(boss, "soloWard",
                    target.position().add(4.0, 0.0, 0.0), Blocks.SEA_LANTERN,
                    "Solo ward - share the blast here", 0, 90);
        }
        PvmEncounterMechanics.tell(boss, players.size() == 1
                ? "Death ball! Move into the green ward before impact."
                : "Death ball targets " + target.getName().getString()
                + " - gather inside the ring!");
    }

    /**
     * Ba-Ba alternates between a boulder window, in which the boss is held and waves roll, and
     * idle time. A window opens every 500 ticks and lasts 220, with waves at +40, +95, +150 and
     * +205, so four waves per window.
     */
    private static void baba(OsrsNpcEntity boss) {
        CompoundTag data = boss.getPersistentData();
        long until = data.getLong("anotherscape.pvm.bouldersUntil");
        if (PvmEncounterMechanics.now(boss) < until) {
            PvmBossPhases.hold(boss);
            if (PvmEncounterMechanics.now(boss) >= data.getLong("anotherscape.pvm.boulderWave")) {
                data.putLong("anotherscape.pvm.boulderWave",
                        PvmEncounterMechanics.now(boss) + 55L);
                Vec3 direction = new Vec3(data.getDouble("anotherscape.pvm.rollX"), 0.0,
                        data.getDouble("anotherscape.pvm.rollZ"));
                // The roll direction is rotated 90 degrees in the horizontal plane to lay out the
                // row of boulders.
                Vec3 lateral = new Vec3(-direction.z, 0.0, direction.x);
                // `gap` is -1, 0 or 1, so the cracked boulder is never at either end of the row.
                int gap = boss.getRandom().nextInt(3) - 1;
                // Five boulders spaced 3.2 apart span 12.8 blocks, centred 4 blocks ahead of the
                // boss.
                for (int offset = -2; offset <= 2; offset++) {
                    boolean cracked = offset == gap;
                    PvmMechanicEntity rock = PvmEncounterMechanics.spawn(boss,
                            "boulder",
                            boss.position().add(direction.scale(4.0))
                                    .add(lateral.scale(offset * 3.2)),
                            cracked ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE,
                            cracked ? "Cracked boulder - break to open a path"
                                    : "Rolling boulder",
                            cracked ? 1 : 0, 100);
                    // A speed of 0.27 blocks per tick along the roll direction; the boulder branch
                    // of `tickObject` reads it.
                    rock.getPersistentData().putDouble("anotherscape.pvm.vx",
                            direction.x * 0.27);
                    rock.getPersistentData().putDouble("anotherscape.pvm.vz",
                            direction.z * 0.27);
                }
            }
            return;
        }
        // A non-zero `until` here means a window has just expired. Removing the key makes this
        // cleanup and release run once.
        if (until != 0L) {
            PvmEncounterMechanics.clear(boss, "boulder");
            data.remove("anotherscape.pvm.bouldersUntil");
            PvmBossPhases.release(boss);
        }
        if (PvmEncounterMechanics.now(boss) < data.getLong("anotherscape.pvm.raidNext")) {
            return;
        }
        data.putLong("anotherscape.pvm.raidNext",
                PvmEncounterMechanics.now(boss) + 500L);
        data.putLong("anotherscape.pvm.bouldersUntil",
                PvmEncounterMechanics.now(boss) + 220L);
        data.putLong("anotherscape.pvm.boulderWave",
                PvmEncounterMechanics.now(boss) + 40L);
        // The roll aims at the first listed player, flattened to horizontal. A player straight
        // above the boss normalises to zero, so the fallback direction +z is used.
        Vec3 direction = PvmEncounterMechanics.players(boss).get(0).position()
                .subtract(boss.position()).multiply(1.0, 0.0, 1.0).normalize();
        if (direction.lengthSqr() < 0.1) {
            direction = new Vec3(0.0, 0.0, 1.0);
        }
        data.putDouble("anotherscape.pvm.rollX", direction.x);
        data.putDouble("anotherscape.pvm.rollZ", direction.z);
        PvmEncounterMechanics.tell(boss,
                "Ba-Ba prepares rolling boulders! Break cracked stones with any weapon to make a gap.");
    }

    /**
     * True only during the 220-tick boulder window.
     */
    public static boolean blocksAttacks(OsrsNpcEntity boss) {
        return PvmEncounterMechanics.now(boss)
                < boss.getPersistentData().getLong("anotherscape.pvm.bouldersUntil");
    }

    /**
     * For each player, `toBoss` is the horizontal direction from boss to player. Cover goes 4
     * blocks from the player toward the boss, and the jug 5 blocks sideways from the cover. On a
     * roar, acid is placed 2 blocks past the cover away from the boss, which is the same point
     * `zebakShelter` computes. The shelter is therefore poisoned until a jug splash clears it.
     */
    public static void zebakObjects(OsrsNpcEntity boss, boolean roar) {
        // Earlier jugs and covers are removed first, so each call replaces them.
        PvmEncounterMechanics.clear(boss, "jug");
        PvmEncounterMechanics.clear(boss, "roarCover");
        for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
            Vec3 toBoss = player.position().subtract(boss.position())
                    .multiply(1.0, 0.0, 1.0).normalize();
            if (toBoss.lengthSqr() < 0.01) {
                toBoss = new Vec3(0.0, 0.0, 1.0);
            }
            Vec3 lateral = new Vec3(-toBoss.z, 0.0, toBoss.x);
            Vec3 cover = player.position().subtract(toBoss.scale(4.0));
            if (roar) {
                PvmEncounterMechanics.spawn(boss, "roarCover", cover,
                        Blocks.MOSSY_COBBLESTONE,
                        "Roar cover - clear poison, then stand directly behind it", 0, 160);
            }
            PvmMechanicEntity jug = PvmEncounterMechanics.spawn(boss, "jug",
                    cover.add(lateral.scale(5.0)), Blocks.DECORATED_POT,
                    "Water jug - use to push and burst, sneak-use to pull, attack to break", 1, 220);
            jug.meshAsset("zebak_water_jug");
            if (roar) {
                PvmEncounterMechanics.spawn(boss, "acid",
                        cover.add(toBoss.scale(2.0)), Blocks.LIME_CARPET,
                        "Acid behind cover", 0, 180);
            }
        }
    }

    /**
     * The player must stand within 1.25 of a cover's shelter point, and that cover's 2-block disc
     * must touch the boss-to-player segment strictly between its ends. For example, with the boss
     * at (0,0) and cover at (0,6), the shelter is (0,8); a player at (0,8.5) passes both tests.
     */
    public static boolean behindZebakCover(OsrsNpcEntity boss, ServerPlayer player) {
        return PvmEncounterMechanics.objects(boss, "roarCover").stream()
                .anyMatch(cover -> {
                    Vec3 shelter = zebakShelter(boss, cover);
                    return PvmMechanicRules.inside(player.getX(), player.getZ(),
                            shelter.x, shelter.z, 1.25)
                            && PvmMechanicRules.behindCover(boss.getX(), boss.getZ(),
                            player.getX(), player.getZ(), cover.getX(), cover.getZ(), 2.0);
                });
    }

    /**
     * The shelter point is 2 blocks beyond the cover on the side away from the boss, with height
     * ignored in the direction.
     */
    private static Vec3 zebakShelter(OsrsNpcEntity boss, PvmMechanicEntity cover) {
        Vec3 toCover = cover.position().subtract(boss.position())
                .multiply(1.0, 0.0, 1.0).normalize();
        return cover.position().add(toCover.scale(2.0));
    }

    private static void olm(OsrsNpcEntity boss) {
        // Only the boss for which `GreatOlmEncounter.isMarkedPart` holds runs attacks, so the
        // attacks fire once per encounter rather than once per Olm part.
        if (!GreatOlmEncounter.isMarkedPart(boss)) {
            return;
        }
        CompoundTag data = boss.getPersistentData();
        if (PvmEncounterMechanics.now(boss) < data.getLong("anotherscape.pvm.raidNext")) {
            return;
        }
        data.putLong("anotherscape.pvm.raidNext",
                PvmEncounterMechanics.now(boss) + 260L);
        // The counter starts at 0, so portals come first and then alternate with crystal bombs
        // every 260 ticks.
        int rotation = data.getInt("anotherscape.pvm.olmCycle");
        data.putInt("anotherscape.pvm.olmCycle", rotation + 1);
        List<ServerPlayer> players = PvmEncounterMechanics.players(boss);
        if (rotation % 2 == 0) {
            // Players are paired in list order. With three players, 0 and 1 share a midpoint
            // portal, and player 2 gets a solo portal 4 blocks along +x.
            for (int index = 0; index < players.size(); index += 2) {
                ServerPlayer first = players.get(index);
                ServerPlayer second = index + 1 < players.size() ? players.get(index + 1) : null;
                Vec3 midpoint = second == null
                        ? first.position().add(4.0, 0.0, 0.0)
                        : first.position().add(second.position()).scale(0.5);
                PvmMechanicEntity portal = PvmEncounterMechanics.spawn(boss,
                        "portal", midpoint, Blocks.PURPUR_BLOCK,
                        second == null ? "Meet this portal" : "Portal pair: "
                                + first.getName().getString() + " + " + second.getName().getString(), 0, 120);
                // The first player is stored as the target and the second as the partner; a solo
                // portal has no partner key.
                portal.getPersistentData().putUUID("anotherscape.pvm.target", first.getUUID());
                if (second != null) {
                    portal.getPersistentData().putUUID("anotherscape.pvm.partner", second.getUUID());
                }
            }
            PvmEncounterMechanics.tell(boss, "Teleport portals! Meet your named partner at the purple marker.");
        } else {
            for (ServerPlayer player : players) {
                // Each bomb marks the player's position at spawn time and does not follow them.
                PvmEncounterMechanics.spawn(boss, "crystalBomb", player.position(),
                        Blocks.AMETHYST_BLOCK,
                        "Crystal bomb - move outside the red circle", 0, 70);
            }
            PvmEncounterMechanics.tell(boss, "Crystal bombs mark your positions - spread out and move!");
        }
    }

    static void tickObject(OsrsNpcEntity boss, PvmMechanicEntity object, String kind) {
        CompoundTag data = object.getPersistentData();
        // Age is measured from the object's stored start tick and drives every timed resolution
        // below.
        long age = PvmEncounterMechanics.now(object)
                - data.getLong("anotherscape.pvm.start");
        switch (kind) {
            case "jug" -> tickJug(boss, object);
            case "sharedBall" -> {
                ServerPlayer target = PvmEncounterMechanics.target(object);
                // A target that can no longer be resolved ends the ball without any damage.
                if (target == null) {
                    object.discard();
                    return;
                }
                object.setPos(target.position().add(0.0, 2.0, 0.0));
                PvmEncounterMechanics.ring(boss, target.position(), 3.0, true);
                for (PvmMechanicEntity ward : PvmEncounterMechanics.objects(boss, "soloWard")) {
                    PvmEncounterMechanics.ring(boss, ward.position(), 2.5, true);
                }
                // At 60 ticks, the players within 3 blocks of the target (squared distance 9) are
                // hit. Solo damage is 4 with a ward in range and 16 without. In a group, 20 is
                // split between those inside with a floor of 3: four players take 5 each, eight
                // take 3 each.
                if (age >= 60L) {
                    List<ServerPlayer> inside = PvmEncounterMechanics.players(boss).stream()
                            .filter(player -> player.distanceToSqr(target) <= 9.0).toList();
                    boolean onlyPlayer = PvmEncounterMechanics.players(boss).size() == 1;
                    boolean protectedSolo = PvmEncounterMechanics.objects(boss, "soloWard").stream()
                            .anyMatch(ward -> ward.distanceToSqr(target) <= 6.25);
                    float damage = onlyPlayer ? (protectedSolo ? 4.0F : 16.0F)
                            : Math.max(3.0F, 20.0F / Math.max(1, inside.size()));
                    inside.forEach(player -> PvmEncounterMechanics.hurt(boss, player, damage));
                    PvmEncounterMechanics.clear(boss, "soloWard");
                    object.discard();
                }
            }
            case "boulder" -> {
                // The boulder advances by its stored velocity each tick and is snapped to the
                // floor by `PvmEncounterMechanics.floor`.
                object.setPos(PvmEncounterMechanics.floor(boss, object.position().add(
                        data.getDouble("anotherscape.pvm.vx"), 0.0,
                        data.getDouble("anotherscape.pvm.vz"))));
                for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
                    if (player.getBoundingBox().intersects(object.getBoundingBox())) {
                        // The cooldown key lives on the player and is shared by all boulders, so a
                        // player takes at most one hit of 10 per 20 ticks. The knockback is three
                        // times the boulder's velocity, about 0.81 blocks horizontally.
                        String key = "anotherscape.pvm.boulderHit";
                        if (PvmEncounterMechanics.now(boss) >= player.getPersistentData().getLong(key)) {
                            player.getPersistentData().putLong(key, PvmEncounterMechanics.now(boss) + 20L);
                            PvmEncounterMechanics.hurt(boss, player, 10.0F);
                            player.push(data.getDouble("anotherscape.pvm.vx") * 3.0, 0.2,
                                    data.getDouble("anotherscape.pvm.vz") * 3.0);
                        }
                    }
                }
            }
            case "roarCover" -> {
                Vec3 shelter = zebakShelter(boss, object);
                // The ring flag is false while any acid pool lies within 1.70 of the shelter
                // point, and acid from `zebakObjects` lands exactly there.
                boolean acid = PvmEncounterMechanics.objects(boss, "acid").stream()
                        .anyMatch(pool -> PvmMechanicRules.inside(pool.getX(), pool.getZ(),
                                shelter.x, shelter.z, 1.70));
                PvmEncounterMechanics.ring(boss, shelter, 1.25, !acid);
            }
            case "soloWard" -> PvmEncounterMechanics.ring(boss, object.position(), 2.5, true);
            case "portal" -> {
                PvmEncounterMechanics.ring(boss, object.position(), 2.5, true);
                // Rings are drawn every tick, but the portal resolves once at age 90 and is
                // discarded whether or not it was solved.
                if (age < 90L) {
                    return;
                }
                ServerPlayer first = PvmEncounterMechanics.target(object);
                Entity partnerEntity = data.hasUUID("anotherscape.pvm.partner")
                        ? PvmEncounterMechanics.level(boss).getEntity(data.getUUID("anotherscape.pvm.partner"))
                        : null;
                // The partner only counts while still in the encounter's player list. A missing
                // first player or partner is treated as already in place.
                ServerPlayer second = partnerEntity instanceof ServerPlayer player
                        && PvmEncounterMechanics.players(boss).contains(player) ? player : null;
                // Both present players must be within 2.5 blocks of the portal; otherwise each
                // present player takes 12.
                boolean solved = (first == null || PvmMechanicRules.portalSolved(first.distanceTo(object)))
                        && (second == null || PvmMechanicRules.portalSolved(second.distanceTo(object)));
                if (!solved) {
                    if (first != null) {
                        PvmEncounterMechanics.hurt(boss, first, 12.0F);
                    }
                    if (second != null) {
                        PvmEncounterMechanics.hurt(boss, second, 12.0F);
                    }
                }
                object.discard();
            }
            case "crystalBomb" -> {
                PvmEncounterMechanics.ring(boss, object.position(), 4.5, false);
                // Bombs detonate at 55 ticks with linear falloff over 4.5 blocks. A player 1.5
                // blocks away takes 12, and anyone at 4.5 or more takes nothing.
                if (age >= 55L) {
                    for (ServerPlayer player : PvmEncounterMechanics.players(boss)) {
                        float damage = PvmMechanicRules.explosionDamage(player.distanceTo(object), 4.5, 18.0F);
                        if (damage > 0.0F) {
                            PvmEncounterMechanics.hurt(boss, player, damage);
                        }
                    }
                    object.discard();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Returns false for anything but a jug, and true for a jug even when the use is ignored. Use
     * is ignored while a jug is moving or within the 6-tick cooldown. A push travels away from the
     * player at 0.40 per tick for 10 steps, 4 blocks, then bursts; a sneak pull comes toward the
     * player at 0.30 for 5 steps, 1.5 blocks, without bursting.
     */
    static boolean interactObject(OsrsNpcEntity boss, PvmMechanicEntity object, ServerPlayer player) {
        if (!object.getPersistentData().getString("anotherscape.pvm.kind").equals("jug")) {
            return false;
        }
        CompoundTag data = object.getPersistentData();
        if (data.getInt(JUG_MOVE_TICKS) > 0
                || PvmEncounterMechanics.now(boss) < data.getLong("anotherscape.pvm.moveNext")) {
            return true;
        }
        Vec3 direction = object.position().subtract(player.position())
                .multiply(1.0, 0.0, 1.0).normalize();
        // A player standing on the jug's horizontal centre gives no direction, so nothing moves.
        if (direction.lengthSqr() < 0.01) {
            return true;
        }
        boolean pulling = player.isShiftKeyDown();
        if (pulling) {
            direction = direction.scale(-1.0);
        }
        double speed = pulling ? 0.30 : 0.40;
        data.putInt(JUG_MOVE_TICKS, pulling ? 5 : 10);
        data.putBoolean(JUG_BURST_AFTER_MOVE, !pulling);
        data.putDouble(JUG_VX, direction.x * speed);
        data.putDouble(JUG_VZ, direction.z * speed);
        data.putLong("anotherscape.pvm.moveNext",
                PvmEncounterMechanics.now(boss) + 6L);
        return true;
    }

    /**
     * Each tick attempts a single step. A blocked step ends the move at once, and a push still
     * bursts and discards the jug wherever it stopped.
     */
    private static void tickJug(OsrsNpcEntity boss, PvmMechanicEntity jug) {
        CompoundTag data = jug.getPersistentData();
        int ticks = data.getInt(JUG_MOVE_TICKS);
        if (ticks <= 0) {
            return;
        }
        Vec3 velocity = new Vec3(data.getDouble(JUG_VX), 0.0, data.getDouble(JUG_VZ));
        Vec3 requested = jug.position().add(velocity);
        Vec3 floor = jugFloor(boss, jug, requested);
        AABB destination = floor == null ? jug.getBoundingBox()
                : jug.getBoundingBox().move(floor.subtract(jug.position()));
        // A step needs a floor, no block or entity collision at the destination, no fluid in the
        // floor block and no overlap with any roar cover, so jugs cannot be shoved through
        // shelters.
        boolean validFloor = floor != null
                && PvmEncounterMechanics.level(boss).noCollision(jug, destination)
                && PvmEncounterMechanics.level(boss).getFluidState(BlockPos.containing(floor)).isEmpty()
                && PvmEncounterMechanics.objects(boss, "roarCover").stream()
                .noneMatch(cover -> cover.getBoundingBox().intersects(destination));
        if (validFloor) {
            jug.setPos(floor);
            ticks--;
        } else {
            ticks = 0;
        }
        data.putInt(JUG_MOVE_TICKS, ticks);
        if (ticks == 0 && data.getBoolean(JUG_BURST_AFTER_MOVE)) {
            splashJug(boss, jug);
            jug.discard();
        }
    }

    /**
     * A thin probe at the requested centre must first find a collision top between 0.75 below and
     * 0.5 above the jug's current y, or the step is refused with null. For example, a jug at y 64
     * may step up onto a 64.5 slab or drop to 63.25, but not to 63.
     */
    private static Vec3 jugFloor(OsrsNpcEntity boss,
                                 PvmMechanicEntity jug, Vec3 position) {
        double lowestTop = Double.NEGATIVE_INFINITY;
        double lowerY = jug.getY() - 0.75;
        double upperY = jug.getY() + 0.5;
        AABB foot = new AABB(position.x - 0.001, lowerY, position.z - 0.001,
                position.x + 0.001, upperY + 0.001, position.z + 0.001);
        for (VoxelShape shape : PvmEncounterMechanics.level(boss).getBlockCollisions(jug, foot)) {
            for (AABB box : shape.toAabbs()) {
                if (box.intersects(foot) && box.maxY >= lowerY && box.maxY <= upperY) {
                    // Despite its name, `lowestTop` keeps the highest qualifying top found.
                    lowestTop = Math.max(lowestTop, box.maxY);
                }
            }
        }
        if (!Double.isFinite(lowestTop)) {
            return null;
        }
        // A central surface must exist; the highest surface within step range under
        // the jug's full footprint then sets the floor height.
        double half = jug.getBbWidth() * 0.5 - 0.001;
        AABB footprint = new AABB(position.x - half, lowerY, position.z - half,
                position.x + half, upperY + 0.001, position.z + half);
        for (VoxelShape shape : PvmEncounterMechanics.level(boss).getBlockCollisions(jug, footprint)) {
            for (AABB box : shape.toAabbs()) {
                if (box.intersects(footprint) && box.maxY >= lowerY && box.maxY <= upperY) {
                    lowestTop = Math.max(lowestTop, box.maxY);
                }
            }
        }
        // Horizontal position comes from the request and height from the chosen surface.
        return new Vec3(position.x, lowestTop, position.z);
    }

    /**
     * Only jugs react; other kinds return immediately.
     */
    static void completeObject(OsrsNpcEntity boss, PvmMechanicEntity object,
                               ServerPlayer player, String kind) {
        if (!kind.equals("jug")) {
            return;
        }
        splashJug(boss, object);
        PvmEncounterMechanics.tell(player, "The water washes away nearby poison.");
    }

    /**
     * Acid objects inside the splash are discarded first. Then area effect clouds are found
     * through a box padded by the splash radius and kept only if owned by this boss and inside the
     * splash, so unrelated clouds survive.
     */
    private static void splashJug(OsrsNpcEntity boss, PvmMechanicEntity object) {
        for (PvmMechanicEntity acid : PvmEncounterMechanics.objects(boss, "acid")) {
            if (insideJugSplash(object, acid)) {
                acid.discard();
            }
        }
        List<AreaEffectCloud> poison = PvmEncounterMechanics.level(boss)
                .getEntitiesOfClass(AreaEffectCloud.class,
                        object.getBoundingBox().inflate(JUG_SPLASH_RADIUS),
                        cloud -> cloud.getOwner() == boss && insideJugSplash(object, cloud));
        poison.forEach(AreaEffectCloud::discard);
        PvmEncounterMechanics.level(boss).sendParticles(ParticleTypes.SPLASH,
                object.getX(), object.getY() + 0.5, object.getZ(),
                70, JUG_SPLASH_RADIUS / 2.0, 0.2, JUG_SPLASH_RADIUS / 2.0, 0.10);
        PvmEncounterMechanics.level(boss).playSound(null, object.blockPosition(),
                SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 1.0F, 1.15F);
    }

    private static boolean insideJugSplash(Entity jug, Entity pool) {
        // The splash is a vertical cylinder with radius `JUG_SPLASH_RADIUS` that reaches 2 blocks
        // above and below the jug.
        return Math.abs(jug.getY() - pool.getY()) <= 2.0
                && PvmMechanicRules.inside(pool.getX(), pool.getZ(),
                jug.getX(), jug.getZ(), JUG_SPLASH_RADIUS);
    }
}
