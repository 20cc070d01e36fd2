/*
 * A model-rendered prayer altar with an oversized box shape and a RuneAltarBlockEntity attached.
 * Using an item first tries a Wilderness bone offering. Otherwise, and for an empty hand, the
 * server restores prayer at this position through PrayerData.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.block.entity.RuneAltarBlockEntity;
import com.alsavia.anotherscape.prayer.PrayerData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PrayerAltarBlock extends BaseEntityBlock {
    /**
     * Spans three blocks along X (from -1 to 2), one and a half along Z and almost two blocks
     * high, so it reaches into neighbouring cells. Selection and collision both use this box.
     */
    private static final VoxelShape ALTAR_SHAPE = Shapes.box(-1.0D, 0.0D, -0.25D, 2.0D, 1.875D, 1.25D);

    public PrayerAltarBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<PrayerAltarBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ALTAR_SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ALTAR_SHAPE;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Only a server player can offer. On the client the pattern match fails and control falls
        // to restorePrayer, which also skips the client.
        if (player instanceof ServerPlayer serverPlayer
                && PrayerData.offerBonesAtWildernessAltar(serverPlayer, pos, hand)) {
            return ItemInteractionResult.SUCCESS;
        }
        restorePrayer(level, pos, player);
        // Returns SUCCESS even when nothing happened, so a held item is never used on the altar.
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        restorePrayer(level, pos, player);
        return InteractionResult.SUCCESS;
    }

    private static void restorePrayer(Level level, BlockPos pos, Player player) {
        // Both checks matter: the client side never restores prayer, and players who are not
        // ServerPlayer instances are skipped.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            PrayerData.restoreAtAltar(serverPlayer, pos);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Uses the same block entity class as the rune altar.
        return new RuneAltarBlockEntity(pos, state);
    }
}
