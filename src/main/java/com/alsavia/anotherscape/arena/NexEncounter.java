/*
 * Builds, repairs and runs the Nex raid arena. The hall is a snow and blue-ice ellipse with four
 * sunken pits, a cross walkway, outposts, jagged ice walls and a north gate. A server tick handler
 * and ensureArena detect an outdated layout by sampling a few blocks, then clear the arena's NPCs
 * and legacy portals and rebuild it. During the fight, tickBoss keeps the boss's phase and a
 * special-attack cooldown in her persistent data. It announces each phase change and, whenever she
 * has a live target, runs one of five phase specials on a per-phase cooldown.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.PortalEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dedicated Nex implementation: an ice hall with recessed pits, five phase
 * attacks and Blood Reaver calls.  Older placements are migrated in place
 * through {@link #refresh}.
 */
public final class NexEncounter {
    public static final String RAID_ID = "nex_arena";
    public static final int RADIUS_X = 56;
    public static final int RADIUS_Z = 64;
    public static final int HEIGHT = 32;
    /**
     * Places the entry one block above the floor and 8 blocks inside the south edge, at z = 56.
     */
    public static final BlockPos ENTRY_OFFSET = new BlockPos(0, 1, RADIUS_Z - 8);

    /**
     * Depth of the pits below floor level; the pits are carved from y = -6 up to y = 0.
     */
    private static final int PIT_DEPTH = 6;
    private static final int PIT_RADIUS_X = 34;
    private static final int PIT_RADIUS_Z = 39;
    private static final int MAX_BLOOD_REAVERS = 5;
    /** Respawn interval of 10 minutes. */
    private static final int RESPAWN_TICKS = 12_000;

    /**
     * Keys into the boss's persistent data; storing the values there keeps them with the entity
     * rather than in this class.
     */
    private static final String PHASE = "anotherscape.nex_phase";
    private static final String SPECIAL_COOLDOWN = "anotherscape.nex_phase_special_cooldown";
    /**
     * Holds servers weakly, so a stopped server can be collected, and marks each server as checked
     * so the layout test runs once per session.
     */
    private static final Set<MinecraftServer> MIGRATED_SERVERS = Collections.newSetFromMap(new WeakHashMap<>());

    private NexEncounter() {
    }

    /**
     * Once per server session, on the first 100-tick boundary after tick 100,
     * refreshes an existing Nex placement whose layout is outdated.
     */
    @SubscribeEvent
    public static void migrateLegacyArena(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Skips the first 100 ticks and then tests only on multiples of 100, so the check runs at
        // tick 100, 200 and so on until a server is marked.
        if (MIGRATED_SERVERS.contains(server) || server.getTickCount() < 100 || server.getTickCount() % 100 != 0) return;
        ServerLevel level = server.getLevel(RaidDimension.RAID_LEVEL);
        // Returns before marking the server, so a missing raid level is checked again 100 ticks
        // later.
        if (level == null) return;
        BlockPos origin = RaidDestination.NEX.dimensionOrigin();
        if (RaidProtection.hasPlacement(level, RAID_ID, origin) && !hasCurrentLayout(level, origin)) {
            refresh(level, origin);
        }
        MIGRATED_SERVERS.add(server);
    }

    /** Build the hall and recessed arena. */
    public static void build(ArenaPlacer placer) {
        // Order matters: the floor is laid first, then the pits are carved into it and the
        // walkway, outskirts, walls and gate are placed over the result.
        placer.clearBox(RADIUS_X, HEIGHT, RADIUS_Z);
        placer.ellipseFloor(RADIUS_X - 1, RADIUS_Z - 1, Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.BLUE_ICE.defaultBlockState());
        buildRecessedPits(placer);
        buildCrossWalkway(placer);
        buildExpandedOutskirts(placer);
        buildJaggedIceWalls(placer);
        buildAncientPerimeter(placer);
    }

    /** Spawn Nex and mark her as the arena's primary boss. */
    public static void populate(ArenaPlacer placer) {
        // Nex stands one block up, 14 blocks north of the centre, with a 12,000-tick respawn
        // interval.
        OsrsNpcEntity nex = placer.spawnRespawningNpcAt(OsrsGeneratedContent.NEX::get, 0, 1, -14, 5, RESPAWN_TICKS);
        if (nex == null) return;
        nex.getPersistentData().putBoolean("anotherscapeArenaPrimaryBoss", true);
        nex.setArenaScale(1.35F);
        nex.setYRot(Direction.SOUTH.toYRot());
        nex.setYBodyRot(Direction.SOUTH.toYRot());
        nex.setYHeadRot(Direction.SOUTH.toYRot());
    }

    /** Per-tick phase tracking and special attacks for Nex. */
    public static void tickBoss(OsrsNpcEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) return;
        CompoundTag state = boss.getPersistentData();
        int phase = phaseFor(boss);
        // -1 stands for no stored phase, so the first tick always counts as a change and announces
        // phase 0.
        int previous = state.contains(PHASE) ? state.getInt(PHASE) : -1;
        if (phase != previous) {
            state.putInt(PHASE, phase);
            // Gives 30 ticks of grace after each phase change before the next special can fire.
            state.putInt(SPECIAL_COOLDOWN, 30);
            announcePhase(level, boss, phase);
            // Entering the Blood phase calls three reavers at once, in addition to those later
            // called by bloodSpecial.
            if (phase == 2) {
                ServerPlayer phaseTarget = boss.getTarget() instanceof ServerPlayer player ? player : null;
                spawnBloodReavers(level, boss, phaseTarget, 3);
            }
        }

        // Without a live target the cooldown is not decremented, so it stays paused until the
        // fight resumes.
        if (boss.getTarget() == null || !boss.getTarget().isAlive()) return;
        int cooldown = state.getInt(SPECIAL_COOLDOWN);
        if (cooldown > 0) {
            state.putInt(SPECIAL_COOLDOWN, cooldown - 1);
            return;
        }
        // Later phases attack more often: phase 0 waits 105 ticks, phase 2 waits 85 and phase 4
        // waits 65.
        state.putInt(SPECIAL_COOLDOWN, Math.max(55, 105 - phase * 10));
        boss.triggerBossAttackAnimation();
        // A non-player target becomes null here; most specials then do nothing, but the Blood and
        // Zaros specials still act.
        ServerPlayer target = boss.getTarget() instanceof ServerPlayer player ? player : null;
        switch (phase) {
            case 0 -> smokeSpecial(level, boss, target);
            case 1 -> shadowSpecial(level, boss, target);
            case 2 -> bloodSpecial(level, boss, target);
            case 3 -> iceSpecial(level, boss, target);
            default -> zarosSpecial(level, boss);
        }
    }

    /** Place the arena if it is missing, or refresh an outdated layout. */
    public static void ensureArena(ServerLevel level, BlockPos origin) {
        if (!RaidProtection.hasPlacement(level, RAID_ID, origin)) {
            OsrsArenaSchematic.NEX_ARENA.place(level, origin);
        } else if (!hasCurrentLayout(level, origin)) {
            refresh(level, origin);
        }
    }

    /**
     * Discards every OSRS NPC and every legacy fixed portal inside the arena bounds first, so the
     * rebuild does not leave duplicates of the boss. It then registers the placement and rebuilds
     * and repopulates it inside the schematic-placement wrapper.
     */
    public static void refresh(ServerLevel level, BlockPos origin) {
        AABB old = arenaBounds(origin);
        for (OsrsNpcEntity npc : level.getEntitiesOfClass(OsrsNpcEntity.class, old)) npc.discard();
        for (PortalEntity portal : level.getEntitiesOfClass(PortalEntity.class, old,
                RedDiamondPortalGateway::isLegacyFixedGateway)) portal.discard();
        RaidEvents.runSchematicPlacement(() -> {
            RaidProtection.register(level, RAID_ID, origin, RADIUS_X, RADIUS_Z, HEIGHT, OsrsArenaSchematic.NEX_ARENA);
            ArenaPlacer placer = new ArenaPlacer(level, origin, true, RAID_ID, RADIUS_X, RADIUS_Z, HEIGHT);
            build(placer);
            populate(placer);
        });
    }

    public static boolean hasCurrentLayout(ServerLevel level, BlockPos origin) {
        // The four sampled blocks are produced only by the current build. They are the chiseled
        // centre, air at the top and the bottom of a pit cell at (12, 12), and packed ice at the
        // base of the east wall, where x = 55 lies on the ellipse boundary.
        return level.getBlockState(origin.offset(0, 0, 0)).is(Blocks.CHISELED_QUARTZ_BLOCK)
                && level.getBlockState(origin.offset(12, 0, 12)).isAir()
                && level.getBlockState(origin.offset(12, -PIT_DEPTH, 12)).isAir()
                && level.getBlockState(origin.offset(RADIUS_X - 1, 1, 0)).is(Blocks.PACKED_ICE);
    }

    private static void buildRecessedPits(ArenaPlacer placer) {
        for (int x = -PIT_RADIUS_X; x <= PIT_RADIUS_X; x++) {
            for (int z = -PIT_RADIUS_Z; z <= PIT_RADIUS_Z; z++) {
                if (!isPitCell(x, z)) continue;
                // Clears each pit column from the pit floor up through y = 0, removing the floor
                // block laid by ellipseFloor.
                placer.fill(x, -PIT_DEPTH, z, x, 0, z, Blocks.AIR.defaultBlockState());
            }
        }
    }

    private static void buildCrossWalkway(ArenaPlacer placer) {
        int outerRadiusX = RADIUS_X - 1;
        int outerRadiusZ = RADIUS_Z - 1;
        for (int x = -PIT_RADIUS_X - 2; x <= PIT_RADIUS_X + 2; x++) {
            for (int z = -PIT_RADIUS_Z - 3; z <= PIT_RADIUS_Z + 3; z++) {
                // Keeps the walkway one block inside the radius used for the wall ring.
                if (!insideEllipse(x, z, outerRadiusX - 1, outerRadiusZ - 1)) continue;
                // Only cells within 4 blocks of either axis are paved, which forms a 9-wide cross;
                // its outer rows at |x| or |z| = 4 use diorite edging.
                if (Math.abs(x) > 4 && Math.abs(z) > 4) continue;
                placer.set(x, 0, z, Math.abs(x) == 4 || Math.abs(z) == 4
                        ? Blocks.POLISHED_DIORITE.defaultBlockState()
                        : Blocks.SMOOTH_QUARTZ.defaultBlockState());
            }
        }
        // Overwrites the centre 9x9 square, including its diorite edges, with chiseled quartz,
        // which hasCurrentLayout later tests for.
        placer.fill(-4, 0, -4, 4, 0, 4, Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState());
        placer.set(0, 0, 0, Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState());
    }

    private static void buildExpandedOutskirts(ArenaPlacer placer) {
        placer.ellipseRing(RADIUS_X - 7, RADIUS_X - 1, 0, PIT_DEPTH - 3,
                Blocks.BLUE_ICE.defaultBlockState());
        // Each outpost gets a 7x7 diorite pad, a 3x3 quartz pillar from y = 1 to y = 6 and a soul
        // lantern on top at y = 7.
        int[][] outposts = {{-40, -36}, {40, -36}, {-40, 36}, {40, 36},
                {-46, 0}, {46, 0}, {0, -54}, {0, 52}};
        for (int[] outpost : outposts) {
            int x = outpost[0];
            int z = outpost[1];
            placer.fill(x - 3, 0, z - 3, x + 3, 0, z + 3,
                    Blocks.POLISHED_DIORITE.defaultBlockState());
            placer.fill(x - 1, 1, z - 1, x + 1, 6, z + 1,
                    Blocks.QUARTZ_PILLAR.defaultBlockState());
            placer.set(x, 7, z, Blocks.SOUL_LANTERN.defaultBlockState());
        }
    }

    private static void buildJaggedIceWalls(ArenaPlacer placer) {
        int radiusX = RADIUS_X - 1;
        int radiusZ = RADIUS_Z - 1;
        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                if (!isEllipseBoundary(x, z, radiusX, radiusZ)) continue;
                // Height is a fixed hash of the position in the range 15 to 21, so the same layout
                // is rebuilt each time. For example, at (55, 0), 1045 mod 7 is 2, giving a height
                // of 17.
                int wallHeight = 15 + Math.floorMod(x * 19 + z * 31, 7);
                placer.fill(x, 1, z, x, wallHeight, z,
                        Blocks.PACKED_ICE.defaultBlockState());
                // Adds blue-ice bands every 5 blocks from a start of 3 to 5. At (55, 0) the start
                // is 3 + 1, so the bands sit at y = 4, 9 and 14.
                for (int y = 3 + Math.floorMod(x + z, 3); y < wallHeight; y += 5) {
                    placer.set(x, y, z, Blocks.BLUE_ICE.defaultBlockState());
                }
                placer.set(x, wallHeight + 1, z,
                        Blocks.SNOW_BLOCK.defaultBlockState());
            }
        }
    }

    private static void buildAncientPerimeter(ArenaPlacer placer) {
        // Ancient gate set into the north wall.
        int northDoorZ = -RADIUS_Z + 3;
        placer.fill(-6, 1, northDoorZ, 6, 9, northDoorZ + 1,
                Blocks.DEEPSLATE_TILES.defaultBlockState());
        placer.fill(-3, 1, northDoorZ - 1, 3, 6, northDoorZ + 2,
                Blocks.IRON_BARS.defaultBlockState());
        placer.fill(-1, 1, northDoorZ - 1, 1, 4, northDoorZ + 3,
                Blocks.AIR.defaultBlockState());
        // Four lantern-topped pillars mark the corners beyond the pits at (±38, ±42).
        for (int[] pillar : new int[][] {{-38, -42}, {38, -42}, {-38, 42}, {38, 42}}) {
            placer.fill(pillar[0] - 1, 1, pillar[1] - 1,
                    pillar[0] + 1, 8, pillar[1] + 1,
                    Blocks.QUARTZ_PILLAR.defaultBlockState());
            placer.set(pillar[0], 9, pillar[1], Blocks.SOUL_LANTERN.defaultBlockState());
        }
    }

    /** Four recessed pits separated by a cross-shaped stone spine. */
    private static boolean isPitCell(int x, int z) {
        // Cells within 5 blocks of either axis are never pit. The spine is therefore 11 wide, and
        // the unpaved rows at |x| or |z| = 5 keep their ellipseFloor block.
        if (Math.abs(x) < 6 || Math.abs(z) < 6) return false;
        if (!insideEllipse(x, z, PIT_RADIUS_X, PIT_RADIUS_Z)) return false;
        return true;
    }

    private static boolean isEllipseBoundary(int x, int z, int radiusX, int radiusZ) {
        if (!insideEllipse(x, z, radiusX, radiusZ)) return false;
        // A cell is on the boundary when it is inside the ellipse and at least one of its four
        // edge neighbours is outside, which gives a wall one block thick.
        return !insideEllipse(x - 1, z, radiusX, radiusZ)
                || !insideEllipse(x + 1, z, radiusX, radiusZ)
                || !insideEllipse(x, z - 1, radiusX, radiusZ)
                || !insideEllipse(x, z + 1, radiusX, radiusZ);
    }

    private static boolean insideEllipse(int x, int z, int radiusX, int radiusZ) {
        double nx = x / (double) radiusX;
        double nz = z / (double) radiusZ;
        return nx * nx + nz * nz <= 1.0;
    }

    private static AABB arenaBounds(BlockPos origin) {
        // Extends 2 blocks below the pit floor and 2 above the hall height. The +1.0 on each upper
        // side covers the full last block.
        return new AABB(origin.getX() - RADIUS_X, origin.getY() - PIT_DEPTH - 2, origin.getZ() - RADIUS_Z,
                origin.getX() + RADIUS_X + 1.0, origin.getY() + HEIGHT + 2.0, origin.getZ() + RADIUS_Z + 1.0);
    }

    private static int phaseFor(OsrsNpcEntity boss) {
        // A non-positive max health is treated as full health, giving phase 0. Bands are exclusive
        // at their upper edges: exactly 80% health is phase 1, and 50% is phase 2.
        double ratio = boss.getMaxHealth() <= 0 ? 1.0 : boss.getHealth() / boss.getMaxHealth();
        if (ratio > 0.8) return 0;
        if (ratio > 0.6) return 1;
        if (ratio > 0.4) return 2;
        if (ratio > 0.2) return 3;
        return 4;
    }

    private static void announcePhase(ServerLevel level, OsrsNpcEntity boss, int phase) {
        String phaseName = switch (phase) {
            case 0 -> "Smoke";
            case 1 -> "Shadow";
            case 2 -> "Blood";
            case 3 -> "Ice";
            default -> "Zaros";
        };
        Component message = Component.literal("Nex enters the " + phaseName + " phase!")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
        // Reaches living players in a box extending 52 blocks from the boss, not a sphere.
        for (ServerPlayer player : nearbyPlayers(level, boss, 52.0)) player.sendSystemMessage(message);
        level.playSound(null, boss.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE, 0.75F, 0.9F + phase * 0.04F);
    }

    private static void smokeSpecial(ServerLevel level, OsrsNpcEntity boss, ServerPlayer target) {
        if (target == null) return;
        target.hurt(boss.damageSources().mobAttack(boss), 7.0F);
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0));
        level.sendParticles(ParticleTypes.LARGE_SMOKE, target.getX(), target.getY() + 1.0, target.getZ(),
                36, 1.8, 1.0, 1.8, 0.03);
    }

    private static void shadowSpecial(ServerLevel level, OsrsNpcEntity boss, ServerPlayer target) {
        if (target == null) return;
        target.hurt(boss.damageSources().mobAttack(boss), 9.0F);
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 70, 0));
        level.sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY() + 1.0, target.getZ(),
                48, 2.4, 1.2, 2.4, 0.08);
    }

    private static void bloodSpecial(ServerLevel level, OsrsNpcEntity boss, ServerPlayer target) {
        if (target != null) target.hurt(boss.damageSources().mobAttack(boss), 8.0F);
        // The heal and the reaver call happen even without a player target.
        boss.heal(18.0F);
        spawnBloodReavers(level, boss, target, 2);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, boss.getX(), boss.getY() + 2.0, boss.getZ(),
                40, 3.0, 1.5, 3.0, 0.05);
    }

    private static void spawnBloodReavers(ServerLevel level, OsrsNpcEntity boss, ServerPlayer target, int requested) {
        // Reavers are counted in a box around the boss's current bounding box, not around the
        // arena origin, so ones outside that box do not count towards the cap.
        AABB arena = boss.getBoundingBox().inflate(RADIUS_X, 12.0, RADIUS_Z);
        int existing = level.getEntitiesOfClass(OsrsNpcEntity.class, arena,
                npc -> npc.getType() == OsrsGeneratedContent.BLOOD_REAVER.get() && npc.isAlive()).size();
        // Caps the live total at 5. For example, with 4 alive and 3 requested only 1 spawns; if
        // the count is already 5 or more, the limit is zero or negative and the loop does not run.
        int count = Math.min(Math.max(0, requested), MAX_BLOOD_REAVERS - existing);
        int[][] walkwayOffsets = {{-3, 6}, {3, 6}, {-3, -6}, {3, -6}, {0, 10}};
        for (int i = 0; i < count; i++) {
            OsrsNpcEntity reaver = (OsrsNpcEntity) OsrsGeneratedContent.BLOOD_REAVER.get().create(level);
            if (reaver == null) continue;
            // Indexing from the existing count spreads new reavers over different slots. With 2
            // alive, the first new one takes slot 2 at (-3, -6) from the boss.
            int[] offset = walkwayOffsets[(existing + i) % walkwayOffsets.length];
            reaver.moveTo(boss.getX() + offset[0], boss.getY(), boss.getZ() + offset[1],
                    boss.getYRot(), 0.0F);
            // Prevents the spawned reavers from despawning on their own.
            reaver.setPersistenceRequired();
            if (target != null) reaver.setTarget(target);
            level.addFreshEntity(reaver);
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, reaver.getX(), reaver.getY() + 1.0,
                    reaver.getZ(), 24, 0.8, 1.0, 0.8, 0.03);
        }
    }

    private static void iceSpecial(ServerLevel level, OsrsNpcEntity boss, ServerPlayer target) {
        if (target == null) return;
        target.hurt(boss.damageSources().mobAttack(boss), 10.0F);
        // Slowness III for 90 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 90, 2));
        // Raises frozen ticks to at least the freeze threshold without shortening a longer freeze
        // that is already running.
        target.setTicksFrozen(Math.max(target.getTicksFrozen(), target.getTicksRequiredToFreeze()));
        level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + 1.0, target.getZ(),
                54, 2.1, 1.5, 2.1, 0.04);
    }

    private static void zarosSpecial(ServerLevel level, OsrsNpcEntity boss) {
        for (ServerPlayer player : nearbyPlayers(level, boss, 18.0)) {
            player.hurt(boss.damageSources().mobAttack(boss), 12.0F);
            double dx = player.getX() - boss.getX();
            double dz = player.getZ() - boss.getZ();
            // The 0.1 floor avoids dividing by zero when a player stands exactly on the boss's
            // centre. Each player is pushed 0.8 horizontally away from the boss and 0.25 upward.
            double length = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
            player.push(dx / length * 0.8, 0.25, dz / length * 0.8);
        }
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, boss.getX(), boss.getY() + 1.5, boss.getZ(),
                72, 5.0, 2.0, 5.0, 0.08);
    }

    private static List<ServerPlayer> nearbyPlayers(ServerLevel level, OsrsNpcEntity boss, double radius) {
        // Uses a box inflated equally on all axes, and its alive filter drops dead players.
        return level.getEntitiesOfClass(ServerPlayer.class, boss.getBoundingBox().inflate(radius),
                LivingEntity::isAlive);
    }
}
