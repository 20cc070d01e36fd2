/*
 * Runs Zuk's moving shield in the Inferno as an entity whose X position is computed from elapsed
 * game time rather than from stored motion. Each ensure or tick records a start tick on Zuk,
 * discards stray or outdated shields, spawns one if none exists and moves it to the point
 * movingCenterX gives. intercepts reuses the same geometry to test whether a Zuk projectile
 * crosses the shield plane. destroy and clear delete the entity along with tagged block displays.
 * Progress and the destroyed flag live in persistent data tags on Zuk.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.ZukShieldEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Manages Zuk's travelling shield in the Inferno.
 */
public final class ZukShieldEncounter {
    private static final String LEGACY_DISPLAY_TAG = "anotherscapeZukShield";
    /**
     * A shield is kept only when this tag holds SHIELD_VERSION; any other value, including a
     * missing tag read as 0, causes it to be discarded and replaced.
     */
    private static final String SHIELD_VERSION_TAG = "anotherscapeZukShieldVersion";
    /**
     * Game time at which the shield route begins; it is set once on Zuk, so the position keeps
     * advancing from the same origin.
     */
    private static final String START_TICK_TAG = "anotherscapeZukShieldStartTick";
    /**
     * Once this is true on Zuk, ensure and intercepts treat the shield as gone, and each ensure
     * repeats the removal.
     */
    private static final String DESTROYED_TAG = "anotherscapeZukShieldDestroyed";
    private static final int SHIELD_VERSION = 4;

    /**
     * Map columns between which the shield center travels; their midpoint also anchors the shield
     * search box and the fallback entry column.
     */
    private static final int MIN_CENTER_OSRS_X = 2265;
    private static final int MAX_CENTER_OSRS_X = 2278;
    /** Map row the shield travels along. */
    private static final int SHIELD_OSRS_Y = 5359;
    /** Map row of the prepared player entry. */
    private static final int ENTRY_OSRS_Y = 5356;
    private static final double SHIELD_WIDTH = 18.0D;
    private static final double SHIELD_HEIGHT = 18.0D;
    /** How far the shield base sits below the floor surface. */
    private static final double SHIELD_EMBED_DEPTH = 1.0D;
    /** Horizontal offset of the lava splashes on each side of the shield. */
    private static final double LAVA_SPLASH_SIDE_OFFSET = 5.0D;
    /**
     * Splashes appear only on shield ticks divisible by this value, so on every other tick.
     */
    private static final int MOVEMENT_EFFECT_INTERVAL_TICKS = 2;
    /**
     * Shield speed along X; a full cycle takes routeLength divided by this many ticks.
     */
    private static final double BLOCKS_PER_TICK = 0.25D;

    private ZukShieldEncounter() {
    }

    /**
     * Creates the shield if needed, discards stale copies, and moves it along its route.
     */
    static void ensure(OsrsNpcEntity zuk) {
        if (!(zuk.level() instanceof ServerLevel level) || !isEncounterZuk(zuk)) {
            return;
        }

        CompoundTag persistentData = zuk.getPersistentData();
        // Checked before the start tick and alive checks, so a destroyed shield is never
        // recreated.
        if (persistentData.getBoolean(DESTROYED_TAG)) {
            removeShields(level);
            return;
        }
        if (!persistentData.contains(START_TICK_TAG)) {
            persistentData.putLong(START_TICK_TAG, level.getGameTime());
        }
        if (!zuk.isAlive()) {
            removeShields(level);
            return;
        }
        removeLegacyDisplays(level);

        ShieldGeometry geometry = geometry(level, zuk);
        List<ZukShieldEntity> shields = findShields(level);
        ZukShieldEntity shield = null;
        // Keeps the first shield carrying the current version and discards duplicates and older
        // versions, leaving at most one shield in the search box.
        for (ZukShieldEntity candidate : shields) {
            if (shield == null
                    && candidate.getPersistentData().getInt(SHIELD_VERSION_TAG) == SHIELD_VERSION) {
                shield = candidate;
            } else {
                candidate.discard();
            }
        }
        if (shield == null) {
            shield = createShield(level, geometry);
        }
        // Entity creation can return null; in that case nothing moves on this call and the next
        // call retries.
        if (shield == null) {
            return;
        }

        moveShield(shield, geometry);
    }

    static void tick(OsrsNpcEntity zuk) {
        ensure(zuk);
    }

    static BlockPos preparedEntry(ServerLevel level) {
        // Without a shield the route midpoint is used, which is also where a new shield stands at
        // age 0.
        ZukShieldEntity shield = findShields(level).stream().findFirst().orElse(null);
        double centerX = shield == null ? (blockCenterX(MIN_CENTER_OSRS_X) + blockCenterX(MAX_CENTER_OSRS_X)) * 0.5D
                : shield.getX();
        int osrsX = OsrsMapData.osrsX(Mth.floor(centerX));
        BlockPos floor = OsrsMapTraversal.prepareCoordinate(
                level, osrsX, ENTRY_OSRS_Y, 0);
        // Height and depth come from the prepared map coordinate, but X keeps the shield's own
        // block so the entry lines up with the shield.
        return new BlockPos(Mth.floor(centerX), floor.getY(), floor.getZ());
    }

    /**
     * Returns whether a projectile fired by Zuk crosses the shield, playing block effects when it does.
     */
    public static boolean intercepts(MagicProjectile projectile, Vec3 impact) {
        if (!(projectile.level() instanceof ServerLevel level)
                || !(projectile.getOwner() instanceof OsrsNpcEntity zuk)
                || !isEncounterZuk(zuk) || !zuk.isAlive()
                || zuk.getPersistentData().getBoolean(DESTROYED_TAG)
                || findShields(level).isEmpty()) {
            return false;
        }

        ShieldGeometry geometry = geometry(level, zuk);
        Vec3 origin = zuk.getEyePosition();
        double travelZ = impact.z - origin.z;
        // A path with almost no Z travel runs parallel to the shield plane and cannot cross it.
        if (Math.abs(travelZ) < 0.0001D) {
            return false;
        }
        // Fraction of the path at which it reaches the shield plane; for example, eye Z 0, impact
        // Z 10 and shield Z 4 give 0.4. Values outside the open range 0 to 1 mean the plane lies
        // behind Zuk or beyond the impact.
        double progress = (geometry.z() - origin.z) / travelZ;
        if (progress <= 0.0D || progress >= 1.0D) {
            return false;
        }
        // The point where the path meets the plane must fall inside the box edges, inclusive, to
        // count as blocked.
        double crossingX = Mth.lerp(progress, origin.x, impact.x);
        double crossingY = Mth.lerp(progress, origin.y, impact.y);
        if (crossingX < geometry.minX() || crossingX > geometry.maxX()
                || crossingY < geometry.minY() || crossingY > geometry.maxY()) {
            return false;
        }

        level.sendParticles(ParticleTypes.FLAME, crossingX, crossingY, geometry.z(),
                18, 0.55D, 0.75D, 0.15D, 0.03D);
        level.sendParticles(ParticleTypes.LAVA, crossingX, crossingY, geometry.z(),
                5, 0.35D, 0.45D, 0.1D, 0.01D);
        level.playSound(null, BlockPos.containing(crossingX, crossingY, geometry.z()),
                SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0F, 0.72F);
        return true;
    }

    private static ShieldGeometry geometry(ServerLevel level, OsrsNpcEntity zuk) {
        long startTick = zuk.getPersistentData().getLong(START_TICK_TAG);
        // Clamped so that a start tick later than the current game time holds the shield at the
        // route start instead of producing a negative age.
        long age = Math.max(0L, level.getGameTime() - startTick);
        double centerX = movingCenterX(age);
        double z = blockCenterZ(SHIELD_OSRS_Y);

        int floorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                OsrsMapData.forServer(level.getServer()), 0,
                Mth.floor(centerX), Mth.floor(z));
        // Integer.MIN_VALUE marks a column with no reconstructed surface, so Zuk's own height is
        // used; otherwise the surface is the top of the returned block.
        double surfaceY = floorY == Integer.MIN_VALUE ? zuk.getY() : floorY + 1.0D;
        double minY = surfaceY - SHIELD_EMBED_DEPTH;
        return new ShieldGeometry(
                centerX - SHIELD_WIDTH * 0.5D, centerX + SHIELD_WIDTH * 0.5D,
                minY, minY + SHIELD_HEIGHT, z);
    }

    private static double movingCenterX(long age) {
        double minimum = blockCenterX(MIN_CENTER_OSRS_X);
        double maximum = blockCenterX(MAX_CENTER_OSRS_X);
        double middle = (minimum + maximum) * 0.5D;
        double halfSpan = maximum - middle;
        // One cycle goes from the middle to the maximum, back across to the minimum, then to the
        // middle again: one, two and one half-spans.
        double routeLength = halfSpan * 4.0D;
        // Example with a half-span of 6.5: the route is 26, and age 40 gives distance 10, which
        // falls in the second leg, so the center is maximum minus 3.5.
        double distance = (age * BLOCKS_PER_TICK) % routeLength;
        if (distance <= halfSpan) {
            return middle + distance;
        }
        if (distance <= halfSpan * 3.0D) {
            return maximum - (distance - halfSpan);
        }
        return minimum + (distance - halfSpan * 3.0D);
    }

    private static ZukShieldEntity createShield(ServerLevel level, ShieldGeometry geometry) {
        ZukShieldEntity shield = ModEntities.ZUK_SHIELD.get().create(level);
        if (shield == null) {
            return null;
        }
        // Tagged before spawning so the next ensure recognises it as current instead of discarding
        // it.
        shield.getPersistentData().putInt(SHIELD_VERSION_TAG, SHIELD_VERSION);
        setShieldPosition(shield, geometry);
        level.addFreshEntity(shield);
        return shield;
    }

    private static void moveShield(ZukShieldEntity shield, ShieldGeometry geometry) {
        double x = (geometry.minX() + geometry.maxX()) * 0.5D;
        double y = geometry.minY();
        double z = geometry.z();
        // A move shorter than a thousandth of a block is skipped, which also suppresses splashes
        // while the shield is still.
        if (shield.position().distanceToSqr(x, y, z) < 0.000001D) {
            return;
        }
        // Splashes run before setPos because they measure movement against the shield's old X.
        emitLavaSplashes(shield, x, y, z);
        shield.setPos(x, y, z);
        shield.hasImpulse = true;
    }

    private static void emitLavaSplashes(ZukShieldEntity shield, double x, double y, double z) {
        if (!(shield.level() instanceof ServerLevel level)
                || shield.tickCount % MOVEMENT_EFFECT_INTERVAL_TICKS != 0) {
            return;
        }
        double movementX = x - shield.getX();
        if (Math.abs(movementX) < 0.0001D) {
            return;
        }
        // The surface lies one block above the shield base.
        double surfaceY = y + 1.0D;
        level.sendParticles(ParticleTypes.LAVA, x - LAVA_SPLASH_SIDE_OFFSET,
                surfaceY + 0.08D, z, 3, 0.5D, 0.12D, 0.3D, 0.035D);
        level.sendParticles(ParticleTypes.LAVA, x + LAVA_SPLASH_SIDE_OFFSET,
                surfaceY + 0.08D, z, 3, 0.5D, 0.12D, 0.3D, 0.035D);
    }

    private static void setShieldPosition(ZukShieldEntity shield, ShieldGeometry geometry) {
        shield.setPos((geometry.minX() + geometry.maxX()) * 0.5D, geometry.minY(), geometry.z());
    }

    private static List<ZukShieldEntity> findShields(ServerLevel level) {
        double centerX = (blockCenterX(MIN_CENTER_OSRS_X) + blockCenterX(MAX_CENTER_OSRS_X)) * 0.5D;
        double z = blockCenterZ(SHIELD_OSRS_Y);
        // Searches 64 blocks either side of the route midpoint in X, 24 in Z and the full build
        // height; shields outside this box are not found, counted or removed.
        return level.getEntitiesOfClass(
                ZukShieldEntity.class,
                new AABB(
                        centerX - 64.0D,
                        level.getMinBuildHeight(),
                        z - 24.0D,
                        centerX + 64.0D,
                        level.getMaxBuildHeight(),
                        z + 24.0D));
    }

    private static void removeLegacyDisplays(ServerLevel level) {
        double centerX = (blockCenterX(MIN_CENTER_OSRS_X)
                + blockCenterX(MAX_CENTER_OSRS_X)) * 0.5D;
        double z = blockCenterZ(SHIELD_OSRS_Y);
        // Only block displays carrying the legacy boolean tag are discarded; other displays in the
        // same box stay.
        level.getEntitiesOfClass(Display.BlockDisplay.class, new AABB(
                        centerX - 64.0D, level.getMinBuildHeight(), z - 24.0D,
                        centerX + 64.0D, level.getMaxBuildHeight(), z + 24.0D),
                        entity -> entity.getPersistentData().getBoolean(LEGACY_DISPLAY_TAG))
                .forEach(Entity::discard);
    }

    private static void removeShields(ServerLevel level) {
        // Also used by clear and destroy, so one call removes every shield in the search box
        // together with the legacy displays.
        findShields(level).forEach(Entity::discard);
        removeLegacyDisplays(level);
    }

    static void clear(ServerLevel level) {
        removeShields(level);
    }

    static Vec3 currentPosition(ServerLevel level) {
        return findShields(level).stream()
                .findFirst()
                .map(shield -> shield.position())
                .orElse(null);
    }

    static void destroy(OsrsNpcEntity zuk) {
        // The flag is set even without a server level, so later ensure and intercepts calls still
        // see the shield as destroyed.
        zuk.getPersistentData().putBoolean(DESTROYED_TAG, true);
        if (zuk.level() instanceof ServerLevel level) {
            removeShields(level);
        }
    }

    private static boolean isEncounterZuk(OsrsNpcEntity npc) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        // Accepts any registry namespace with the path tzkal_zuk, but also requires the raid id
        // tag to be the Inferno's, so a Zuk spawned outside that raid gets no shield.
        return key != null && "tzkal_zuk".equals(key.getPath())
                && RaidDestination.THE_INFERNO.raidId()
                .equals(npc.getPersistentData().getString("anotherscapeRaidId"));
    }

    private static double blockCenterX(int osrsX) {
        return OsrsMapData.minecraftCenterX(osrsX) + 0.5D;
    }

    private static double blockCenterZ(int osrsY) {
        return OsrsMapData.minecraftCenterZ(osrsY) + 0.5D;
    }

    /**
     * Blocking box in X and Y, with z as the single zero-thickness plane a projectile must cross.
     */
    private record ShieldGeometry(
            double minX,
            double maxX,
            double minY,
            double maxY,
            double z
    ) {
    }
}
