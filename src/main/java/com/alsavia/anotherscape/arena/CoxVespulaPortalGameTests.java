/*
 * Game tests for the Chambers of Xeric Abyssal Portal, each run against its own raid instance
 * level. withPortalChunks forces the chunk at the cache scenery origin and the chunk 18 blocks off
 * it, waits until their entities are loaded, runs the check, and then unforces only the chunks it
 * forced itself. The first test spawns a fresh portal and checks that crosshair picks, projectile
 * hits and interaction reach all register at the upper outer edge of its box. The other two build
 * a displaced legacy portal and check that ensurePortal or an anchor tick moves it back in place,
 * keeping its UUID and health. assertSceneAlignment is the shared check of position, model,
 * orientation and bounds.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies the elevated Abyssal Portal across new, retained, and migrated worlds. */
@GameTestHolder("anotherscape_vespula_portal")
@PrefixGameTestTemplate(false)
public final class CoxVespulaPortalGameTests {
    /**
     * Stage and spawn slot go to ensureCacheCoxStageNpc, into the legacy fixture's tags, and
     * (stage only) to prepareCoxObjectOrigin, so every path points at the same portal.
     */
    private static final int STAGE = 9;
    private static final int SLOT = 1;
    /**
     * Persistent-data key the migration test expects to be absent before the first anchor tick and
     * equal to 1 after it.
     */
    private static final String ANCHOR_VERSION_TAG = "anotherscapeCoxPortalAnchorVersion";
    /** The portal target is 12 x 11.25 x 12 around its scenery origin, raised 2.25 above it. */
    private static final AABB EXPECTED_LOCAL_BOUNDS = new AABB(-6.0, 2.25, -6.0, 6.0, 13.5, 6.0);

    /**
     * The 1200-tick timeout leaves room for the chunk wait, which can retry up to 1000 times at
     * one tick each.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void newPortalMatchesSceneryAndAcceptsEdgeHits(GameTestHelper h) {
        // Each test uses its own raid instance index (0, 1, 2), so the portals of different tests
        // live in different levels.
        withPortalChunks(h, 0, level -> {
            OsrsNpcEntity portal = ensurePortal(level);
            h.assertTrue(portal != null, "The Vespula portal spawns without requiring open floor");
            try {
                // With AI off the portal cannot move or act between the assertions below.
                portal.setNoAi(true);
                assertSceneAlignment(h, level, portal);
                h.assertTrue(RaidDimension.isAnchoredCacheBoss(portal),
                        "The scenery target is anchored");
                h.assertTrue(RaidDimension.isCurrentCoxRun(portal),
                        "The portal belongs to the current Chambers run");

                AABB bounds = portal.getBoundingBox();
                // The eye position and the mid-height point must both lie inside the box, so
                // aiming at either one hits the target.
                h.assertTrue(bounds.contains(portal.getEyePosition())
                                && bounds.contains(new Vec3(
                                        portal.getX(), portal.getY(0.5D), portal.getZ())),
                        "Eye and projectile aim points stay inside the native portal target");

                // The probe point sits 0.05 inside the +X face, 0.5 below the top and centred on
                // Z; with the expected bounds that is origin + (5.95, 13.0, 0).
                Vec3 edge = new Vec3(bounds.maxX - 0.05D, bounds.maxY - 0.5D,
                        bounds.getCenter().z);
                AABB search = AABB.ofSize(edge, 0.2D, 0.2D, 0.2D);
                // The 0.2-block cube around the probe must still return the portal, even though
                // the probe is 13 blocks above and about 6 blocks across from the portal's own
                // position.
                h.assertTrue(level.getEntities((Entity) null, search,
                                entity -> entity == portal).contains(portal),
                        "Targeting finds the upper outer edge across entity sections");

                // The ray runs from 2 blocks outside the +X face to 1 block inside it, at the
                // probe's height, so it must cross the box at that upper edge.
                Vec3 start = edge.add(2.0D, 0.0D, 0.0D);
                Vec3 end = edge.add(-1.0D, 0.0D, 0.0D);
                FakePlayer player = new FakePlayer(level, new GameProfile(
                        UUID.randomUUID(), "VespulaPortalTest"));
                Entity projectile = EntityType.SNOWBALL.create(level);
                h.assertTrue(projectile != null, "Projectile fixture is available");
                try {
                    // Subtracting the eye height puts the player's eye exactly at the ray start.
                    player.setPos(start.x, start.y - player.getEyeHeight(), start.z);
                    // This overload is the player-pick form; its last argument caps the squared
                    // distance at 9, the square of the 3-block ray length.
                    EntityHitResult selected = ProjectileUtil.getEntityHitResult(player, start, end,
                            new AABB(start, end).inflate(0.1D),
                            entity -> entity == portal && entity.isPickable(),
                            start.distanceToSqr(end));
                    h.assertTrue(selected != null && selected.getEntity() == portal,
                            "The client crosshair selects the portal's native upper edge");
                    // The level overload with a 0.0F margin tests the raw box, with no extra
                    // inflation around the target.
                    EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, projectile,
                            start, end, new AABB(start, end).inflate(0.1D),
                            entity -> entity == portal, 0.0F);
                    h.assertTrue(hit != null && hit.getEntity() == portal,
                            "Server projectiles hit the same upper edge");
                    // Zero added reach means the check passes only if the measured distance to the
                    // box is within the player's normal reach; the player's eye is 2 blocks from
                    // the face.
                    h.assertTrue(player.canInteractWithEntity(portal, 0.0D),
                            "Server interaction reach measures distance to the portal target");
                } finally {
                    // The fixtures are discarded even when an assertion throws, so no stray
                    // entities are left in the forced chunks.
                    player.discard();
                    if (projectile != null) projectile.discard();
                }
            } finally {
                portal.discard();
            }
            // succeed is called inside the callback because the check may run several ticks after
            // the test method returned.
            h.succeed();
        });
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void preparingExistingPortalReanchorsWithoutReplacingIt(GameTestHelper h) {
        withPortalChunks(h, 1, level -> {
            // The legacy fixture starts 18 blocks off the scenery origin with reduced health, so a
            // reanchor that spawned a replacement would show up as a new UUID or full health.
            OsrsNpcEntity portal = legacyPortal(h, level);
            UUID identity = portal.getUUID();
            float health = portal.getHealth();
            try {
                // Here ensurePortal must return the existing entity rather than spawn a new one.
                OsrsNpcEntity retained = ensurePortal(level);
                h.assertTrue(retained == portal && identity.equals(retained.getUUID()),
                        "Revisiting the room keeps the same portal entity");
                h.assertValueEqual(retained.getHealth(), health,
                        "Reanchoring a damaged portal preserves its health");
                assertSceneAlignment(h, level, retained);

                // The portal is pushed off by (1, 2, 1); a single anchor tick must snap it back
                // onto the exact origin.
                retained.setPos(retained.position().add(1.0D, 2.0D, 1.0D));
                RaidDimension.tickAnchoredCacheBoss(retained);
                assertSceneAlignment(h, level, retained);
            } finally {
                portal.discard();
            }
            h.succeed();
        });
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void loadedLegacyPortalMigratesOnItsFirstAnchorTick(GameTestHelper h) {
        withPortalChunks(h, 2, level -> {
            OsrsNpcEntity portal = legacyPortal(h, level);
            UUID identity = portal.getUUID();
            float health = portal.getHealth();
            try {
                // The fixture is created without the version key, so this tick is the first one
                // the anchor logic sees for it.
                h.assertFalse(portal.getPersistentData().contains(ANCHOR_VERSION_TAG),
                        "Legacy saves have no portal anchor migration marker");
                // A nonzero velocity lets the test check that migration zeroes it.
                portal.setDeltaMovement(1.0D, 1.0D, 1.0D);

                RaidDimension.tickAnchoredCacheBoss(portal);
                assertSceneAlignment(h, level, portal);
                h.assertTrue(identity.equals(portal.getUUID()) && !portal.isRemoved(),
                        "Loading an old save migrates the existing portal in place");
                h.assertValueEqual(portal.getHealth(), health,
                        "Legacy migration does not reset encounter damage");
                h.assertTrue(portal.getDeltaMovement().equals(Vec3.ZERO),
                        "The migrated target cannot drift away from the scenery");
                h.assertValueEqual(portal.getPersistentData().getInt(ANCHOR_VERSION_TAG), 1,
                        "First-tick migration records the repaired portal anchor");

                // A second tick after migration must leave the alignment unchanged.
                RaidDimension.tickAnchoredCacheBoss(portal);
                assertSceneAlignment(h, level, portal);
            } finally {
                portal.discard();
            }
            h.succeed();
        });
    }

    private static OsrsNpcEntity ensurePortal(ServerLevel level) {
        // The portal tile comes from the room plan; RaidDimension finds or spawns the stage NPC at
        // that tile's x, y and plane.
        CoxSpecialRoomPlan.Tile tile = CoxSpecialRoomPlan.abyssalPortal();
        return RaidDimension.ensureCacheCoxStageNpc(level,
                OsrsGeneratedContent.ABYSSAL_PORTAL::get, tile.x(), tile.y(), tile.plane(),
                STAGE, SLOT, true);
    }

    private static OsrsNpcEntity legacyPortal(GameTestHelper h, ServerLevel level) {
        OsrsNpcEntity portal = (OsrsNpcEntity) OsrsGeneratedContent.ABYSSAL_PORTAL.get()
                .create(level);
        h.assertTrue(portal != null, "Legacy portal fixture is available");
        // This offset matches the second chunk forced in withPortalChunks, so the fixture spawns
        // inside a loaded chunk.
        Vec3 displaced = expectedOrigin(level).add(18.0D, 4.0D, 18.0D);
        portal.moveTo(displaced.x, displaced.y, displaced.z, 180.0F, 0.0F);
        portal.setNoAi(true);
        portal.setPersistenceRequired();
        // Health becomes 37 or half the maximum, whichever is lower (max 250 gives 37, max 40
        // gives 20), so it stays below full whenever the maximum is positive.
        portal.setHealth(Math.min(37.0F, portal.getMaxHealth() / 2.0F));

        CompoundTag tag = portal.getPersistentData();
        // These tags mark the fixture as the stage-9, slot-1 native Chambers encounter.
        tag.putString("anotherscapeRaidId", RaidDestination.CHAMBERS_OF_XERIC.raidId());
        tag.putBoolean("anotherscapeCacheNativeEncounter", true);
        tag.putInt("anotherscapeRaidStage", STAGE);
        tag.putInt("anotherscapeCoxSpawnSlot", SLOT);
        CoxRaidRunSavedData.get(level).tag(tag);
        // The fixture is anchored at the displaced point facing 180 degrees, which is the
        // pre-migration state the tests expect to be corrected.
        RaidDimension.anchorCacheBossFacing(portal, displaced.x, displaced.y, displaced.z, 180.0F);
        // addFreshEntity returns false when the level refuses the entity, and the assertion turns
        // that into a failure.
        h.assertTrue(level.addFreshEntity(portal), "Legacy portal fixture is entity-tracked");
        return portal;
    }

    private static Vec3 expectedOrigin(ServerLevel level) {
        // The arguments are fixed, so every caller compares against the same prepared point.
        return OsrsMapTraversal.prepareCoxObjectOrigin(level, STAGE, 3339, 5301, 2, 4, 4, 0);
    }

    private static void assertSceneAlignment(GameTestHelper h, ServerLevel level,
                                             OsrsNpcEntity portal) {
        Vec3 expected = expectedOrigin(level);
        // A squared distance below 1e-10 means the portal is within 1e-5 blocks of the origin.
        h.assertTrue(portal.position().distanceToSqr(expected) < 1.0e-10D,
                "Portal target uses the exact cache scenery origin: expected "
                        + expected + ", actual " + portal.position());
        h.assertTrue(CoxAbyssalPortal.isSceneProxy(portal),
                "Raid portals use their existing scene model");
        // The yaw must be 0 even for the legacy fixture placed at 180, and gravity must be off so
        // the portal stays at the scenery's elevation.
        h.assertTrue(portal.isNoGravity() && portal.getYRot() == 0.0F,
                "The portal keeps the scenery's orientation and elevation");
        // The box is compared for exact equality: an origin (x, y, z) must give (x-6, y+2.25, z-6)
        // to (x+6, y+13.5, z+6).
        h.assertTrue(portal.getBoundingBox().equals(EXPECTED_LOCAL_BOUNDS.move(expected)),
                "Native elevated bounds translate directly from cache units without grounding or doubling");
    }

    private static void withPortalChunks(GameTestHelper h, int instance,
                                         Consumer<ServerLevel> check) {
        // The instance index selects one level from the group of raid levels.
        ServerLevel level = h.getLevel().getServer().getLevel(
                OsrsMapDimension.GROUP_RAID_LEVELS.get(instance));
        h.assertTrue(level != null, "Chambers test instance exists");
        Vec3 origin = expectedOrigin(level);
        Set<ChunkPos> chunks = Set.of(
                new ChunkPos(BlockPos.containing(origin)),
                new ChunkPos(BlockPos.containing(origin.add(18.0D, 4.0D, 18.0D))));
        // Only chunks this test forces are recorded, so chunks that were already forced stay
        // forced afterwards.
        Set<ChunkPos> newlyForced = new HashSet<>();
        for (ChunkPos chunk : chunks) {
            if (!level.getForcedChunks().contains(chunk.toLong())) {
                newlyForced.add(chunk);
                level.setChunkForced(chunk.x, chunk.z, true);
            }
        }
        // The wait gets 1000 one-tick retries.
        awaitPortalChunks(h, level, chunks, newlyForced, 1_000, check);
    }

    private static void awaitPortalChunks(GameTestHelper h, ServerLevel level,
                                          Set<ChunkPos> chunks, Set<ChunkPos> newlyForced,
                                          int remaining, Consumer<ServerLevel> check) {
        // Forcing a chunk does not load it at once, so readiness is polled through
        // areEntitiesLoaded.
        boolean ready = chunks.stream()
                .allMatch(chunk -> level.areEntitiesLoaded(chunk.toLong()));
        // Until the chunks are ready and while the budget lasts, the call reschedules itself one
        // tick later; when the budget reaches 0 it falls through, and the assertion fails.
        if (!ready && remaining > 0) {
            h.runAfterDelay(1L, () -> awaitPortalChunks(h, level, chunks, newlyForced,
                    remaining - 1, check));
            return;
        }
        try {
            h.assertTrue(ready, "Portal fixture chunks are entity-tracked before inspection");
            check.accept(level);
        } finally {
            // Unforcing runs in finally, so a failed check still releases the chunks this test
            // forced.
            newlyForced.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
        }
    }
}
