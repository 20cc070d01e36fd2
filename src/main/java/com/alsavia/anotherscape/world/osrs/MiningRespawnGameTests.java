/*
 * Game test that mines copper and tin with a fake player in the OSRS dimension, queues a coal
 * respawn directly, and checks at fixed tick delays that the queued respawns restore each rock
 * with its kind. Callbacks at 58, 62 and 102 ticks bracket a three-second starter respawn and a
 * five-second coal respawn at 20 ticks per second. Every check runs inside releaseOnFailure, so
 * the forced chunk is released whether the test fails or succeeds.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsResourceBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_mining_payments")
@PrefixGameTestTemplate(false)
public final class MiningRespawnGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 160)
    public static void starterOresCanBeHarvestedAgainAfterThreeSeconds(GameTestHelper h) {
        // Uses the OSRS dimension rather than the test structure's level, so the positions below
        // are absolute world coordinates, not offsets within the template.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "OSRS test dimension exists");
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "MiningRespawn"));
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(Items.IRON_PICKAXE));
        BlockPos copperPos = new BlockPos(160, 100, 160);
        // 160 >> 4 is chunk 10 on both axes. Tin (162) and coal (164) fall in the same forced
        // chunk, which is released on success or when a check fails.
        level.setChunkForced(copperPos.getX() >> 4, copperPos.getZ() >> 4, true);
        BlockPos tinPos = copperPos.east(2);
        BlockPos coalPos = copperPos.east(4);
        OsrsResourceKind[] kinds = new OsrsResourceKind[]{OsrsResourceKind.COPPER, OsrsResourceKind.TIN};
        BlockPos[] positions = new BlockPos[]{copperPos, tinPos};
        // Places each ore, then fires the break event straight into the gathering handler;
        // clearing the block to air only when the event was not canceled mirrors what a normal
        // break would leave behind.
        for (int index = 0; index < kinds.length; index++) {
            var state = ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                    .setValue(OsrsResourceBlock.KIND, kinds[index]);
            level.setBlock(positions[index], state, Block.UPDATE_ALL);
            var event = new BlockEvent.BreakEvent(level, positions[index], state, player);
            OsrsResourceGatheringEvents.onBreak(event);
            if (!event.isCanceled()) {
                level.setBlock(positions[index], Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Each ore must have paid exactly one item before any respawn is awaited.
        releaseOnFailure(level, copperPos, () -> {
            h.assertValueEqual(player.getInventory().countItem(ModItems.COPPER_ORE.get()), 1,
                    "Copper harvest pays once");
            h.assertValueEqual(player.getInventory().countItem(ModItems.TIN_ORE.get()), 1,
                    "Tin harvest pays once");
        });

        // Coal is not mined: its tile is cleared and a respawn is queued directly for the current
        // game time plus COAL's respawn ticks.
        level.setBlock(coalPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        OsrsResourceRespawnSavedData.get(level.getServer()).schedule(
                coalPos, OsrsResourceKind.COAL, coalPos, null, null,
                level.getGameTime() + OsrsResourceKind.COAL.respawnTicks());
        // Two ticks before 60, neither starter tile may yet hold a resource block.
        h.runAfterDelay(58L, () -> releaseOnFailure(level, copperPos, () -> {
            for (BlockPos pos : positions) {
                h.assertFalse(level.getBlockState(pos).is(ModBlocks.OSRS_RESOURCE.get()),
                        "Starter ore cannot respawn before three seconds");
            }
        }));
        h.runAfterDelay(62L, () -> releaseOnFailure(level, copperPos, () -> {
            for (int index = 0; index < kinds.length; index++) {
                var state = level.getBlockState(positions[index]);
                h.assertTrue(state.is(ModBlocks.OSRS_RESOURCE.get())
                                && state.getValue(OsrsResourceBlock.KIND) == kinds[index],
                        "Starter ore respawns through the real queue after three seconds");
                // The respawned blocks are mined again and cleared unconditionally, so each ore
                // count must rise from 1 to 2.
                OsrsResourceGatheringEvents.onBreak(new BlockEvent.BreakEvent(level, positions[index],
                        state, player));
                level.setBlock(positions[index], Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            h.assertValueEqual(player.getInventory().countItem(ModItems.COPPER_ORE.get()), 2,
                    "Respawned copper yields another ore");
            h.assertValueEqual(player.getInventory().countItem(ModItems.TIN_ORE.get()), 2,
                    "Respawned tin yields another ore");
            // At 62 ticks the coal tile must still be empty; it is expected back only after 100
            // ticks, which the 102-tick check confirms.
            h.assertFalse(level.getBlockState(coalPos).is(ModBlocks.OSRS_RESOURCE.get()),
                    "Other rocks wait five seconds");
        }));
        h.runAfterDelay(102L, () -> releaseOnFailure(level, copperPos, () -> {
            h.assertTrue(level.getBlockState(coalPos).is(ModBlocks.OSRS_RESOURCE.get())
                            && level.getBlockState(coalPos).getValue(OsrsResourceBlock.KIND)
                                    == OsrsResourceKind.COAL,
                    "Other mining nodes return after five seconds");
            h.assertValueEqual(OsrsResourceKind.TREE.respawnTicks(), 400L,
                    "Tree timing stays unchanged");
            // The chunk is unforced before succeed because releaseOnFailure only releases it when
            // a failure is thrown.
            level.setChunkForced(copperPos.getX() >> 4, copperPos.getZ() >> 4, false);
            h.succeed();
        }));
    }

    private static void releaseOnFailure(ServerLevel level, BlockPos pos, Runnable body) {
        // Releases the forced chunk and rethrows, so a failed assertion still fails the test
        // without leaving chunk 10, 10 forced.
        try {
            body.run();
        } catch (RuntimeException failure) {
            level.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, false);
            throw failure;
        }
    }
}
