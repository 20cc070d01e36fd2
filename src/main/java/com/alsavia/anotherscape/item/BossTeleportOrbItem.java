/*
 * Opens the boss teleport menu from the orb. A normal use opens it for the player alone, while
 * shift-using the orb on another player opens it with that player picked as a travel companion.
 * Travel and using up the orb happen in the menu's button handling, not here.
 */
package com.alsavia.anotherscape.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class BossTeleportOrbItem extends Item {
    public BossTeleportOrbItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; the menu is opened on the server.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new BossTeleportOrbMenu(containerId, inventory),
                Component.translatable("menu.anotherscape.awakeners_orb.title")
            ));
            // Returns success without using up the orb; one orb is spent only when a destination
            // is chosen in the menu.
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only a sneaking player targeting a different player gets the companion flow; anything
        // else passes, so the normal entity interaction goes ahead.
        if (!player.isShiftKeyDown() || !(target instanceof Player) || target == player) {
            return InteractionResult.PASS;
        }
        if (player.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Fails if OrbCompanionTravel.canSelect rejects the pair. Only the companion's UUID goes
        // to the menu, which resolves the player again when a button is clicked.
        if (player instanceof ServerPlayer serverPlayer && target instanceof ServerPlayer companion
                && OrbCompanionTravel.canSelect(serverPlayer, companion)) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new BossTeleportOrbMenu(containerId, inventory, companion.getUUID()),
                Component.translatable("menu.anotherscape.awakeners_orb.title")
            ));
            OrbCompanionTravel.announceSelection(serverPlayer, companion);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        Item.TooltipContext context,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        tooltip.add(Component.translatable("item.anotherscape.awakeners_orb.tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.anotherscape.teleport_orb.companion").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.anotherscape.awakeners_orb.consumed").withStyle(ChatFormatting.RED));
    }
}
