/*
 * Scatters floating coloured and white dust orbs around the local player, but only while they are
 * in the spawn hub dimension. Every second unpaused client tick, seven candidate spots are drawn
 * in a ring 7 to 34 blocks from the player. A spot is kept only if it sits below the dome ceiling
 * with clearance, within a band around the player's height, and in two blocks of air. Each kept
 * spot becomes a white or a rainbow cluster of rising particles. The tick counter is the only
 * shared state, and it resets whenever the player is outside the hub or the game is paused.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.world.SpawnDomeModel;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class SpawnHubOrbAmbience {
    /**
     * Spawning runs on every second tick, so seven candidates per pass comes to about 70 attempts
     * per second before rejections.
     */
    private static final int SPAWN_INTERVAL_TICKS = 2;
    private static final int CANDIDATES_PER_PASS = 7;
    /**
     * Horizontal ring around the player in blocks; candidates never land closer than 7 or farther
     * than 34.
     */
    private static final double MIN_HORIZONTAL_DISTANCE = 7.0D;
    private static final double MAX_HORIZONTAL_DISTANCE = 34.0D;
    /**
     * Heights are in blocks above the hub origin, and orbs also stay at least three blocks under
     * the dome ceiling.
     */
    private static final int MIN_HEIGHT_ABOVE_FLOOR = 4;
    private static final int DOME_CLEARANCE = 3;

    private static final Vector3f WHITE = new Vector3f(0.92F, 0.96F, 1.0F);
    private static final Vector3f[] RAINBOW = new Vector3f[] {
        new Vector3f(1.0F, 0.18F, 0.72F),
        new Vector3f(0.62F, 0.22F, 1.0F),
        new Vector3f(0.12F, 0.72F, 1.0F),
        new Vector3f(0.16F, 1.0F, 0.45F),
        new Vector3f(1.0F, 0.88F, 0.15F),
        new Vector3f(1.0F, 0.36F, 0.12F)
    };

    /**
     * Counts ticks spent in the hub; it is reset to zero outside the hub so the two-tick cadence
     * restarts on entry.
     */
    private static int ticks;

    private SpawnHubOrbAmbience() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null || minecraft.isPaused()
                || !level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
            ticks = 0;
            return;
        }

        ticks++;
        if (ticks % SPAWN_INTERVAL_TICKS != 0) {
            return;
        }

        RandomSource random = level.random;
        for (int index = 0; index < CANDIDATES_PER_PASS; index++) {
            spawnNearPlayer(level, player, random);
        }
    }

    private static void spawnNearPlayer(ClientLevel level, LocalPlayer player, RandomSource random) {
        // The square root biases the distance toward the outer edge of the ring; for example, a
        // draw of 0.25 gives sqrt 0.5 and 7 + 0.5 × 27 = 20.5 blocks.
        double angle = random.nextDouble() * (float) (Math.PI * 2.0D);
        double distance = Mth.lerp(Math.sqrt(random.nextDouble()), MIN_HORIZONTAL_DISTANCE,
            MAX_HORIZONTAL_DISTANCE);
        double x = player.getX() + Math.cos(angle) * distance;
        double z = player.getZ() + Math.sin(angle) * distance;
        // The dome model works in coordinates relative to the hub origin, so the world position is
        // shifted before the ceiling lookup.
        int localX = Mth.floor(x) - SpawnHubDimension.HUB_ORIGIN.getX();
        int localZ = Mth.floor(z) - SpawnHubDimension.HUB_ORIGIN.getZ();
        int localCeiling = SpawnDomeModel.ceilingY(localX, localZ);
        // A ceiling of 7 or less leaves no height of at least 4 that is also 3 below the ceiling,
        // so the spot is dropped.
        if (localCeiling <= MIN_HEIGHT_ABOVE_FLOOR + DOME_CLEARANCE) {
            return;
        }

        int localPlayerY = Mth.floor(player.getY()) - SpawnHubDimension.HUB_ORIGIN.getY();
        // The band runs from 7 below to 25 above the player and is clipped to the floor and
        // ceiling limits; for a player at local Y 10 under a ceiling of 40, this gives min 4 and
        // max 35.
        int minimumY = Math.max(MIN_HEIGHT_ABOVE_FLOOR, localPlayerY - 7);
        int maximumY = Math.min(localCeiling - DOME_CLEARANCE, localPlayerY + 25);
        if (maximumY < minimumY) {
            return;
        }

        // The +1 lets y reach the top of the maximum block, so with min 4 and max 35 the height
        // falls in [origin+4, origin+36).
        double y = SpawnHubDimension.HUB_ORIGIN.getY() + minimumY + random.nextDouble()
            * (maximumY - minimumY + 1);
        BlockPos position = BlockPos.containing(x, y, z);
        // Both the block at the orb and the one above it must be air, so orbs do not appear inside
        // terrain.
        if (!level.getBlockState(position).isAir() || !level.getBlockState(position.above()).isAir()) {
            return;
        }

        double bob = 0.004D + random.nextDouble() * 0.008D;
        float scale = 0.85F + random.nextFloat() * 2.35F;
        // About 48% of kept spots become white clusters and the rest rainbow clusters.
        if (random.nextFloat() < 0.48F) {
            spawnWhiteCluster(level, random, x, y, z, bob, scale);
        } else {
            spawnRainbowCluster(level, random, x, y, z, bob, scale);
        }
    }

    private static void spawnWhiteCluster(
        ClientLevel level,
        RandomSource random,
        double x,
        double y,
        double z,
        double bob,
        float scale
    ) {
        level.addParticle(new DustParticleOptions(WHITE, scale), x, y, z, 0.0D, bob, 0.0D);
        level.addParticle(ParticleTypes.GLOW, x, y, z, drift(random), bob, drift(random));
        if (random.nextBoolean()) {
            addSatellite(level, new DustParticleOptions(WHITE, scale * 0.48F), random, x, y, z, bob);
        }
    }

    private static void spawnRainbowCluster(
        ClientLevel level,
        RandomSource random,
        double x,
        double y,
        double z,
        double bob,
        float scale
    ) {
        int colorIndex = random.nextInt(RAINBOW.length);
        Vector3f from = RAINBOW[colorIndex];
        // The fade target is two colours further on and wraps around, so index 5 fades into index
        // 1.
        Vector3f to = RAINBOW[(colorIndex + 2) % RAINBOW.length];
        level.addParticle(new DustColorTransitionOptions(from, to, scale), x, y, z, 0.0D, bob, 0.0D);

        // One to three satellites are added, tinted with the next colours in the cycle and growing
        // in size: 0.34, 0.42 and 0.50 of the main scale.
        int satellites = 1 + random.nextInt(3);
        for (int index = 0; index < satellites; index++) {
            Vector3f color = RAINBOW[(colorIndex + index + 1) % RAINBOW.length];
            addSatellite(level, new DustParticleOptions(color, scale * (0.34F + index * 0.08F)),
                random, x, y, z, bob);
        }

        if (random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.GLOW, x, y, z, drift(random), bob, drift(random));
        }
    }

    private static void addSatellite(
        ClientLevel level,
        DustParticleOptions particle,
        RandomSource random,
        double x,
        double y,
        double z,
        double bob
    ) {
        // Each axis is offset by up to ±0.35 blocks, so satellites cluster within a 0.7-block cube
        // around the main orb.
        double ox = (random.nextDouble() - 0.5D) * 0.7D;
        double oy = (random.nextDouble() - 0.5D) * 0.7D;
        double oz = (random.nextDouble() - 0.5D) * 0.7D;
        level.addParticle(particle, x + ox, y + oy, z + oz, drift(random), bob, drift(random));
    }

    private static double drift(RandomSource random) {
        // Gives a sideways speed between -0.003 and +0.003, which is slow next to the upward bob
        // of 0.004 to 0.012.
        return (random.nextDouble() - 0.5D) * 0.006D;
    }
}
