/*
 * Candle block that also lets a held OsrsCandleItem add to an existing stack of fewer than four
 * candles when the player is not sneaking.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.item.OsrsCandleItem;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class OsrsCandleBlock extends CandleBlock {
    public static final MapCodec<CandleBlock> CODEC = simpleCodec(OsrsCandleBlock::new);

    public OsrsCandleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<CandleBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // && binds before ||, so this is (not sneaking, OsrsCandleItem held, under 4 candles) or
        // the vanilla rule. With 4 candles, only the vanilla rule decides.
        return !context.isSecondaryUseActive()
                && context.getItemInHand().getItem() instanceof OsrsCandleItem
                && state.getValue(CANDLES) < 4
                || super.canBeReplaced(state, context);
    }
}
