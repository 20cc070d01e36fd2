package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The magical wheat walls of Puro-Puro. The chunk materializer places them where PuroPuro marks
 * wheat; implings fly through them and players walk through them.
 */
public final class PuroPuroWheatBlock extends Block {
    public PuroPuroWheatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }
}
