/*
 * Opens the Worldweaver's orb destination menu, either when the orb is used in the air or when the
 * holder sneak-clicks another player. On both paths the client only reports success, and the
 * server opens an AwakenersOrbMenu through a SimpleMenuProvider. The companion path first asks
 * OrbCompanionTravel.canSelect about the pair. If allowed, it passes the companion's UUID into the
 * menu and then announces the selection.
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

/**
 * The Worldweaver's orb: opens AwakenersOrbMenu, which lists every raid, boss, world, fairy ring,
 * jewellery and quetzal destination. Sneaking on another player opens it with that player as a
 * companion. The orb is never consumed; the menu puts it on cooldown after travel.
 */
public final class AwakenersOrbItem extends Item {
    public AwakenersOrbItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client does not open the menu itself; the server opens it and syncs it to the
        // client.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }
        // A server-side player should be a ServerPlayer; any other player fails without a menu.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new AwakenersOrbMenu(containerId, inventory),
                Component.translatable("menu.anotherscape.worldweavers_orb.title")
            ));
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only sneaking on a different player counts; anything else passes to normal interaction.
        if (!player.isShiftKeyDown() || !(target instanceof Player) || target == player) {
            return InteractionResult.PASS;
        }
        // The client reports SUCCESS before canSelect runs, because only the server decides
        // whether the pair is allowed.
        if (player.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer && target instanceof ServerPlayer companion
                && OrbCompanionTravel.canSelect(serverPlayer, companion)) {
            // The companion reaches the menu as a UUID, read when the provider builds the menu.
            serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new AwakenersOrbMenu(containerId, inventory, false, companion.getUUID()),
                Component.translatable("menu.anotherscape.worldweavers_orb.title")
            ));
            // Announced only after the menu has opened for an allowed pair.
            OrbCompanionTravel.announceSelection(serverPlayer, companion);
            return InteractionResult.CONSUME;
        }
        // Reached when canSelect refuses the pair or either side is not a ServerPlayer.
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.anotherscape.worldweavers_orb.tooltip").withStyle(ChatFormatting.GRAY));
        // The companion hint uses the teleport_orb translation key rather than a worldweavers_orb
        // one.
        tooltip.add(Component.translatable("item.anotherscape.teleport_orb.companion").withStyle(ChatFormatting.AQUA));
    }
}
