/*
 * Game test for boarding and leaving Tempoross with a fake player that counts teleports. The first
 * entry must land on the waiting ship and close an open chest menu. Repeated entries and an
 * immediate ladder click must not move the player. A later deliberate ladder exit must teleport
 * exactly once, close the menu, drop encounter membership and the saved return point, and stop a
 * stale collision from boarding again.
 */
package com.alsavia.anotherscape.minigame;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.TemporossArena;
import com.alsavia.anotherscape.world.osrs.TemporossEntrance;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_tempoross")
@PrefixGameTestTemplate(false)
public final class TemporossBoardingGameTests {
    /**
     * The pvm_empty template only supplies a server; the player is placed in the OSRS dimension,
     * and the test fails if it has not succeeded within 200 ticks.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void repeatedBoardingAndQueuedClicksDoNotTrapPlayer(GameTestHelper h) {
        // The OSRS level is looked up from the server, and the test stops here if that dimension
        // is absent.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "OSRS world is available");
        TestPlayer player = new TestPlayer(level);
        // OSRS tile 3135, 2840 is converted to Minecraft block coordinates; the 0.5 offsets put
        // the player in the middle of the block.
        player.moveTo(OsrsMapData.minecraftCenterX(3135) + 0.5,
                100.0,
                OsrsMapData.minecraftCenterZ(2840) + 0.5);
        SimpleContainer chest = new SimpleContainer(27);
        // An open chest menu lets the test see whether boarding swaps it for the player's own
        // inventory menu.
        player.containerMenu = ChestMenu.threeRows(1, player.getInventory(), chest);
        try {
            h.assertTrue(SkillingBossEvents.enterTempoross(player), "first boarding succeeds");
            h.assertTrue(TemporossArena.containsLobbyMinecraftBlock(player.getBlockX(), player.getBlockZ()),
                    "boarding arrives on the waiting ship");
            h.assertTrue(player.containerMenu == player.inventoryMenu, "boarding releases the old menu without Escape");
            // Teleport count and position after the first boarding are the baseline for every
            // later comparison.
            int boardingTeleports = player.teleports;
            Vec3 arrival = player.position();

            // Repeated collisions with the boarding trigger must not teleport again.
            for (int i = 0; i < 8; i++) {
                h.assertTrue(SkillingBossEvents.enterTempoross(player), "duplicate boarding is harmless");
            }
            h.assertValueEqual(player.teleports, boardingTeleports, "overlapping ladder cells do not repeat the teleport");
            h.assertTrue(!SkillingBossEvents.useTemporossLadder(player), "a queued boarding click cannot immediately disembark");
            h.assertTrue(player.position().equals(arrival), "queued click keeps the arrival position");

            // With the stored cooldown tag removed, the following entry call is checked without
            // it; moving one block first makes any snap back to the arrival point visible.
            player.getPersistentData().remove("AnotherscapeTemporossTravelCooldown");
            player.moveTo(arrival.x, arrival.y, arrival.z + 1.0);
            Vec3 moved = player.position();
            SkillingBossEvents.enterTempoross(player);
            h.assertTrue(player.position().equals(moved), "late duplicate boarding does not snap a participant back to spawn");
            h.assertValueEqual(player.teleports, boardingTeleports, "late duplicate sends no teleport");

            // A fresh chest menu with id 2 is opened so the exit can be checked for closing it
            // too.
            player.containerMenu = ChestMenu.threeRows(2, player.getInventory(), chest);
            h.assertTrue(SkillingBossEvents.useTemporossLadder(player), "a later deliberate exit succeeds");
            h.assertValueEqual(player.teleports, boardingTeleports + 1,
                    "exit makes one direct teleport, with no intermediate return to the ladder");
            h.assertTrue(player.containerMenu == player.inventoryMenu, "exit closes the old menu");
            h.assertTrue(!TemporossEntrance.containsAutomaticBoardingBlock(player.getBlockX(), player.getBlockZ())
                    && !TemporossArena.containsLobbyMinecraftBlock(player.getBlockX(), player.getBlockZ()),
                    "exit lands outside the ship and boarding trigger");
            h.assertTrue(!SkillingBossEvents.hasBossAssignment(player), "exit removes encounter membership");
            h.assertTrue(!player.getPersistentData().contains("AnotherscapeSkillingBossReturn"),
                    "exit clears the saved return point");
            h.assertTrue(!SkillingBossEvents.enterTempoross(player), "stale collision after exit cannot reboard");
            h.assertValueEqual(player.teleports, boardingTeleports + 1, "stale collision sends no teleport");
        } finally {
            player.discard();
        }
        h.succeed();
    }

    /**
     * Counts teleportTo calls and applies them through absMoveTo, so position checks work without
     * real teleport handling.
     */
    private static final class TestPlayer extends FakePlayer {
        private int teleports;

        private TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "TemporossBoarding"));
        }

        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            // Travel to any other level fails the test at once.
            if (level != serverLevel()) {
                throw new AssertionError("Tempoross ladder travel must stay in the OSRS world");
            }
            teleports++;
            absMoveTo(x, y, z, yaw, pitch);
        }
    }
}
