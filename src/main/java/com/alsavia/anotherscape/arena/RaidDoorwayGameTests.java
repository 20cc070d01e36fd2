/*
 * Exercises raid doorway controls, which are invisible Interaction entities created by
 * RaidDoorwayMarkers.ensureAt or ensureNear, recognized by isMarker, and used through interact or
 * the NeoForge entity-click events. The tests check that a marker keeps its box and identity after
 * a client-style metadata copy, and that saved copies are deduplicated per raid and doorway. They
 * also check that only Tombs and Theatre accept markers, and that clicks are gated by hand,
 * assignment, reach, dimension and player state. The last test drives the Kephri doorway from the
 * puzzle into the boss phase. TestPlayer records each teleport destination in its arrival field,
 * and dispatch posts an event and requires it to be cancelled with SUCCESS. Tests using raidLevel
 * clear the selection and discard what they made in finally blocks, because that level is not the
 * test structure's own level.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.KephriEncounter;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Server and client-representation coverage for raid doorway interaction controls. */
@GameTestHolder("anotherscape_raid_doorways")
@PrefixGameTestTemplate(false)
public final class RaidDoorwayGameTests {
    /**
     * Synthetic doorway used where a test passes an explicit position to ensureAt, and passed with
     * raids that have no catalogue to check that they reject it.
     */
    private static final RaidDoorwayMarkers.Doorway TEST_DOOR =
            new RaidDoorwayMarkers.Doorway("test_door", "Test doorway", 0, 0, 0);
    /**
     * Persistent-data key for the Tombs flow phase; the tests expect 0 before the flow starts, 1
     * in the puzzle phase and 2 after entry into Kephri's chamber.
     */
    private static final String PHASE = "anotherscapeToaFlowPhase";
    /**
     * Picks the raid dimension from GROUP_RAID_LEVELS and is also the instance number given to
     * assignSelection, so the player's assignment and the marker's level match.
     */
    private static final int INSTANCE = 1;

    /** A synchronized Interaction is recognized on the client and retains its box. */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void markerHitboxAndIdentitySurviveEntityDataSync(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        Vec3 position = Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(4, 3, 4)));
        // The marker is created in the structure's own level here, not in the raid dimension.
        Interaction marker = RaidDoorwayMarkers.ensureAt(
                level, RaidDestination.TOMBS_OF_AMASCUT, TEST_DOOR, position);
        h.assertTrue(marker != null && marker.isPickable(),
                "A doorway is a selectable vanilla interaction entity");
        // Passing requires all three flags together, so a marker that only skips gravity still
        // fails.
        h.assertTrue(marker.noPhysics && marker.isInvulnerable()
                        && marker.isNoGravity(),
                "The doorway cannot obstruct movement or be destroyed");
        assertHitbox(h, marker);

        // The fresh entity gets only the non-default synced values below, so it holds exactly what
        // a client would see and nothing from the server's persistent tag.
        Interaction synced = EntityType.INTERACTION.create(level);
        h.assertTrue(synced != null,
                "Client-side counterpart can be created");
        // Copy only the synchronized entity metadata a client would receive,
        // proving recognition does not depend on the server-only persistent tag.
        synced.getEntityData().assignValues(marker.getEntityData().getNonDefaultValues());
        synced.setPos(position);
        // An empty persistent tag here shows that isMarker passing on the next line cannot come
        // from server-only data.
        h.assertTrue(synced.getPersistentData().isEmpty(),
                "Recognition does not depend on server-only persistent NBT");
        h.assertTrue(RaidDoorwayMarkers.isMarker(synced),
                "Synced custom-name metadata identifies a doorway");
        assertHitbox(h, synced);
        // Equal boxes mean the outline a client draws matches the bounds used for server reach and
        // clicks.
        h.assertTrue(synced.getBoundingBox().equals(marker.getBoundingBox()),
                "The client outline and server click bounds agree");

        // Changing only the name must make isMarker fail, which shows that the custom name is part
        // of recognition.
        synced.setCustomName(Component.literal("An ordinary interaction"));
        h.assertFalse(RaidDoorwayMarkers.isMarker(synced),
                "Other invisible interaction entities are not outlined");
        // An armor stand with the marker's exact name must also fail, which shows that the entity
        // type is checked as well.
        Entity ordinary = EntityType.ARMOR_STAND.create(level);
        h.assertTrue(ordinary != null,
                "Ordinary named entity can be created");
        ordinary.setCustomName(marker.getCustomName());
        h.assertFalse(RaidDoorwayMarkers.isMarker(ordinary),
                "The same display name on another entity type is not a doorway");
        marker.discard();
        h.succeed();
    }

    /** Maintenance removes saved duplicates and leaves only the active controls. */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void maintenanceReusesSavedMarkersAndRemovesDuplicates(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        Vec3 position = Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(4, 3, 4)));
        Interaction first = RaidDoorwayMarkers.ensureAt(
                level, RaidDestination.TOMBS_OF_AMASCUT, TEST_DOOR, position);
        // Reference equality shows that a second ensureAt for the same raid, doorway and position
        // returns the existing entity instead of spawning another.
        h.assertTrue(first == RaidDoorwayMarkers.ensureAt(
                        level, RaidDestination.TOMBS_OF_AMASCUT, TEST_DOOR, position),
                "Repeated maintenance reuses the existing entity");

        Interaction duplicate = EntityType.INTERACTION.create(level);
        h.assertTrue(duplicate != null, "Saved duplicate can be recreated");
        // Loading the full saved tag copies the name and persistent data, so this is a second
        // saved Tombs marker. It needs a fresh UUID before the level will index it as a separate
        // entity.
        duplicate.load(first.saveWithoutId(new CompoundTag()));
        duplicate.setUUID(UUID.randomUUID());
        h.assertTrue(level.addFreshEntity(duplicate), "Duplicate enters the entity index");

        // A Theatre marker for the same doorway id at the same spot must survive the Tombs cleanup
        // below.
        Interaction theatre = RaidDoorwayMarkers.ensureAt(
                level, RaidDestination.THEATRE_OF_BLOOD, TEST_DOOR, position);
        // Shifting by 0.25 on x lets the test see whether maintenance moves the surviving Tombs
        // marker rather than only finding it.
        Vec3 adjusted = position.add(0.25, 0.0, 0.0);
        Interaction kept = RaidDoorwayMarkers.ensureAt(
                level, RaidDestination.TOMBS_OF_AMASCUT, TEST_DOOR, adjusted);
        // Unequal removal flags mean exactly one of the two copies was removed; which one survives
        // is not fixed, so kept is checked instead.
        h.assertTrue(first.isRemoved() != duplicate.isRemoved(),
                "Exactly one copy of the saved Tombs marker remains");
        h.assertTrue(kept.position().equals(adjusted),
                "Maintenance reconciles the surviving marker position");
        h.assertFalse(theatre.isRemoved(),
                "A different raid's target is not deduplicated away");
        // The block containing position, inflated by 3, covers all three markers. A count of 2
        // means the kept Tombs marker plus the Theatre one.
        h.assertTrue(level.getEntitiesOfClass(Interaction.class,
                        new AABB(BlockPos.containing(position)).inflate(3.0),
                RaidDoorwayMarkers::isMarker).size() == 2,
                "There is exactly one target per raid and doorway");

        kept.discard();
        theatre.discard();
        h.succeed();
    }

    /** Only Tombs and Theatre have doorway controls; other raids reject markers. */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void chambersAndOtherActivitiesNeverCreateDoorwayBoxes(GameTestHelper h) {
        h.assertFalse(RaidDoorwayMarkers.doorways(RaidDestination.TOMBS_OF_AMASCUT).isEmpty(),
                "Tombs has doorway controls");
        h.assertFalse(RaidDoorwayMarkers.doorways(RaidDestination.THEATRE_OF_BLOOD).isEmpty(),
                "Theatre has doorway controls");
        Vec3 position = Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(4, 3, 4)));
        // Every other raid must have an empty catalogue and must make ensureAt throw
        // IllegalArgumentException even when handed a doorway directly.
        for (RaidDestination raid : RaidDestination.values()) {
            if (raid == RaidDestination.TOMBS_OF_AMASCUT
                    || raid == RaidDestination.THEATRE_OF_BLOOD) continue;
            h.assertTrue(RaidDoorwayMarkers.doorways(raid).isEmpty(),
                    raid + " has no green doorway catalogue");
            boolean rejected = false;
            try {
                RaidDoorwayMarkers.ensureAt(h.getLevel(), raid, TEST_DOOR, position);
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            h.assertTrue(rejected, raid + " cannot accidentally create a marker");
        }
        h.succeed();
    }

    /** Both click events respect the hand, raid assignment, reach and player state. */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void bothClickEventsRespectHandsAssignmentAndReach(GameTestHelper h) {
        ServerLevel level = raidLevel(h);
        // The Warden doorway is used because the test expects a fresh Tombs participant to find it
        // locked.
        RaidDoorwayMarkers.Doorway doorway = RaidDoorwayMarkers.doorways(
                        RaidDestination.TOMBS_OF_AMASCUT).stream()
                .filter(door -> door.id().equals("toa_wardens"))
                .findFirst().orElseThrow();
        Interaction target = RaidDoorwayMarkers.ensureAt(level,
                RaidDestination.TOMBS_OF_AMASCUT, doorway, new Vec3(40.5, 200.0, 40.5));
        TestPlayer player = new TestPlayer(level);
        RaidDimension.assignSelection(player, RaidDestination.TOMBS_OF_AMASCUT, INSTANCE);
        // Two blocks west of the target is inside normal interaction reach; this spot is reused as
        // standing for the later checks.
        player.setPos(target.position().add(-2.0, 0.0, 0.0));
        try {
            // interact returns true even though the gate stays locked, because the player still
            // receives the explanation.
            h.assertTrue(RaidDoorwayMarkers.interact(player, target),
                    "A nearby assigned participant can use a locked doorway to get its explanation");
            CompoundTag before = player.getPersistentData().copy();
            Vec3 standing = player.position();
            // false posts EntityInteract and true posts EntityInteractSpecific, so both event
            // forms get the same checks.
            for (boolean specific : new boolean[] { false, true }) {
                // The off-hand click must still be cancelled with SUCCESS, as dispatch asserts,
                // while the data snapshot and position stay identical.
                dispatch(h, player, target, InteractionHand.OFF_HAND, specific);
                h.assertTrue(player.getPersistentData().equals(before)
                                && player.position().equals(standing),
                        "Offhand events are consumed without changing raid state");
                dispatch(h, player, target, InteractionHand.MAIN_HAND, specific);
                // Phase 0 and a null arrival mean the main-hand click neither advanced the flow
                // nor teleported the player.
                h.assertTrue(player.getPersistentData().getInt(PHASE) == 0
                                && player.arrival == null,
                        "Both main-hand event forms preserve the locked Warden gate");
            }

            RaidDimension.assignSelection(player, RaidDestination.THEATRE_OF_BLOOD,
                    INSTANCE);
            h.assertFalse(RaidDoorwayMarkers.interact(player, target),
                    "A Theatre assignment cannot activate a Tombs doorway");
            RaidDimension.assignSelection(player, RaidDestination.TOMBS_OF_AMASCUT,
                    INSTANCE);
            // Twenty blocks east is far outside reach, so interact must refuse even with a valid
            // assignment.
            player.setPos(target.position().add(20.0, 0.0, 0.0));
            h.assertFalse(RaidDoorwayMarkers.interact(player, target),
                    "Remote packets cannot bypass normal entity interaction reach");
            player.setPos(standing);
            // The spectator field drives the TestPlayer isSpectator override; it and health are
            // restored after each check so later checks test one condition at a time.
            player.spectator = true;
            h.assertFalse(RaidDoorwayMarkers.interact(player, target),
                    "Spectators cannot use doorway controls");
            player.spectator = false;
            player.setHealth(0f);
            h.assertFalse(RaidDoorwayMarkers.interact(player, target),
                    "Dead players cannot use doorway controls");
            player.setHealth(player.getMaxHealth());

            // This player is in the structure's level, a different dimension from target, but it
            // has the same assignment and coordinates, so only the dimension differs.
            TestPlayer otherLevel = new TestPlayer(h.getLevel());
            otherLevel.setPos(standing);
            RaidDimension.assignSelection(otherLevel, RaidDestination.TOMBS_OF_AMASCUT,
                    INSTANCE);
            h.assertFalse(RaidDoorwayMarkers.interact(otherLevel, target),
                    "Another dimension cannot activate the same entity reference");
            otherLevel.discard();

            target.discard();
            h.assertFalse(RaidDoorwayMarkers.interact(player, target),
                    "A stale removed target cannot trigger a route");
        } finally {
            target.discard();
            // Clearing the selection in finally keeps this player's raid assignment from outliving
            // a failed assertion.
            RaidDimension.clearSelection(player);
            player.discard();
        }
        h.succeed();
    }

    /**
     * The east-wall Kephri control is walkable, box-selectable, and has the
     * same event-hand semantics as every other doorway.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void kephriDoorIsReachableFromThePuzzleAndStartsTheEncounter(GameTestHelper h) {
        ServerLevel level = raidLevel(h);
        RaidDoorwayMarkers.Doorway doorway = RaidDoorwayMarkers.doorways(
                        RaidDestination.TOMBS_OF_AMASCUT).stream()
                .filter(candidate -> candidate.id().equals("toa_boss_1"))
                .findFirst().orElseThrow();
        // The approach tile is one OSRS tile west of the doorway, that is osrsX - 1 on the same
        // row and plane, converted to a block position.
        BlockPos approach = OsrsMapTraversal.prepareCoordinate(
                level, doorway.osrsX() - 1, doorway.osrsY(), doorway.plane());
        // Shifting block coordinates right by 4 gives chunk coordinates, for example x = 100 gives
        // chunk 6. The same chunk is unforced in the finally block.
        level.setChunkForced(approach.getX() >> 4, approach.getZ() >> 4, true);
        // The body runs at test tick 3, after the chunk was forced, and this test's 1200-tick
        // timeout bounds it.
        h.runAtTickTime(3L, () -> {
            TestPlayer player = new TestPlayer(level);
            Interaction target = null;
            try {
                RaidDimension.assignSelection(player, RaidDestination.TOMBS_OF_AMASCUT,
                        INSTANCE);
                player.setPos(Vec3.atBottomCenterOf(approach));
                RaidDoorwayMarkers.ensureNear(player, RaidDestination.TOMBS_OF_AMASCUT);
                List<Interaction> nearby = level.getEntitiesOfClass(Interaction.class,
                        new AABB(approach).inflate(12.0), RaidDoorwayMarkers::isMarker);
                // ensureNear can create several markers nearby, so the target is picked by the
                // doorway id stored in its persistent tag.
                target = nearby.stream()
                        .filter(nearbyEntity -> nearbyEntity.getPersistentData()
                                .getString("anotherscapeDoorwayId").equals(doorway.id()))
                        .findFirst().orElseThrow();
                // The expected centre is the block from minecraftCenterX or minecraftCenterZ plus
                // 0.5, with a 0.01 tolerance on each axis.
                h.assertTrue(Math.abs(target.getX()
                                        - (OsrsMapData.minecraftCenterX(doorway.osrsX()) + 0.5)) < 0.01
                                && Math.abs(target.getZ()
                                        - (OsrsMapData.minecraftCenterZ(doorway.osrsY()) + 0.5)) < 0.01,
                        "The Kephri control occupies its course-side doorway coordinate");
                h.assertTrue(level.noCollision(player),
                        "The approach is a real clear floor tile");
                // Zero extra reach means plain survival reach, since TestPlayer reports it is not
                // creative.
                h.assertTrue(player.canInteractWithEntity(target, 0.0),
                        "A survival player can reach Kephri's box from the puzzle floor");

                // Exercise the client crosshair's two checks: selecting this
                // interaction requires both the entity ray inside its box and no
                // nearer terrain/scenery intersection ahead of it.
                Vec3 eye = player.getEyePosition();
                Vec3 aim = target.getBoundingBox().getCenter();
                // A separate final copy is needed because target is reassigned and so cannot be
                // captured by the lambda below.
                Interaction selected = target;
                // The search box is the player's box stretched toward the aim point and grown by
                // 1. The maximum is the squared eye-to-aim distance, so only hits before the box
                // centre count.
                EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, eye,
                        aim, player.getBoundingBox().expandTowards(aim.subtract(eye)).inflate(1.0),
                        candidate -> candidate == selected && candidate.isPickable(),
                        eye.distanceToSqr(aim));
                h.assertTrue(entityHit != null && entityHit.getEntity() == target,
                        "The client crosshair can select the actual doorway entity");
                // OUTLINE block shapes match what the crosshair ray tests against, and fluids are
                // ignored.
                BlockHitResult blockHit = level.clip(new ClipContext(eye, aim,
                        ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                // This passes when the ray hits no block, or when the block hit is not nearer than
                // the entity hit, allowing 0.001 for rounding.
                h.assertTrue(blockHit.getType() != HitResult.Type.BLOCK
                                || eye.distanceToSqr(blockHit.getLocation()) + 0.001
                                >= eye.distanceToSqr(entityHit.getLocation()),
                        "Imported scenery does not hide the door behind a selectable wall");

                // Start directly in the puzzle phase so this test isolates the
                // east-door handoff rather than repeating the puzzle.
                player.getPersistentData().putInt(PHASE, 1);
                player.getPersistentData().putInt("anotherscapeToaActivePath", 1);
                level.addNewPlayer(player);

                CompoundTag before = player.getPersistentData().copy();
                dispatch(h, player, target, InteractionHand.OFF_HAND, false);
                dispatch(h, player, target, InteractionHand.OFF_HAND, true);
                h.assertTrue(player.arrival == null
                                && player.getPersistentData().equals(before),
                        "Offhand clicks cannot complete the challenge or enter Kephri");
                dispatch(h, player, target, InteractionHand.MAIN_HAND, true);
                // With the trials not yet recorded, phase must stay 1 and no teleport may occur.
                h.assertTrue(player.getPersistentData().getInt(PHASE) == 1
                                && player.arrival == null,
                        "Reaching the eastern door cannot skip Scabaras's trials");
                // The trial count is set to 11 and the trigger-cooldown key is removed before the
                // next main-hand click, so that click is judged with the trials complete.
                player.getPersistentData().putInt("anotherscapeToaScabarasTrials", 11);
                player.getPersistentData().remove("anotherscapeToaTriggerCooldown");
                dispatch(h, player, target, InteractionHand.MAIN_HAND, true);
                h.assertTrue(player.getPersistentData().getInt(PHASE) == 2,
                        "The doorway advances the party from the puzzle into the boss phase");
                // Arrival must be within 3 blocks on x and z of the centre of OSRS tile 3540,
                // 5408.
                h.assertTrue(player.arrival != null
                                && Math.abs(player.arrival.x
                                        - (OsrsMapData.minecraftCenterX(3540) + 0.5)) <= 3.0
                                && Math.abs(player.arrival.z
                                        - (OsrsMapData.minecraftCenterZ(5408) + 0.5)) <= 3.0,
                        "The player arrives inside Kephri's chamber");
                // succeed is called inside the scheduled task because the assertions only run at
                // tick 3.
                h.succeed();
            } finally {
                if (target != null) target.discard();
                RaidDimension.clearSelection(player);
                player.discard();
                // Bosses are gathered first and discarded afterwards, so no entity is removed
                // while getAllEntities is being iterated.
                List<OsrsNpcEntity> spawnedBosses = new ArrayList<>();
                for (Entity entity : level.getAllEntities()) {
                    // Only NPCs whose flow-boss tag is "path" are removed, which limits cleanup to
                    // bosses this flow spawned.
                    if (entity instanceof OsrsNpcEntity npc
                            && "path".equals(npc.getPersistentData()
                                    .getString("anotherscapeToaFlowBoss"))) {
                        spawnedBosses.add(npc);
                    }
                }
                spawnedBosses.forEach(boss -> {
                    // Encounter cleanup runs before discard, while the boss entity is still
                    // present.
                    KephriEncounter.cleanup(boss);
                    boss.discard();
                });
                level.setChunkForced(approach.getX() >> 4, approach.getZ() >> 4, false);
            }
        });
    }

    /**
     * Checks a 2.4 by 2.4 footprint and a height of 3 within 0.001, and requires the saved
     * "response" flag to be true.
     */
    private static void assertHitbox(GameTestHelper h, Interaction marker) {
        AABB bounds = marker.getBoundingBox();
        h.assertTrue(Math.abs(bounds.getXsize() - 2.4) < 0.001
                        && Math.abs(bounds.getZsize() - 2.4) < 0.001
                        && Math.abs(bounds.getYsize() - 3.0) < 0.001,
                "The green box covers the full 2.4 by 3 block clickable doorway");
        h.assertTrue(marker.saveWithoutId(new CompoundTag()).getBoolean("response"),
                "The vanilla client returns interaction success for the target");
    }

    private static ServerLevel raidLevel(GameTestHelper h) {
        // Resolves the raid dimension for INSTANCE from the server rather than the structure's own
        // level, and fails the test if it is not loaded.
        ServerLevel level = h.getLevel().getServer().getLevel(
                OsrsMapDimension.GROUP_RAID_LEVELS.get(INSTANCE));
        h.assertTrue(level != null, "An isolated raid dimension is loaded");
        return level;
    }

    /**
     * Posts one click event to the NeoForge bus and requires it to be cancelled with SUCCESS,
     * including for off-hand clicks that must change nothing.
     */
    private static void dispatch(GameTestHelper h, TestPlayer player, Interaction target,
                                 InteractionHand hand, boolean specific) {
        if (specific) {
            PlayerInteractEvent.EntityInteractSpecific event =
                    new PlayerInteractEvent.EntityInteractSpecific(
                            player, hand, target, new Vec3(0.0, 1.0, 0.0));
            NeoForge.EVENT_BUS.post(event);
            h.assertTrue(event.isCanceled()
                            && event.getCancellationResult() == InteractionResult.SUCCESS,
                    "The specific entity click is consumed successfully");
        } else {
            PlayerInteractEvent.EntityInteract event =
                    new PlayerInteractEvent.EntityInteract(player, hand, target);
            NeoForge.EVENT_BUS.post(event);
            h.assertTrue(event.isCanceled()
                            && event.getCancellationResult() == InteractionResult.SUCCESS,
                    "The general entity click is consumed successfully");
        }
    }

    /** Minimal server player whose absolute teleport is directly observable. */
    private static final class TestPlayer extends FakePlayer {
        /**
         * Last teleport destination; it stays null until teleportTo runs, so null means no route
         * was taken.
         */
        Vec3 arrival;
        /**
         * Backing value for isSpectator, toggled by the tests to check the spectator case.
         */
        boolean spectator;

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "RaidDoorTest"));
        }

        /**
         * Reporting not creative keeps survival reach and rules in force for the reach checks.
         */
        @Override
        public boolean isCreative() {
            return false;
        }

        @Override
        public boolean isSpectator() {
            return spectator;
        }

        /**
         * Records the destination, then moves the player in place with absMoveTo, so arrival and
         * position can be asserted without a client connection.
         */
        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z,
                               float yaw, float pitch) {
            arrival = new Vec3(x, y, z);
            absMoveTo(x, y, z, yaw, pitch);
        }
    }
}
