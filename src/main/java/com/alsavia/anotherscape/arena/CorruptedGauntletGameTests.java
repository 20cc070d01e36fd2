/*
 * A NeoForge game test that takes one fake player through two Corrupted Gauntlet runs in the
 * encounter dimension. It checks doorway floors and headroom, inventory isolation and restore, the
 * exit platform, and the boss barrier. Before each run the test remembers a return location,
 * assigns the destination and calls CorruptedGauntletFlow.begin, because begin is the call that
 * swaps out the inventory and the exit checks depend on it. The finally block clears the
 * selection, resets the world and discards the player even when an assertion throws, so a failed
 * run leaves no state behind.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.world.osrs.CorruptedGauntletLayout;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With PrefixGameTestTemplate(false), the template name pvm_empty is used as written, without the
 * class name prefixed.
 */
@GameTestHolder("anotherscape_gauntlet")
@PrefixGameTestTemplate(false)
public final class CorruptedGauntletGameTests {
    /**
     * 1200 ticks is 60 seconds at 20 ticks per second; the whole test runs synchronously and calls
     * succeed at the end.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void connectedRoomsAndInventorySafeExit(GameTestHelper h) {
        // The test's own structure level is used only to reach the server; all checks run in
        // RaidDimension.RAID_LEVEL.
        ServerLevel level = h.getLevel().getServer().getLevel(RaidDimension.RAID_LEVEL);
        h.assertTrue(level != null, "Encounter dimension is loaded");
        TestPlayer player = new TestPlayer(level);
        player.setGameMode(GameType.SURVIVAL);
        level.addNewPlayer(player);
        try {
            // Slot 0 is the first hotbar slot and slot 36 is the feet armour slot, so the later
            // restore checks cover both an ordinary stack and worn armour.
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 17));
            player.getInventory().setItem(36, new ItemStack(Items.NETHERITE_BOOTS));
            // This position is what rememberReturnLocation records, and the exit check later
            // expects the player back within one block of (0.5, 0.5).
            player.absMoveTo(0.5, 100.0, 0.5);
            RaidDimension.rememberReturnLocation(player);
            RaidDimension.assignSelection(player, RaidDestination.CORRUPTED_GAUNTLET);
            CorruptedGauntletFlow.begin(player);
            h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND), 0,
                    "Outside inventory is isolated during preparation");
            // For each doorway column in each room, the block at y=21 must have collision and
            // y=22..24 must have none. Shared doorways are visited once from each side, and the
            // total of 6048 pins the column count, so any change to the rooms or the connection
            // rule changes it.
            int checked = 0;
            for (CoxRaidLayout.Room room : CorruptedGauntletLayout.rooms()) {
                for (int x = room.targetMinX(); x < room.targetMaxXExclusive(); x++) {
                    for (int z = room.targetMinZ(); z < room.targetMaxZExclusive(); z++) {
                        if (CorruptedGauntletLayout.isConnectionColumn(x, z)) {
                            BlockPos floor = new BlockPos(x, 21, z);
                            h.assertFalse(level.getBlockState(floor).getCollisionShape(level, floor).isEmpty(),
                                    "Doorway has floor support at " + floor);
                            for (int dy = 1; dy <= 3; dy++) {
                                BlockPos head = floor.above(dy);
                                h.assertTrue(level.getBlockState(head).getCollisionShape(level, head).isEmpty(),
                                        "Doorway has clear walking headroom at " + head);
                            }
                            checked++;
                        }
                    }
                }
            }
            h.assertValueEqual(checked, 6048, "Both halves of every shared doorway tested");
            // Row 4, column 3 is the start cell in CorruptedGauntletPlan; the exit block is the
            // platform tile placed in this room, shifted three blocks along X at y=22.
            CoxRaidLayout.Room start = CorruptedGauntletLayout.room(4, 3);
            BlockPos exit = new BlockPos(start.targetTileX(1980, 5676) + 3, 22,
                    start.targetTileZ(1980, 5676));
            BlockState exitState = level.getBlockState(exit);
            h.assertTrue(exitState.is((Block) ModBlocks.OSRS_UTILITY.get())
                            && exitState.getValue(OsrsUtilityBlock.KIND) == OsrsUtilityKind.GAUNTLET_EXIT,
                    "Cache Teleport Platform has a working exit target");
            // Exactly one label must exist before exit, which lets the later zero counts show that
            // cleanup happened.
            h.assertValueEqual(exitLabels(level), 1, "Exactly one visible exit label");
            // A plain open without sneaking must leave the run assigned and the diamonds still
            // away.
            OsrsUtilityBlock.open(OsrsUtilityKind.GAUNTLET_EXIT, level, exit, player);
            h.assertTrue(RaidDimension.assignedDestination(player).isPresent(),
                    "Ordinary portal use shows a hint without abandoning the run");
            h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND), 0,
                    "Ordinary portal use keeps the outside inventory isolated");
            // Sneak-use through interact is what performs the exit; the checks below confirm a
            // full restore and cleanup.
            player.setShiftKeyDown(true);
            h.assertTrue(CorruptedGauntletFlow.interact(player, exit),
                    "Sneak-use of the spawn portal works while holding starter equipment");
            h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND), 17,
                    "Exit restores the original stack exactly");
            h.assertTrue(player.getInventory().getItem(36).is(Items.NETHERITE_BOOTS),
                    "Exit restores equipped armour to its original slot");
            h.assertValueEqual(player.getInventory().countItem(Items.WOODEN_SWORD), 0,
                    "Temporary starter equipment is removed");
            h.assertTrue(RaidDimension.assignedDestination(player).isEmpty(),
                    "Run assignment is cleared");
            // Removing the saved-inventory key is what stops a second restore, which the repeated
            // exit below relies on.
            h.assertFalse(player.getPersistentData().contains("AnotherscapeCorruptedGauntletInventory"),
                    "Saved inventory consumed once");
            h.assertTrue(Math.abs(player.getX() - 0.5) < 1.0
                            && Math.abs(player.getZ() - 0.5) < 1.0,
                    "Exit returns to the saved location");
            h.assertValueEqual(exitLabels(level), 0, "Exit label cleaned up with the run");
            h.assertTrue(level.getEntitiesOfClass(OsrsNpcEntity.class,
                    CorruptedGauntletLayout.bounds(), npc -> npc.getPersistentData().getBoolean(
                            "anotherscapeCorruptedGauntletMob")).isEmpty(),
                    "Exit removes preparation monsters");
            // A second exit returns false and the diamond count stays at 17, so restore happens at
            // most once per saved inventory.
            h.assertFalse(CorruptedGauntletFlow.useExitPlatform(player), "Repeated exit is harmless");
            h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND), 17,
                    "Exit cannot duplicate items");

            // The first exit cleared the return location and the assignment, so both must be set
            // again before the second begin.
            RaidDimension.rememberReturnLocation(player);
            RaidDimension.assignSelection(player, RaidDestination.CORRUPTED_GAUNTLET);
            CorruptedGauntletFlow.begin(player);
            player.setShiftKeyDown(true);
            // Row 3, column 3 is the boss cell; the barrier block is this room's tile offset by
            // three on X and one on Z.
            CoxRaidLayout.Room bossRoom = CorruptedGauntletLayout.room(3, 3);
            BlockPos barrier = new BlockPos(bossRoom.targetTileX(1975, 5681) + 3, 22,
                    bossRoom.targetTileZ(1975, 5681) + 1);
            h.assertTrue(CorruptedGauntletFlow.interact(player, barrier),
                    "Sneak-use with a held weapon reaches the boss barrier");
            // Phase value 2 marks the Hunllef fight; a second barrier use must keep that phase,
            // the assignment and the isolated inventory.
            h.assertValueEqual(player.getPersistentData().getInt(
                    "anotherscapeCorruptedGauntletPhase"), 2,
                    "Boss barrier enters the real Hunllef fight");
            h.assertTrue(CorruptedGauntletFlow.interact(player, barrier),
                    "Sealed barrier handles sneak-use");
            h.assertTrue(RaidDimension.assignedDestination(player).isPresent(),
                    "Sneak-using a Hunllef barrier must not abandon the run");
            h.assertValueEqual(player.getPersistentData().getInt(
                    "anotherscapeCorruptedGauntletPhase"), 2,
                    "Hunllef fight stays active after barrier use");
            h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND), 0,
                    "Barrier use does not restore the outside inventory mid-fight");
            // In the fight, only leaving the raid brings back the saved inventory, unlike a
            // barrier use.
            h.assertTrue(RaidDimension.leaveRaidAndReturn(player),
                    "Test teardown exits the active fight");
            h.assertValueEqual(player.getInventory().countItem(Items.DIAMOND), 17,
                    "Leaving Hunllef restores the saved inventory");
            h.assertValueEqual(exitLabels(level), 0, "Repeated runs clean up their exit labels");
        } finally {
            // Runs even after a failed assertion so later tests start with no selection, a reset
            // world and no leftover player.
            RaidDimension.clearSelection(player);
            CorruptedGauntletFlow.resetWorld(level);
            player.discard();
        }
        h.succeed();
    }

    /**
     * Counts text displays inside the layout bounds that carry the exit tag, which is how the test
     * tells whether an exit label was created or removed.
     */
    private static int exitLabels(ServerLevel level) {
        return level.getEntitiesOfClass(Display.TextDisplay.class, CorruptedGauntletLayout.bounds(),
                label -> label.getTags().contains("anotherscapeCorruptedGauntletExit")).size();
    }

    /**
     * FakePlayer given a real Connection and ServerGamePacketListenerImpl so that code reading
     * player.connection works. Packets are dropped, and teleports are applied directly with
     * absMoveTo, so position checks see the move at once.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "GauntletTest"));
            // The anonymous subclass makes the serverbound-handshake listener setter do nothing.
            Connection network = new Connection(PacketFlow.SERVERBOUND) {
                public void setListenerForServerboundHandshake(PacketListener listener) { }
            };
            // Attaches the connection to an in-memory Netty channel; the channel object itself is
            // not kept.
            new EmbeddedChannel(new ChannelHandler[]{network});
            connection = new ServerGamePacketListenerImpl(level.getServer(), network, this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) { }

                public void send(Packet<?> packet, PacketSendListener listener) { }

                public void teleport(double x, double y, double z, float yaw, float pitch) {
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }

                public void teleport(double x, double y, double z, float yaw, float pitch,
                        Set<RelativeMovement> relative) {
                    // Throws on any relative flags, so the test fails if the flow ever teleports
                    // with relative movement.
                    if (!relative.isEmpty()) {
                        throw new IllegalArgumentException("Expected absolute teleport");
                    }
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }
            };
        }
    }
}
