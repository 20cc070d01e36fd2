/*
 * Makes a plain block that, when used by hand, passes the server player and the bench position to
 * SailingSalvaging.sortAtBench, and reports success on both sides.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.entity.SailingSalvaging;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A craftable salvaging station: using it sorts carried salvage, as the OSRS station does. */
public final class SalvagingBenchBlock extends Block {
    public SalvagingBenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Sorting runs only on the server, where the player is a ServerPlayer.
        if (player instanceof ServerPlayer serverPlayer) {
            SailingSalvaging.sortAtBench(serverPlayer, pos);
        }
        // Returns SUCCESS on the client, so the arm swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
