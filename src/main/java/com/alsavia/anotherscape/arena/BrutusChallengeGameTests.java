/*
 * Game tests for the Brutus field challenge, run in the OSRS dimension at the challenge tile. Each
 * test creates TestPlayer fake players whose teleports are only recorded in arrival, so the
 * asserts can check whether travel happened. The first test walks one player through marker
 * creation, starting a fight, refused form switches while another player is in combat, a permitted
 * switch, and the exit. The second checks that wrong-world, remote, other-storey and spectator
 * requests fail. The helpers click, onlyBoss and clearBrutus find bosses and markers in a 72-block
 * box around the tile.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes the "pvm_empty" template name resolve as written, without
 * the class name as a prefix.
 */
@GameTestHolder("anotherscape_brutus_challenge")
@PrefixGameTestTemplate(false)
public final class BrutusChallengeGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void cowFieldMarkerStartsEitherFormAndPreservesAnActiveFight(
            GameTestHelper h
    ) {
        // The helper's own level is only used to reach the server; all work happens in the OSRS
        // dimension level.
        final ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "The OSRS world is available");
        final BlockPos feet = OsrsMapTraversal.prepareCoordinate(
                level, BrutusChallenge.OSRS_X, BrutusChallenge.OSRS_Y, BrutusChallenge.PLANE);
        // Force-loads the tile's chunk (block coordinate shifted right by 4) so spawned bosses and
        // markers stay loaded; the finally block releases it.
        level.setChunkForced(feet.getX() >> 4, feet.getZ() >> 4, true);
        h.runAtTickTime(3L, () -> {
            clearBrutus(level, feet);
            // Try-with-resources discards both fake players after the body; the finally block then
            // removes any Brutus and marker left behind, even when an assertion throws.
            try (TestPlayer player = new TestPlayer(level);
                    TestPlayer fighter = new TestPlayer(level)) {
                player.setPos(Vec3.atBottomCenterOf(feet));
                BrutusChallenge.ensureNear(player);
                // Calling ensureNear twice checks that a second visit reuses the marker: the
                // 4-block box must still hold exactly one Interaction and one TextDisplay tagged
                // with ROUTE.
                BrutusChallenge.ensureNear(player);
                final AABB markerArea = new AABB(feet).inflate(4.0D);
                final List<Interaction> markers = level.getEntitiesOfClass(
                        Interaction.class, markerArea, BrutusChallengeGameTests::isChallengeMarker);
                h.assertTrue(markers.size() == 1, "Repeated visits reuse one challenge hitbox");
                final List<Display.TextDisplay> labels = level.getEntitiesOfClass(
                        Display.TextDisplay.class, markerArea,
                        BrutusChallengeGameTests::isChallengeMarker);
                h.assertTrue(labels.size() == 1, "Repeated visits reuse one challenge label");
                h.assertFalse(EmeraldBossDistrict.hasBossAssignment(player),
                        "Walking near the field does not start a fight");
                h.assertTrue(player.getMainHandItem().isEmpty(), "The natural route needs no orb");

                final Interaction marker = markers.getFirst();
                // Clicks go through the real event handler, so this also covers event routing, not
                // only BrutusChallenge.challenge.
                click(h, player, marker);
                final OsrsNpcEntity normal = onlyBoss(h, level, feet, false);
                h.assertTrue(player.arrival != null && EmeraldBossDistrict.hasBossAssignment(player),
                        "Right-click starts Brutus and places the player inside the field");
                // A missing key reads as false, so this passes unless the entry was flagged as
                // using an orb.
                h.assertFalse(player.getPersistentData().getBoolean("anotherscapeEmeraldBossOrbEntry"),
                        "The free challenge records a natural entry");

                // Sneaking deliberately selects the other form, but combat protects the active one.
                player.setPos(marker.position());
                player.setShiftKeyDown(true);
                // The second player, 3 blocks from the boss and set as its target, stands in for
                // another visitor already fighting it.
                fighter.setPos(normal.position().add(3.0D, 0.0D, 0.0D));
                normal.setTarget(fighter);
                // Clearing arrival lets the next asserts detect whether a refused attempt
                // teleported the challenger.
                player.arrival = null;
                h.assertFalse(BrutusChallenge.challenge(player),
                        "A natural fighter without a travel assignment still protects the active form");
                h.assertTrue(
                        onlyBoss(h, level, feet, false) == normal && player.arrival == null,
                        "Rejected switching preserves the boss and challenger position");
                // Orb travel is refused as well, so both entry paths honour the active fight.
                h.assertFalse(
                        EmeraldBossDistrict.travelWithOrb(player, "demonic_brutus_arena"),
                        "An orb cannot replace another natural visitor's active fight either");

                // Each combat signal is tried alone: first the boss was recently hurt by the
                // fighter, then it recently hurt the fighter, and either one blocks replacement.
                normal.setTarget(null);
                normal.setLastHurtByMob(fighter);
                h.assertFalse(BrutusChallenge.challenge(player),
                        "Recent combat protects the form while its target is temporarily absent");
                normal.setLastHurtByMob(null);
                normal.setLastHurtMob(fighter);
                h.assertFalse(BrutusChallenge.challenge(player),
                        "A boss that recently struck a visitor cannot be replaced");
                normal.setLastHurtMob(null);
                // With both combat fields cleared and only the challenger targeted, the sneaking
                // click succeeds: the old boss is removed and one demonic form remains.
                normal.setTarget(player);
                click(h, player, marker);
                final OsrsNpcEntity demonic = onlyBoss(h, level, feet, true);
                h.assertTrue(normal.isRemoved() && demonic.isAlive(),
                        "Targeting the chooser without combat still permits selecting Demonic Brutus");
                h.assertTrue(player.arrival != null, "Demonic challenge enters the same field");

                // The demonic fight leaves through "brutus_arena". The arrival must be within 3
                // blocks of the tile (9 is 3 squared), which matches the outside placement for
                // that room.
                h.assertTrue(EmeraldBossDistrict.returnFromExit(player, "brutus_arena"),
                        "Both forms use the shared natural exit");
                h.assertTrue(
                        player.arrival.distanceToSqr(Vec3.atBottomCenterOf(feet)) <= 9.0D,
                        "Leaving returns to the challenge outside the field");
                h.assertFalse(EmeraldBossDistrict.hasBossAssignment(player),
                        "Leaving clears the challenge assignment");
                h.succeed();
            } finally {
                clearBrutus(level, feet);
                level.setChunkForced(feet.getX() >> 4, feet.getZ() >> 4, false);
            }
        });
    }

    /**
     * Only direct challenge calls are used here; each case must return false and leave arrival
     * null.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void challengeRejectsRemoteWrongWorldAndSpectatorRequests(GameTestHelper h) {
        final ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "The OSRS world is available");
        final BlockPos feet = OsrsMapTraversal.prepareCoordinate(
                level, BrutusChallenge.OSRS_X, BrutusChallenge.OSRS_Y, BrutusChallenge.PLANE);
        try (TestPlayer player = new TestPlayer(level);
                TestPlayer wrongWorld = new TestPlayer(h.getLevel())) {
            wrongWorld.setPos(Vec3.atBottomCenterOf(feet));
            h.assertFalse(BrutusChallenge.challenge(wrongWorld),
                    "Matching coordinates in another world cannot summon Brutus");
            // 20 blocks along X exceeds the 9-block field box.
            player.setPos(Vec3.atBottomCenterOf(feet).add(20.0D, 0.0D, 0.0D));
            h.assertFalse(BrutusChallenge.challenge(player), "Remote challenges are rejected");
            // 20 blocks up still passes the box check, which ignores height, and is then refused
            // by the 6-block distance check (400 > 36).
            player.setPos(Vec3.atBottomCenterOf(feet).add(0.0D, 20.0D, 0.0D));
            h.assertFalse(BrutusChallenge.challenge(player),
                    "Another storey cannot activate the field marker");
            player.setPos(Vec3.atBottomCenterOf(feet));
            // Placed back on the tile so that only the spectator check can cause the refusal.
            player.setGameMode(GameType.SPECTATOR);
            h.assertFalse(BrutusChallenge.challenge(player), "Spectators cannot start the fight");
            h.assertTrue(player.arrival == null && wrongWorld.arrival == null,
                    "Rejected requests do not teleport either player");
        }
        h.succeed();
    }

    /**
     * Builds a main-hand entity-interact event on the marker, passes it to
     * RaidEvents.onBossExitUse, and requires the handler to cancel it.
     */
    private static void click(GameTestHelper h, TestPlayer player, Interaction marker) {
        final PlayerInteractEvent.EntityInteract event =
                new PlayerInteractEvent.EntityInteract(
                        player, InteractionHand.MAIN_HAND, marker);
        RaidEvents.onBossExitUse(event);
        h.assertTrue(event.isCanceled(), "The challenge consumes the right-click event");
    }

    /**
     * Asserts that exactly one live Brutus of either form is within 72 blocks and that its type
     * matches the requested form, then returns it.
     */
    private static OsrsNpcEntity onlyBoss(
            GameTestHelper h, ServerLevel level, BlockPos feet, boolean demonic
    ) {
        final List<OsrsNpcEntity> bosses = level.getEntitiesOfClass(
                OsrsNpcEntity.class, new AABB(feet).inflate(72.0D),
                npc -> !npc.isRemoved() && isBrutus(npc));
        h.assertTrue(bosses.size() == 1, "The shared field has exactly one Brutus form");
        final OsrsNpcEntity boss = bosses.getFirst();
        h.assertTrue(boss.getType() == (demonic
                        ? OsrsGeneratedContent.DEMONIC_BRUTUS.get()
                        : OsrsGeneratedContent.BRUTUS.get()),
                "The field contains the selected "
                        + (demonic ? "Demonic Brutus" : "Brutus"));
        return boss;
    }

    private static boolean isChallengeMarker(Entity entity) {
        return BrutusChallenge.ROUTE.equals(entity.getPersistentData().getString(
                "anotherscapeBossRoomExit"));
    }

    private static boolean isBrutus(Entity entity) {
        return entity.getType() == OsrsGeneratedContent.BRUTUS.get()
                || entity.getType() == OsrsGeneratedContent.DEMONIC_BRUTUS.get();
    }

    /**
     * Discards both Brutus forms and any challenge marker within 72 blocks, so each run starts and
     * ends without leftovers.
     */
    private static void clearBrutus(ServerLevel level, BlockPos feet) {
        level.getEntitiesOfClass(Entity.class, new AABB(feet).inflate(72.0D),
                        entity -> isBrutus(entity) || isChallengeMarker(entity))
                .forEach(Entity::discard);
    }

    /**
     * A fake player with a random UUID, put in survival mode so the spectator check passes unless
     * a test changes the mode.
     */
    private static final class TestPlayer extends FakePlayer implements AutoCloseable {
        Vec3 arrival;

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "BrutusAccessTest"));
            setGameMode(GameType.SURVIVAL);
        }

        /**
         * Overrides this teleport overload to record the target in arrival and move the player in
         * place, without changing dimension.
         */
        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            arrival = new Vec3(x, y, z);
            setPos(arrival);
        }

        @Override
        public void close() {
            discard();
        }
    }
}
