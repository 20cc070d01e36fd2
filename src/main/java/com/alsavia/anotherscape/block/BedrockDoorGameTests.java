/*
 * GameTests check three things about the bedrock door: redstone power alone opens and closes it,
 * hand use in survival or creative does not change what power decides, and mining, pistons and a
 * TNT-strength blast leave both halves in place. Each test gets a fixed door position from doorPos
 * and builds the door with placeDoor, which puts bedrock below and then places the item with a
 * fake player. It then checks both halves with assertDoor, whose expected open flag is also the
 * expected powered flag.
 */
package com.alsavia.anotherscape.block;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_bedrock_door")
@PrefixGameTestTemplate(false)
public final class BedrockDoorGameTests {
    @GameTest(template = "pvm_empty")
    public static void eitherHalfOpensAndClosesBothHalvesWithRedstone(GameTestHelper helper) {
        BlockPos lower = doorPos(helper);
        placeDoor(helper, lower);
        assertDoor(helper, lower, false);

        // Powers the door first from beside the lower half, then from beside the upper half. The
        // power block is removed before the next pass, so each pass starts from a closed,
        // unpowered door.
        for (BlockPos power : new BlockPos[]{lower.east(), lower.above().east()}) {
            helper.getLevel().setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            assertDoor(helper, lower, true);
            helper.getLevel().removeBlock(power, false);
            assertDoor(helper, lower, false);
        }

        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void placementDetectsExistingPowerAtEitherHalf(GameTestHelper helper) {
        BlockPos lower = doorPos(helper);
        // The redstone block exists before the door is placed, so the open state must come from
        // placement reading the power, not from a later neighbour update.
        for (BlockPos power : new BlockPos[]{lower.east(), lower.above().east()}) {
            helper.getLevel().setBlock(power, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            placeDoor(helper, lower);
            assertDoor(helper, lower, true);
            helper.getLevel().removeBlock(power, false);
            assertDoor(helper, lower, false);
            // Removing the lower half must take the upper half with it,
            // so the next iteration starts from a fully removed pair.
            helper.getLevel().removeBlock(lower, false);
            helper.assertTrue(helper.getLevel().getBlockState(lower.above()).isAir(),
                    "Removing the lower half also removes the upper half");
        }

        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void handInteractionCannotToggleEitherHalf(GameTestHelper helper) {
        BlockPos lower = doorPos(helper);
        placeDoor(helper, lower);
        FakePlayer player = player(helper);
        for (GameType type : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            player.setGameMode(type);
            for (boolean powered : new boolean[]{false, true}) {
                // Sets or clears power beside the lower half before the clicks. The expected state
                // is therefore closed in the first pass and open in the second, whatever the click
                // does.
                helper.getLevel().setBlock(lower.east(),
                        powered ? Blocks.REDSTONE_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL);
                for (BlockPos half : new BlockPos[]{lower, lower.above()}) {
                    BlockState state = helper.getLevel().getBlockState(half);
                    // Calls the block's no-item interaction directly on each half, hitting the
                    // north face at the block centre.
                    state.useWithoutItem(helper.getLevel(), player,
                            new BlockHitResult(Vec3.atCenterOf(half), Direction.NORTH, half, false));
                    assertDoor(helper, lower, powered);
                }
            }
        }

        // type() is the door's block set type. Its wind-charge flag must be off, so wind charges
        // cannot open the door either.
        helper.assertFalse(((DoorBlock) ModBlocks.BEDROCK_DOOR.get()).type().canOpenByWindCharge(),
                "Wind charges cannot bypass the redstone requirement");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void doorHasBedrockMiningBlastAndPistonResistance(GameTestHelper helper) {
        BlockPos lower = doorPos(helper);
        placeDoor(helper, lower);
        FakePlayer player = player(helper);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE));

        for (BlockPos half : new BlockPos[]{lower, lower.above()}) {
            BlockState state = helper.getLevel().getBlockState(half);
            // Even with a netherite pickaxe in hand, the destroy progress must be exactly zero.
            helper.assertTrue(state.getDestroyProgress(player, helper.getLevel(), half) == 0.0F,
                    "Survival mining makes no progress on either half");
            helper.assertTrue(state.getPistonPushReaction() == PushReaction.BLOCK,
                    "Pistons cannot move or destroy either half");
        }

        // The blast is centred in the block east of the lower half and uses TNT block interaction.
        // Afterwards the door must still be present, closed and unpowered.
        helper.getLevel().explode(null, lower.getX() + 1.5, lower.getY() + 0.5, lower.getZ() + 0.5,
                2.0F, Level.ExplosionInteraction.TNT);
        assertDoor(helper, lower, false);

        helper.succeed();
    }

    private static BlockPos doorPos(GameTestHelper helper) {
        // Converts the template-relative (4, 3, 4) to world coordinates, so every test uses the
        // same spot.
        return helper.absolutePos(new BlockPos(4, 3, 4));
    }

    private static FakePlayer player(GameTestHelper helper) {
        // A fresh random UUID gives each call its own profile.
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(
                UUID.randomUUID(), "BedrockDoorTest"));
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(Vec3.atCenterOf(doorPos(helper).north(3)));
        return player;
    }

    private static void placeDoor(GameTestHelper helper, BlockPos lower) {
        // Bedrock under the lower half gives the door a block to stand on before placement.
        helper.getLevel().setBlock(lower.below(), Blocks.BEDROCK.defaultBlockState(),
                Block.UPDATE_ALL);
        FakePlayer player = player(helper);
        ItemStack stack = new ItemStack(ModBlocks.BEDROCK_DOOR_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Simulates clicking the top face of the bedrock, so the item puts its lower half at lower
        // and the upper half above it.
        BlockHitResult hit = new BlockHitResult(Vec3.atBottomCenterOf(lower), Direction.UP,
                lower.below(), false);
        InteractionResult result = ((DoubleHighBlockItem) ModBlocks.BEDROCK_DOOR_ITEM.get()).place(
                new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hit));
        // consumesAction is false when the item refuses to place, which fails the test here rather
        // than in a later assertion.
        helper.assertTrue(result.consumesAction(), "The door item places successfully");
    }

    private static void assertDoor(GameTestHelper helper, BlockPos lower, boolean powered) {
        for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
            BlockState state = helper.getLevel().getBlockState(
                    half == DoubleBlockHalf.LOWER ? lower : lower.above());
            helper.assertTrue(state.is((Block) ModBlocks.BEDROCK_DOOR.get()), "Both door halves exist");
            helper.assertTrue(state.getValue(DoorBlock.HALF) == half, "Door half is correct");
            helper.assertTrue(state.getValue(DoorBlock.OPEN) == powered, "Open state matches redstone power");
            helper.assertTrue(state.getValue(DoorBlock.POWERED) == powered, "Both halves track power");
        }
    }
}
