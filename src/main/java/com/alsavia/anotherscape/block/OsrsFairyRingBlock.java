package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.world.osrs.FairyRingMenu;
import com.alsavia.anotherscape.world.osrs.FairyRingNetwork;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The usable centre of a fairy ring. With a dramen staff wielded it opens the fairy ring menu for
 * this ring; the ring's position is written to the menu buffer for the client.
 */
public final class OsrsFairyRingBlock extends Block {
    public OsrsFairyRingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The ring's mushrooms are drawn by the map assets.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            if (!FairyRingNetwork.canUse(serverPlayer, pos)) {
                // The same messages as a refused trip in FairyRingNetwork.travel.
                serverPlayer.sendSystemMessage(Component.literal(FairyRingNetwork.hasDramenStaff(serverPlayer)
                        ? "Move closer to the fairy ring before travelling."
                        : "You must wield a dramen staff to use a fairy ring.").withStyle(ChatFormatting.RED));
                return InteractionResult.CONSUME;
            }
            BlockPos source = pos.immutable();
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new FairyRingMenu(containerId, inventory, source),
                    Component.translatable("menu.anotherscape.fairy_ring")), source);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
