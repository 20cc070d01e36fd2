/*
 * Game tests that check the Foundry stations in the OSRS map dimension. Each test builds a
 * Fixture, which prepares every station coordinate, calls FoundryStations.ensure and spawns a
 * TestPlayer. Targets and labels are found by their "anotherscapeFoundryStation" persistent tag
 * inside a box around each station position. Clicks move the player to a cached standing spot,
 * clear the action cooldown and post real NeoForge interaction events, and a handled event shows
 * up as a cancelled event. Forging progress is read from the compound tag returned by
 * FoundryActivity.state. The heating test first forces the station chunks and waits until their
 * entities tick, then releases only the chunks it forced itself.
 */
package com.alsavia.anotherscape.expansion;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_foundry")
@PrefixGameTestTemplate(false)
public final class FoundryInteractionGameTests {
    /**
     * Collects the chunk that holds each station's resolved position, after preparing that
     * station's map coordinate so the position can be resolved. Only chunks not already forced are
     * forced and remembered, so the later cleanup cannot unforce chunks that something else relies
     * on.
     */
    @GameTest(template="pvm_empty", timeoutTicks=1200)
    public static void heatingLabelIsReachableFromWorkshopAndRepairsBuriedControls(GameTestHelper h) {
        // The test runs on the OSRS map level, not the template's own level. If the dimension is
        // missing, the server returns null and the assertion fails before any chunk work starts.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "OSRS level exists");
        Set<ChunkPos> chunks = new HashSet<>();
        Set<ChunkPos> newlyForced = new HashSet<>();
        for (FoundryStations.Station station : FoundryStations.ALL) {
            OsrsMapTraversal.prepareCoordinate(level, station.targetX(), station.targetY(), 0);
            chunks.add(new ChunkPos(BlockPos.containing(FoundryStations.position(level, station))));
        }
        for (ChunkPos chunk : chunks) {
            // Chunk forcing is keyed by the packed long of the chunk position, which is why toLong
            // is compared against the forced set.
            if (!level.getForcedChunks().contains(chunk.toLong())) {
                newlyForced.add(chunk);
                level.setChunkForced(chunk.x, chunk.z, true);
            }
        }
        // The wait gets 1000 ticks, which leaves room inside the 1200-tick test timeout for the
        // repair checks that follow.
        awaitHeatingChunks(h, level, chunks, newlyForced, 1000);
    }

    /**
     * Polls once per tick by rescheduling itself through runAfterDelay with one tick fewer left. A
     * chunk stays pending until its entities are loaded and the block at its centre column, at y
     * -23, is entity-ticking. For example, if loading finishes after 30 ticks, it recurses 30
     * times and then runs the repair with nothing pending.
     */
    private static void awaitHeatingChunks(GameTestHelper h, ServerLevel level, Set<ChunkPos> chunks, Set<ChunkPos> newlyForced, int remainingTicks) {
        List<ChunkPos> pending = chunks.stream()
            .filter(chunk -> !level.areEntitiesLoaded(chunk.toLong()) || !level.isPositionEntityTicking(new BlockPos(chunk.getMinBlockX() + 8, -23, chunk.getMinBlockZ() + 8)))
            .toList();
        // Once the budget reaches zero with chunks still pending, control falls through so the
        // assertion below reports which chunks never loaded.
        if (!pending.isEmpty() && remainingTicks > 0) {
            h.runAfterDelay(1L, () -> awaitHeatingChunks(h, level, chunks, newlyForced, remainingTicks - 1));
            return;
        }
        // The finally block releases the forced chunks even when the assertion or the repair
        // exercise throws.
        try {
            h.assertTrue(pending.isEmpty(), "Foundry entities finish loading: " + pending);
            exerciseHeatingLabelRepair(h);
        } finally {
            newlyForced.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
        }
    }

    /**
     * Sinks the existing heat target and label to y -32, then checks that ensure brings back the
     * same entities, found by UUID, at a reachable and visible spot beside the workshop floor.
     */
    private static void exerciseHeatingLabelRepair(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            FoundryStations.Station heat = FoundryStations.byAction("heat");
            Interaction target = f.target("heat");
            Display.TextDisplay label = f.labels(heat).getFirst();
            UUID targetId = target.getUUID();
            UUID labelId = label.getUUID();
            // Bury the existing heating target and label below the workshop floor.
            Vec3 buried = new Vec3(
                OsrsMapData.minecraftCenterX(3372) + 0.5,
                -32.0,
                OsrsMapData.minecraftCenterZ(11496) + 0.5
            );
            // The label is placed 2.7 above the target, in line with the check in
            // assertVisibleLabel that a label sits more than 2.0 above its target.
            target.setPos(buried);
            label.setPos(buried.add(0.0, 2.7, 0.0));

            // After ensure, target("heat") only searches within 8 blocks of the station position,
            // so matching UUIDs show that the buried entity was moved back rather than replaced.
            FoundryStations.ensure(f.level);
            h.assertValueEqual(f.target("heat").getUUID(), targetId, "existing buried heating target is moved rather than duplicated");
            h.assertValueEqual(f.labels(heat).getFirst().getUUID(), labelId, "existing buried heating label is moved rather than duplicated");
            // The floor is looked up at map coordinate 3370, 11496 on plane 0, near the x 3372
            // used for the buried spot.
            Optional<BlockPos> workshop = AdventureLocations.findFloor(f.level, 3370, 11496, 0);
            h.assertTrue(workshop.isPresent(), "the workshop beside the pool has a real floor");
            f.player.setPos(Vec3.atBottomCenterOf(workshop.orElseThrow()));
            // The target must sit within one block of the player's feet height, so it is not left
            // down in the lava bed.
            h.assertTrue(Math.abs(target.getY() - f.player.getY()) <= 1.0, "heating control stands at workshop floor level above the lava bed");
            // An extra distance of 0.0 means only the player's normal entity reach counts.
            h.assertTrue(f.player.canInteractWithEntity(target, 0.0), "heating control is reachable from the dry workshop bank");
            // COLLIDER blocks together with Fluid.ANY mean that solid scenery and any fluid, lava
            // included, between the eye and the label turn the result into a hit. MISS means the
            // line is clear.
            BlockHitResult sight = f.level.clip(new ClipContext(
                f.player.getEyePosition(), label.position(), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, f.player));
            h.assertTrue(sight.getType() == HitResult.Type.MISS, "heating label is visible from the workshop without scenery or lava in front");
            assertVisibleLabel(h, f, heat);

            // A second repair must not duplicate entities in the corrected fixed position.
            FoundryStations.ensure(f.level);
            // labels returns every tagged display in the area, so a duplicate made by the second
            // ensure would give a size of 2.
            h.assertValueEqual(f.labels(heat).size(), 1, "maintenance keeps one heating label");
        }
        h.succeed();
    }

    /**
     * Records each station's target UUID, runs ensure twice and expects the same targets back.
     * Then it removes one label and, separately, one target to show that ensure rebuilds each
     * piece on its own.
     */
    @GameTest(template="pvm_empty", timeoutTicks=1200)
    public static void everyFoundryStationHasReachableTargetAndVisibleLabel(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            h.assertValueEqual(FoundryStations.ALL.size(), 6, "all six Foundry actions have stations");
            HashMap<String, UUID> identities = new HashMap<>();
            for (FoundryStations.Station station : FoundryStations.ALL) {
                Interaction target = f.target(station.action());
                identities.put(station.action(), target.getUUID());
                h.assertTrue(target.isPickable(), station.name() + " is selectable by the client");
                // Both the width and the height of the interaction box must be at least two
                // blocks.
                h.assertTrue(target.getBoundingBox().getXsize() >= 2.0 && target.getBoundingBox().getYsize() >= 2.0,
                    station.name() + " has a generous interaction area");
                f.standAt(station.action());
                h.assertTrue(f.player.canInteractWithEntity(target, 0.0),
                    station.name() + " can be reached using normal entity interaction range");
                assertVisibleLabel(h, f, station);
            }

            FoundryStations.ensure(f.level);
            FoundryStations.ensure(f.level);
            for (FoundryStations.Station station : FoundryStations.ALL) {
                h.assertValueEqual(f.target(station.action()).getUUID(), identities.get(station.action()),
                    "repeated maintenance reuses the " + station.name() + " target");
                assertVisibleLabel(h, f, station);
            }

            FoundryStations.Station grind = FoundryStations.byAction("grind");
            // Only the grind label is discarded, so ensure must recreate the label next to the
            // target that still exists.
            f.labels(grind).getFirst().discard();
            FoundryStations.ensure(f.level);
            assertVisibleLabel(h, f, grind);

            f.target("polish").discard();
            FoundryStations.ensure(f.level);
            // The return value is not used; the call asserts that exactly one polish target exists
            // again after the repair.
            f.target("polish");
            assertVisibleLabel(h, f, FoundryStations.byAction("polish"));
        }
        h.succeed();
    }

    /**
     * Posts interaction events that must be ignored, namely offhand clicks, clicks from 20 blocks
     * away and clicks by a player in another dimension. Only then does a valid main-hand click
     * start work, and a repeated heat packet must leave the cooldown state unchanged.
     */
    @GameTest(template="pvm_empty", timeoutTicks=1200)
    public static void foundryEntityEventsRejectOffhandRemoteAndOtherDimensions(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // assertUnstarted expects this stack to still hold 8 bars after every rejected
            // attempt.
            f.player.setItemInHand(InteractionHand.MAIN_HAND, ExpansionData.stack("bronze_bar", 8));
            Interaction target = f.target("smelt");
            f.standAt("smelt");

            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(
                f.player, InteractionHand.OFF_HAND, target, new Vec3(0.0, 1.0, 0.0)));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                f.player, InteractionHand.OFF_HAND, target));
            assertUnstarted(h, f.player, "offhand clicks");

            // Moving 20 blocks along x puts the player out of normal entity reach while keeping
            // the same level.
            f.player.setPos(target.position().add(20.0, 0.0, 0.0));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                f.player, InteractionHand.MAIN_HAND, target));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(
                f.player, InteractionHand.MAIN_HAND, target, new Vec3(0.0, 1.0, 0.0)));
            assertUnstarted(h, f.player, "remote clicks");

            // This second player is in the overworld at the target's coordinates, so only the
            // dimension differs. It is discarded in the finally block so it does not outlive the
            // test.
            TestPlayer otherDimension = new TestPlayer(h.getLevel().getServer().overworld());
            try {
                otherDimension.setPos(target.position());
                otherDimension.setItemInHand(InteractionHand.MAIN_HAND, ExpansionData.stack("bronze_bar", 8));
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                    otherDimension, InteractionHand.MAIN_HAND, target));
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(
                    otherDimension, InteractionHand.MAIN_HAND, target, new Vec3(0.0, 1.0, 0.0)));
                assertUnstarted(h, otherDimension, "cross-dimension clicks");
            } finally {
                otherDimension.discard();
            }

            f.click("smelt", true);
            h.assertTrue(FoundryActivity.state(f.player).getBoolean("Working"), "main-hand specific interaction starts the sword");
            // The whole stack of 8 must be used, so an empty hand shows that exactly the eight
            // bars were consumed.
            h.assertTrue(f.player.getMainHandItem().isEmpty(), "exactly eight bars are consumed");

            f.standAt("heat");
            // The tag is captured before the dispatch and read again afterwards. dispatch, unlike
            // click, does not reset NextAction, so the cooldown set by the smelt click is still in
            // force.
            CompoundTag state = FoundryActivity.state(f.player);
            int temperature = state.getInt("Temperature");
            long next = state.getLong("NextAction");
            f.dispatch("heat", false);
            h.assertValueEqual(state.getInt("Temperature"), temperature, "second packet cannot bypass the action cooldown");
            h.assertValueEqual(state.getLong("NextAction"), next, "duplicate packet cannot extend or reset the cooldown");
        }
        h.succeed();
    }

    /**
     * Drives a whole sword using world clicks only, then repeats the finishing click to show that
     * rewards are paid once.
     */
    @GameTest(template="pvm_empty", timeoutTicks=1200)
    public static void fullSwordCanBeMadeWithWorldEntityClicksOnly(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.player.setItemInHand(InteractionHand.MAIN_HAND, ExpansionData.stack("bronze_bar", 8));
            f.click("smelt", false);
            CompoundTag state = FoundryActivity.state(f.player);
            h.assertTrue(state.getBoolean("Working"), "crucible click starts the workpiece");
            h.assertTrue(f.player.getMainHandItem().isEmpty(), "crucible consumes the metal");

            // Runs nine phases. In each one, the temperature is steered into the range from
            // forgeLow plus 6 to forgeHigh with at most eight heat or quench clicks, and then the
            // phase tool is clicked four times. Phase must then equal the loop index plus one.
            for (int phase = 0; phase < 9; phase++) {
                int minimum = ExpansionRules.forgeLow(phase) + 6;
                int maximum = ExpansionRules.forgeHigh(phase);
                int adjustments = 0;
                while (state.getInt("Temperature") < minimum || state.getInt("Temperature") > maximum) {
                    h.assertTrue(++adjustments <= 8, "pool controls reach the stage's safe heat range");
                    // Below the minimum this clicks heat, otherwise quench. phase % 2 switches
                    // between specific and plain events, so both event types are used.
                    f.click(state.getInt("Temperature") < minimum ? "heat" : "quench", phase % 2 == 0);
                }
                String action = ExpansionRules.forgeTool(phase);
                // The four tool clicks also switch between the specific and the plain event.
                for (int step = 0; step < 4; step++) f.click(action, step % 2 == 0);
                h.assertValueEqual(state.getInt("Phase"), phase + 1,
                    action + " world clicks complete stage " + (phase + 1));
            }
            h.assertTrue(!state.getBoolean("Working"), "last wheel click delivers the sword");
            h.assertValueEqual(state.getInt("Quality"), 100, "valid station clicks preserve quality");
            h.assertTrue(!state.getBoolean("Flawed"), "pool interactions allow a flawless sword");

            int reputation = ExpansionData.balance(f.player, "foundry");
            long xp = SkillProgress.experience(f.player, "smithing");
            h.assertTrue(reputation > 0 && xp > 0L, "world-only forging grants reputation and Smithing XP");
            // These polish clicks come after the sword is delivered; the balance and XP read above
            // must stay the same.
            f.click("polish", true);
            f.click("polish", false);
            h.assertValueEqual(ExpansionData.balance(f.player, "foundry"), reputation, "repeated finishing clicks do not duplicate reputation");
            h.assertValueEqual(SkillProgress.experience(f.player, "smithing"), xp, "repeated finishing clicks do not duplicate XP");
        }
        h.succeed();
    }

    /**
     * Shared check that a rejected click left Working false and the main-hand stack at its
     * starting count of 8.
     */
    private static void assertUnstarted(GameTestHelper h, TestPlayer player, String source) {
        h.assertTrue(!FoundryActivity.state(player).getBoolean("Working"), source + " cannot start forging");
        h.assertValueEqual(player.getMainHandItem().getCount(), 8, source + " cannot spend metal");
    }

    /**
     * Reads the label's saved NBT to check the stored text, which must contain the station name
     * and, ignoring case, "right-click". It also checks that the label is visible with non-zero
     * text opacity, sits more than two blocks above the target, and lies inside the target's
     * bounding box so that aiming at the text selects the control.
     */
    private static void assertVisibleLabel(GameTestHelper h, Fixture f, FoundryStations.Station station) {
        List<Display.TextDisplay> labels = f.labels(station);
        h.assertValueEqual(labels.size(), 1, "one visible label for " + station.name());
        Display.TextDisplay label = labels.getFirst();
        CompoundTag data = label.saveWithoutId(new CompoundTag());
        String text = data.getString("text");
        h.assertTrue(text.contains(station.name()), station.name() + " is named above the target");
        h.assertTrue(text.toLowerCase(Locale.ROOT).contains("right-click"),
            station.name() + " explains how to interact");
        h.assertTrue(!label.isInvisible() && data.getByte("text_opacity") != 0,
            station.name() + " label is not hidden or transparent");
        h.assertTrue(label.getY() > f.target(station.action()).getY() + 2.0, station.name() + " label is above its interaction area");
        h.assertTrue(f.target(station.action()).getBoundingBox().contains(label.position()),
            station.name() + " text can be aimed at to activate the control");
    }

    /**
     * Per-test setup that holds the OSRS level, a fake player and a cache of standing spots. close
     * discards only the player, so the stations stay in the world.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper helper;
        final ServerLevel level;
        final TestPlayer player;
        /**
         * Maps each action to the first standing position that passed the checks in standAt, so
         * later clicks skip the search.
         */
        final Map<String, Vec3> standing = new HashMap<>();

        /**
         * The stations are prepared and ensured before the player is created, so target and label
         * lookups in the tests find existing entities.
         */
        Fixture(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
            helper.assertTrue(level != null, "OSRS level exists");
            for (FoundryStations.Station station : FoundryStations.ALL) {
                OsrsMapTraversal.prepareCoordinate(level, station.targetX(), station.targetY(), 0);
            }
            FoundryStations.ensure(level);
            this.player = new TestPlayer(level);
        }

        /**
         * Filters Interaction entities by the station tag inside area and asserts that exactly one
         * exists, so a missing or duplicate target fails at the lookup.
         */
        Interaction target(String action) {
            FoundryStations.Station station = FoundryStations.byAction(action);
            List<Interaction> targets = level.getEntitiesOfClass(Interaction.class, area(station),
                entity -> entity.getPersistentData().getString("anotherscapeFoundryStation").equals(action));
            helper.assertValueEqual(targets.size(), 1, "exactly one " + action + " interaction target");
            return targets.getFirst();
        }

        /**
         * Uses the same tag filter as target but without a count check; callers assert the size
         * themselves.
         */
        List<Display.TextDisplay> labels(FoundryStations.Station station) {
            return level.getEntitiesOfClass(Display.TextDisplay.class, area(station),
                entity -> entity.getPersistentData().getString("anotherscapeFoundryStation").equals(station.action()));
        }

        /**
         * Inflating a zero-size box by 8.0 gives a 16-block cube centred on the station position.
         */
        AABB area(FoundryStations.Station station) {
            Vec3 position = FoundryStations.position(level, station);
            return new AABB(position, position).inflate(8.0);
        }

        /**
         * Looks for a standing spot in rings around the target block, at Chebyshev radius 1 to 5
         * and dy from -4 to 4. The spot must be walkable, free of collisions and not overlapping
         * the target, and within reach. A pick ray from the eye to the target's centre must hit
         * the target before any block outline.
         */
        void standAt(String action) {
            if (standing.containsKey(action)) {
                player.setPos(standing.get(action));
                return;
            }
            Interaction target = target(action);
            BlockPos origin = target.blockPosition();
            for (int radius = 1; radius <= 5; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Keeps only the ring cells, since inner cells were already tried at
                        // smaller radii; radius 2 yields 16 columns.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        for (int dy = -4; dy <= 4; dy++) {
                            BlockPos feet = origin.offset(dx, dy, dz);
                            if (!AdventureLocations.walkable(level, feet)) continue;
                            // The player is moved first because the bounding box, reach and eye
                            // position checked below all depend on the current position.
                            player.setPos(Vec3.atBottomCenterOf(feet));
                            if (player.getBoundingBox().intersects(target.getBoundingBox()) || !level.noCollision(player)) continue;
                            if (!player.canInteractWithEntity(target, 0.0)) continue;
                            Vec3 eye = player.getEyePosition();
                            Vec3 aim = target.getBoundingBox().getCenter();
                            EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, aim,
                                player.getBoundingBox().expandTowards(aim.subtract(eye)).inflate(1.0),
                                entity -> entity == target && entity.isPickable(), eye.distanceToSqr(aim));
                            if (hit == null || hit.getEntity() != target) continue;
                            BlockHitResult block = level.clip(new ClipContext(
                                eye, aim, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                            // The 0.001 margin keeps a block hit at the same distance as the
                            // entity hit from rejecting the spot.
                            if (block.getType() == HitResult.Type.BLOCK
                                && eye.distanceToSqr(block.getLocation()) + 0.001 < eye.distanceToSqr(hit.getLocation())) continue;
                            standing.put(action, player.position());
                            return;
                        }
                    }
                }
            }
            // This is reached only when no cell within five rings passed every check.
            helper.assertTrue(false, action + " target must be selectable from a real nearby floor");
        }

        /**
         * Resetting NextAction to 0 lets consecutive test clicks skip the action cooldown, which
         * dispatch alone leaves in place.
         */
        void click(String action, boolean specific) {
            standAt(action);
            FoundryActivity.state(player).putLong("NextAction", 0L);
            dispatch(action, specific);
        }

        /**
         * Posts either the specific event with a fixed hit offset or the plain interact event,
         * always for the main hand. A cancelled event is taken as the sign that the Foundry
         * handler accepted it.
         */
        void dispatch(String action, boolean specific) {
            Interaction target = target(action);
            PlayerInteractEvent event = specific
                ? new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, target, new Vec3(0.0, 1.0, 0.0))
                : new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target);
            NeoForge.EVENT_BUS.post(event);
            helper.assertTrue(((ICancellableEvent) event).isCanceled(),
                action + " handles the real entity interaction event");
        }

        @Override
        public void close() {
            player.discard();
        }
    }

    /**
     * Fake player with a random UUID, so each instance has its own identity. It has
     * tutorial_island stored under "Completed" in its AnotherscapeQuests data, and it always
     * reports that it is neither creative nor a spectator.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "FoundryTest"));
            CompoundTag quests = new CompoundTag();
            quests.putString("Completed", "tutorial_island");
            getPersistentData().put("AnotherscapeQuests", quests);
        }

        @Override
        public boolean isCreative() {
            return false;
        }

        @Override
        public boolean isSpectator() {
            return false;
        }
    }
}
