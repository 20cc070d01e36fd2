/*
 * Builds, repairs and runs the Hueycoatl raid arena in the raid dimension. ensureArena, refresh
 * and a one-time tick check rebuild the arena whenever its stored placement exists but three
 * marker blocks are wrong; rebuilding discards arena NPCs, re-registers protection, then calls
 * build and populate through an ArenaPlacer. populate spawns the boss, and configureBoss writes
 * its anchor, wave state and raid bounds into the boss's persistent data. tickBoss reads that data
 * every tick to pin the boss to the shrine and run a repeating diagonal ground wave that sweeps
 * the platform from south to north and hurts players who do not jump.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Hueycoatl uses repeating diagonal ground waves. */
public final class HueycoatlEncounter {
    public static final String RAID_ID = "hueycoatl_arena";
    /**
     * Half-extents of the arena in X and Z around the origin; they size the clear box, the
     * protection region and the NPC sweep in refresh.
     */
    public static final int RADIUS_X = 44;
    public static final int RADIUS_Z = 54;
    public static final int HEIGHT = 30;
    /**
     * Lands inside the cleared portal passage (air from y 2 to 9, z 48 to 54), four blocks north
     * of the portal frame at z 53.
     */
    public static final BlockPos ENTRY_OFFSET = new BlockPos(0, 2, 49);

    /**
     * Boss spawn offset from the origin; tickBoss subtracts these from the stored anchor to get
     * back to origin-relative coordinates.
     */
    private static final int BOSS_X = 0, BOSS_Y = 3, BOSS_Z = -32;
    private static final int BOSS_PLATFORM_HALF_SIZE = 20;
    private static final int PORTAL_Y = 2, PORTAL_Z = 53;
    /**
     * The wave starts at z 54 and is removed once it passes z -30; at 0.72 blocks per tick that is
     * 118 wave ticks.
     */
    private static final int WAVE_BACK_Z = 54;
    private static final int WAVE_FRONT_Z = -30;
    private static final int WAVE_HALF_WIDTH = 31;
    /**
     * Z shift per block of X along the wave: at x = 30 the lane sits about 9.6 blocks off its
     * centre, rounded to 10 for the floor markings.
     */
    private static final double WAVE_DIAGONAL_SLOPE = 0.32D;
    private static final double WAVE_SPEED = 0.72D;
    private static final double WAVE_HEIGHT = 0.25D;
    /**
     * Iron-bar box in the loot room's east wall (x -26, y 2 to 5, z 33 to 37); its world
     * coordinates are also stored on the boss.
     */
    private static final ArenaPlacer.RaidGate LOOT_ROOM_GATE = new ArenaPlacer.RaidGate(-26, 2, 33, -26, 5, 37);
    private static final ResourceKey<LootTable> RARE_LOOT = lootTable("osrs_arena_rare");
    private static final ResourceKey<LootTable> EPIC_LOOT = lootTable("osrs_arena_epic");
    /**
     * Keys in the boss's persistent data; the marker gates tickBoss, and the anchor keys hold
     * absolute world coordinates.
     */
    private static final String BOSS_MARKER = "anotherscape.hueycoatl_raid_boss";
    private static final String ANCHOR_X = "anotherscape.hueycoatl_anchor_x";
    private static final String ANCHOR_Y = "anotherscape.hueycoatl_anchor_y";
    private static final String ANCHOR_Z = "anotherscape.hueycoatl_anchor_z";
    private static final String WAVE_TICK = "anotherscape.hueycoatl_wave_tick";
    private static final String WAVE_COOLDOWN = "anotherscape.hueycoatl_wave_cooldown";
    private static final String WAVE_DIAGONAL_SIGN = "anotherscape.hueycoatl_wave_diagonal_sign";
    /**
     * Stores the game time before which a player cannot be hit by the wave again.
     */
    private static final String PLAYER_WAVE_IMMUNITY = "anotherscape.hueycoatl_wave_immunity_until";
    /**
     * Passed to spawnRespawningNpcAt; at the standard 20 ticks per second this is ten minutes.
     */
    private static final int RESPAWN_TICKS = 12_000;
    /**
     * Weak keys let a stopped server be collected while still remembering which running servers
     * have already been checked.
     */
    private static final Set<MinecraftServer> MIGRATED_SERVERS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private HueycoatlEncounter() {}

    @SubscribeEvent
    public static void migrateLegacyArena(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs at most once per server, first at tick 120 and then every 100 ticks (220, 320, ...)
        // until a check gets past the level lookup.
        if (MIGRATED_SERVERS.contains(server)
                || server.getTickCount() < 120
                || server.getTickCount() % 100 != 20) {
            return;
        }
        ServerLevel level = server.getLevel(RaidDimension.RAID_LEVEL);
        // No server is recorded here, so a later tick retries if the raid level is not loaded.
        if (level == null) {
            return;
        }
        BlockPos origin = RaidDestination.HUEYCOATL.dimensionOrigin();
        if (RaidProtection.hasPlacement(level, RAID_ID, origin) && !hasCurrentLayout(level, origin)) {
            refresh(level, origin);
        }
        // Marked after any completed check, whether or not a rebuild was needed.
        MIGRATED_SERVERS.add(server);
    }

    public static void ensureArena(ServerLevel level, BlockPos origin) {
        // With no placement record the full schematic is placed; a recorded but stale layout is
        // rebuilt in place instead.
        if (!RaidProtection.hasPlacement(level, RAID_ID, origin)) {
            OsrsArenaSchematic.HUEYCOATL_ARENA.place(level, origin);
        } else if (!hasCurrentLayout(level, origin)) {
            refresh(level, origin);
        }
    }

    public static void refresh(ServerLevel level, BlockPos origin) {
        // The upper bounds get +1 so the box covers the whole last block column; Y extends two
        // blocks beyond the arena both ways.
        AABB bounds = new AABB(origin.getX() - RADIUS_X, origin.getY() - 2,
                origin.getZ() - RADIUS_Z, origin.getX() + RADIUS_X + 1,
                origin.getY() + HEIGHT + 2, origin.getZ() + RADIUS_Z + 1);
        // Removes every arena NPC, including any existing boss, so populate does not leave a
        // second Hueycoatl behind.
        level.getEntitiesOfClass(OsrsNpcEntity.class, bounds).forEach(Entity::discard);
        RaidEvents.runSchematicPlacement(() -> {
            RaidProtection.register(level, RAID_ID, origin, RADIUS_X, RADIUS_Z, HEIGHT,
                    OsrsArenaSchematic.HUEYCOATL_ARENA);
            ArenaPlacer placer = new ArenaPlacer(level, origin, true, RAID_ID, RADIUS_X, RADIUS_Z, HEIGHT);
            // build must run before populate so the boss spawns onto the finished shrine floor.
            build(placer); populate(placer);
        });
    }

    public static boolean hasCurrentLayout(ServerLevel level, BlockPos origin) {
        // Probes three blocks that build places: the sword crossguard above the portal, a
        // loot-room diamond block and the shrine's polished basalt floor. Any mismatch marks the
        // layout as out of date.
        return level.getBlockState(origin.offset(0, 15, PORTAL_Z))
                        .is((Block) OsrsGeneratedContent.RED_DIAMOND_BLOCK.get())
                && level.getBlockState(origin.offset(-38, 1, 29)).is(Blocks.DIAMOND_BLOCK)
                && level.getBlockState(origin.offset(20, 2, -32)).is(Blocks.POLISHED_BASALT);
    }

    public static void build(ArenaPlacer p) {
        // Later placements overwrite earlier ones, so the order of every fill below determines
        // what survives.
        p.clearBox(RADIUS_X, HEIGHT, RADIUS_Z);
        p.rectFloor(RADIUS_X - 1, RADIUS_Z - 1, Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                Blocks.CHISELED_DEEPSLATE.defaultBlockState());
        p.rectWalls(RADIUS_X - 1, RADIUS_Z - 1, 1, 13, Blocks.DEEPSLATE_BRICKS.defaultBlockState());
        // Approach floor leading to the shrine.
        p.fill(-34, 1, -20, 34, 1, 44, Blocks.SMOOTH_BASALT.defaultBlockState());
        // Overwrites most of the basalt fill, leaving a four-block basalt border on each X side
        // and two on each Z side.
        p.fill(-30, 1, -18, 30, 1, 42, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());

        // North boss shrine.
        p.fill(-23, 1, -53, 23, 1, -11, Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState());
        p.fill(-20, 2, -52, 20, 2, -12, Blocks.POLISHED_BASALT.defaultBlockState());
        p.fill(-12, 2, -11, 12, 2, -8, Blocks.CHISELED_DEEPSLATE.defaultBlockState());
        for (int sx : new int[] {-30, -18, 18, 30}) {
            p.fill(sx - 1, 2, -12, sx + 1, 9, -10, Blocks.DEEPSLATE_TILES.defaultBlockState());
            p.set(sx, 6, -11, ((Block) OsrsGeneratedContent.RED_DIAMOND_BLOCK.get()).defaultBlockState());
            p.set(sx, 10, -11, Blocks.SOUL_LANTERN.defaultBlockState());
        }
        // Places eight pillar pairs, at z -14, -6, 2, 10, 18, 26, 34 and 42.
        for (int z = -14; z <= 42; z += 8) {
            p.fill(-33, 2, z, -31, 5, z + 1, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
            p.fill(31, 2, z, 33, 5, z + 1, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
            p.set(-32, 6, z, Blocks.RED_STAINED_GLASS.defaultBlockState());
            p.set(32, 6, z, Blocks.RED_STAINED_GLASS.defaultBlockState());
        }
        p.ellipseRing(39, 48, 2, 1, Blocks.RED_NETHER_BRICKS.defaultBlockState());
        p.ellipsoidDome(0, 0, -2, 43, 51, 28,
                Blocks.DEEPSLATE_TILES.defaultBlockState(),
                Blocks.RED_STAINED_GLASS.defaultBlockState());

        // Floor markings showing the diagonal wave bands, alternating direction.
        int stripe = 0;
        // Draws nine stripes with centres at 44, 36, ... down to -20, alternating slope sign
        // starting at +1; for example, stripe 0 at x = -30 sits at z 44 + round(-9.6) = 34.
        for (int centerZ = 44; centerZ >= -20; centerZ -= 8) {
            int sign = stripe++ % 2 == 0 ? 1 : -1;
            for (int x = -30; x <= 30; x++) {
                int z = centerZ + (int) Math.round(x * WAVE_DIAGONAL_SLOPE * sign);
                p.set(x, 1, z, Blocks.RED_NETHER_BRICKS.defaultBlockState());
            }
        }
        buildPortalEntranceAndSword(p);
        buildLootRoom(p);
    }

    private static void buildPortalEntranceAndSword(ArenaPlacer p) {
        p.fill(-11, 1, 48, -7, 12, 54, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.fill(7, 1, 48, 11, 12, 54, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.fill(-6, 1, 47, 6, 1, 54, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        p.fill(-6, 10, 48, 6, 12, 54, Blocks.CHISELED_DEEPSLATE.defaultBlockState());
        // Carves the passage through the two towers and the lintel placed just above it.
        p.fill(-6, 2, 48, 6, 9, 54, Blocks.AIR.defaultBlockState());
        for (int x : new int[] {-9, 9}) {
            p.set(x, 6, 48, ((Block) OsrsGeneratedContent.RED_DIAMOND_BLOCK.get()).defaultBlockState());
            p.set(x, 9, 51, Blocks.SOUL_LANTERN.defaultBlockState());
        }
        // The frame base is the same relative position that portalBottom returns, facing the same
        // way that portalFacing reports.
        RedDiamondPortalGateway.buildFrame(
                (rel, state) -> p.set(rel.getX(), rel.getY(), rel.getZ(), state),
                new BlockPos(0, PORTAL_Y, PORTAL_Z), portalFacing());
        p.fill(-10, 7, 53, 10, 7, 53, ((Block) OsrsGeneratedContent.RED_DIAMOND_BLOCK.get()).defaultBlockState());
        p.fill(-8, 6, 52, -3, 6, 54, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        p.fill(3, 6, 52, 8, 6, 54, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());

        // Red diamond sword standing above the portal.
        p.set(-10, 8, 53, ((Block) OsrsGeneratedContent.RED_DIAMOND_BLOCK.get()).defaultBlockState());
        p.set(10, 8, 53, ((Block) OsrsGeneratedContent.RED_DIAMOND_BLOCK.get()).defaultBlockState());
        // The blade column stands directly on the crossbar at y 7, with a blackstone backing one
        // block south of it.
        p.fill(-1, 8, 53, 1, 14, 53, ((Block) OsrsGeneratedContent.RED_DIAMOND_BLOCK.get()).defaultBlockState());
        p.fill(0, 8, 52, 0, 14, 52, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        // Crossguard; its centre block at (0, 15, 53) is one of the hasCurrentLayout probes.
        p.fill(-2, 15, 53, 2, 15, 53, ((Block) OsrsGeneratedContent.RED_DIAMOND_BLOCK.get()).defaultBlockState());
        p.set(0, 16, 53, Blocks.SOUL_LANTERN.defaultBlockState());
    }

    private static void buildLootRoom(ArenaPlacer p) {
        p.fill(-42, 1, 25, -26, 1, 43, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        p.fill(-42, 2, 25, -26, 9, 25, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.fill(-42, 2, 43, -26, 9, 43, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.fill(-42, 2, 26, -42, 9, 42, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.fill(-26, 2, 26, -26, 9, 42, Blocks.DEEPSLATE_TILES.defaultBlockState());
        p.fill(-42, 10, 25, -26, 10, 43, Blocks.CHISELED_DEEPSLATE.defaultBlockState());
        // Hollow out the room interior.
        p.fill(-41, 2, 26, -27, 9, 42, Blocks.AIR.defaultBlockState());
        // Replaces part of the east wall with bars, so the room is shut from the arena until those
        // blocks change.
        p.fill(LOOT_ROOM_GATE.minX(), LOOT_ROOM_GATE.minY(), LOOT_ROOM_GATE.minZ(),
                LOOT_ROOM_GATE.maxX(), LOOT_ROOM_GATE.maxY(), LOOT_ROOM_GATE.maxZ(),
                Blocks.IRON_BARS.defaultBlockState());
        // Extends the floor one block past the wall, through the gate opening.
        p.fill(-30, 1, 33, -25, 1, 37, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        for (int z : new int[] {28, 34, 40}) {
            p.fill(-42, 4, z, -42, 6, z + 1, Blocks.RED_STAINED_GLASS.defaultBlockState());
        }
        // Diamond and emerald blocks sit under the chests; the one at (-38, 1, 29) is also a
        // hasCurrentLayout probe.
        p.set(-38, 1, 29, Blocks.DIAMOND_BLOCK.defaultBlockState());
        p.set(-30, 1, 29, Blocks.DIAMOND_BLOCK.defaultBlockState());
        p.set(-38, 1, 39, Blocks.EMERALD_BLOCK.defaultBlockState());
        p.set(-30, 1, 39, Blocks.EMERALD_BLOCK.defaultBlockState());
        // The rare chests on the south side face south and the epic chests on the north side face
        // north, so each pair faces the nearer end wall.
        p.lootChest(-38, 2, 29, Direction.SOUTH, RARE_LOOT);
        p.lootChest(-30, 2, 29, Direction.SOUTH, RARE_LOOT);
        p.lootChest(-38, 2, 39, Direction.NORTH, EPIC_LOOT);
        p.lootChest(-30, 2, 39, Direction.NORTH, EPIC_LOOT);
    }

    public static void populate(ArenaPlacer p) {
        OsrsNpcEntity boss = p.spawnRespawningNpcAt(OsrsGeneratedContent.HUEYCOATL::get,
                BOSS_X, BOSS_Y, BOSS_Z, 8, RESPAWN_TICKS);
        // Without a boss there is nothing to configure, so the primary-boss tag is skipped too.
        if (boss == null) {return;}
        // p.pos(0, 0, 0) supplies the world position of the arena origin for the anchor and
        // raid-bound calculations.
        configureBoss(boss, p.pos(0, 0, 0));
        boss.getPersistentData().putBoolean("anotherscapeArenaPrimaryBoss", true);
    }

    public static BlockPos portalBottom(BlockPos origin) {return origin.offset(0, PORTAL_Y, PORTAL_Z);}

    /** Direction the portal frame faces. */
    public static Direction portalFacing() {return Direction.NORTH;}

    public static void tickBoss(OsrsNpcEntity hueycoatl) {
        CompoundTag data = hueycoatl.getPersistentData();
        // Only bosses set up by configureBoss, and only on the server side, run the encounter
        // logic.
        if (!data.getBoolean(BOSS_MARKER) || !(hueycoatl.level() instanceof ServerLevel level)) {
            return;
        }
        // The boss is pinned every tick, even without a target, so it never drifts from the
        // shrine.
        lockToShrine(hueycoatl, data);
        // Without a live target, neither the cooldown nor a wave in progress advances; both resume
        // from where they stopped.
        if (hueycoatl.getTarget() == null || !hueycoatl.getTarget().isAlive()) {
            return;
        }
        int tick = data.getInt(WAVE_TICK);
        // A tick of zero means no wave is running, so the cooldown counts down and a new wave
        // starts when it reaches zero.
        if (tick <= 0) {
            int ready = data.getInt(WAVE_COOLDOWN);
            if (ready > 0) {data.putInt(WAVE_COOLDOWN, ready - 1); return;}
            data.putInt(WAVE_TICK, 1);
            // The next gap is 190 to 260 ticks, but it only begins counting once this wave has
            // finished, because the countdown runs only while the tick value is zero.
            data.putInt(WAVE_COOLDOWN, 190 + hueycoatl.getRandom().nextInt(71));
            int signs = data.getInt(WAVE_DIAGONAL_SIGN);
            // Flips the lane direction on each wave: the stored value starts at 0, so the first
            // wave uses -1, then 1, then -1, and so on.
            data.putInt(WAVE_DIAGONAL_SIGN, signs >= 0 ? -1 : 1);
            hueycoatl.triggerBossAttackAnimation();
            level.playSound(null, hueycoatl.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.HOSTILE, 1.0F, 0.72F);
            for (ServerPlayer player : playersOnPlatform(level, data)) {
                player.displayClientMessage(Component.literal(
                        "Hueycoatl sends a diagonal ground wave from behind - jump!").withStyle(
                        ChatFormatting.RED, ChatFormatting.BOLD), true);
            }
            return;
        }

        // World Z of the wave centre: anchor Z minus BOSS_Z is origin Z + 0.5, so at tick 1 the
        // wave sits at origin Z + 54.5, and at tick 11 it has moved 7.2 blocks north.
        double travel = (tick - 1) * WAVE_SPEED;
        double waveZ = data.getDouble(ANCHOR_Z) - BOSS_Z + WAVE_BACK_Z - travel;
        // baseY is origin Y + 2, the shrine and approach walking surface, and the wave is drawn a
        // quarter block above it.
        double baseY = data.getDouble(ANCHOR_Y) - BOSS_Y + 2;
        double waveY = baseY + WAVE_HEIGHT;
        double anchorX = data.getDouble(ANCHOR_X) - BOSS_X;
        int diagonalSign = data.getInt(WAVE_DIAGONAL_SIGN) < 0 ? -1 : 1;

        for (int x = -WAVE_HALF_WIDTH; x <= WAVE_HALF_WIDTH; x++) {
            double particleZ = waveZ + x * WAVE_DIAGONAL_SLOPE * diagonalSign;
            // Only every other column gets a spark, and the parity flips each tick, so the line
            // appears to shimmer; negative odd sums give -1 in Java and are skipped.
            if ((x + tick) % 2 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, anchorX + x + 0.5D, waveY, particleZ,
                        1, 0.08D, 0.02D, 0.08D, 0.0D);
            }
        }
        // Adds a spread of crit particles around the wave centre to thicken the band.
        level.sendParticles(ParticleTypes.CRIT, anchorX, waveY, waveZ,
                18, WAVE_HALF_WIDTH * 0.55D, 0.02D, 5.456D, 0.0D);

        long now = level.getGameTime();
        for (ServerPlayer player : playersOnPlatform(level, data)) {
            double sideX = player.getX() - anchorX;
            // Players beyond the 31-block half-width are outside the lane.
            if (Math.abs(sideX) > WAVE_HALF_WIDTH) {continue;}
            // Example: sideX = 10 with sign 1 puts the lane 3.2 blocks south of waveZ, and a hit
            // needs the player within 0.9 blocks of it.
            double laneZ = waveZ + sideX * WAVE_DIAGONAL_SLOPE * diagonalSign;
            if (Math.abs(player.getZ() - laneZ) > 0.90D) {continue;}
            // Standing players are hit; a player more than 0.33 blocks above the walking surface
            // has jumped clear.
            if (player.getY() > baseY + WAVE_HEIGHT + 0.08D) {continue;}
            if (player.getPersistentData().getLong(PLAYER_WAVE_IMMUNITY) > now) {continue;}
            // The band passes a player in about three ticks, so the 12-tick immunity allows one
            // hit per pass.
            player.getPersistentData().putLong(PLAYER_WAVE_IMMUNITY, now + 12);
            player.hurt(hueycoatl.damageSources().mobAttack(hueycoatl), 12.0F);
            // Knocks the player up and towards negative Z, the direction the wave travels.
            player.push(0.0D, 0.35D, -0.75D);
        }
        // Example: tick 117 gives 54 - 83.52 = -29.52 and the wave continues; tick 118 gives
        // -30.24 and the wave is cleared.
        if (WAVE_BACK_Z - travel <= WAVE_FRONT_Z) {
            data.remove(WAVE_TICK);
        } else {
            data.putInt(WAVE_TICK, tick + 1);
        }
    }

    private static void configureBoss(OsrsNpcEntity boss, BlockPos origin) {
        CompoundTag data = boss.getPersistentData();
        data.putBoolean(BOSS_MARKER, true);
        // The +0.5 centres the boss on its block in X and Z; Y stays on the block surface, and no
        // gravity holds it there.
        data.putDouble(ANCHOR_X, origin.getX() + BOSS_X + 0.5D);
        data.putDouble(ANCHOR_Y, origin.getY() + BOSS_Y);
        data.putDouble(ANCHOR_Z, origin.getZ() + BOSS_Z + 0.5D);
        // The first wave comes after 120 ticks with a live target.
        data.putInt(WAVE_COOLDOWN, 120);
        data.putString("anotherscapeRaidId", RAID_ID);
        data.putInt("anotherscapeRaidStage", 0);
        data.putInt("anotherscapeRaidOriginX", origin.getX());
        data.putInt("anotherscapeRaidOriginY", origin.getY());
        data.putInt("anotherscapeRaidOriginZ", origin.getZ());
        data.putInt("anotherscapeRaidRadiusX", RADIUS_X);
        data.putInt("anotherscapeRaidRadiusZ", RADIUS_Z);
        data.putInt("anotherscapeRaidHeight", HEIGHT);
        // Stores the loot-room gate box in world coordinates by adding the origin to the relative
        // gate bounds.
        data.putInt("anotherscapeRaidUnlockMinX", origin.getX() + LOOT_ROOM_GATE.minX());
        data.putInt("anotherscapeRaidUnlockMinY", origin.getY() + LOOT_ROOM_GATE.minY());
        data.putInt("anotherscapeRaidUnlockMinZ", origin.getZ() + LOOT_ROOM_GATE.minZ());
        data.putInt("anotherscapeRaidUnlockMaxX", origin.getX() + LOOT_ROOM_GATE.maxX());
        data.putInt("anotherscapeRaidUnlockMaxY", origin.getY() + LOOT_ROOM_GATE.maxY());
        data.putInt("anotherscapeRaidUnlockMaxZ", origin.getZ() + LOOT_ROOM_GATE.maxZ());
        boss.setArenaScale(2.0F);
        boss.setNoGravity(true);
        lockToShrine(boss, data);
    }

    private static void lockToShrine(OsrsNpcEntity boss, CompoundTag data) {
        // Stops pathing and motion before teleporting, so nothing carries the boss off its anchor
        // after this call.
        boss.getNavigation().stop();
        boss.setDeltaMovement(0.0D, 0.0D, 0.0D);
        boss.setPos(data.getDouble(ANCHOR_X), data.getDouble(ANCHOR_Y),
                data.getDouble(ANCHOR_Z));
        // Faces the boss south, towards the approach and the portal at positive Z.
        boss.setYRot(Direction.SOUTH.toYRot());
        boss.setYBodyRot(Direction.SOUTH.toYRot());
        boss.setYHeadRot(Direction.SOUTH.toYRot());
    }

    private static List<ServerPlayer> playersOnPlatform(ServerLevel level, CompoundTag data) {
        // Undoes the boss offset, so the box centres on origin X + 0.5, runs from one block below
        // the walking surface to 12 above it, and spans Z from origin - 21.5 to origin + 48.5.
        double anchorX = data.getDouble(ANCHOR_X) - BOSS_X;
        double baseY = data.getDouble(ANCHOR_Y) - BOSS_Y + 2;
        double anchorZ = data.getDouble(ANCHOR_Z) - BOSS_Z;
        AABB bounds = new AABB(anchorX - 36.0D, baseY - 1,
                anchorZ - 22, anchorX + 36.0D, baseY + 12,
                anchorZ + 48);
        // Only living players inside the box are returned.
        return level.getEntitiesOfClass(ServerPlayer.class, bounds, LivingEntity::isAlive);
    }

    private static ResourceKey<LootTable> lootTable(String name) {
        // Resolves to anotherscape:chests/<name>, for example anotherscape:chests/osrs_arena_rare.
        return ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath("anotherscape", "chests/" + name));
    }
}
