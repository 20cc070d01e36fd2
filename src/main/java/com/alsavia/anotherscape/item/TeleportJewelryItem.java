/*
 * Item for one piece of teleport jewellery, resolved from its item id, with used charges tracked
 * as item damage. Pieces with unlimited charges stack to 1, and limited ones get a durability
 * equal to their maximum charges. Right-clicking on the server opens TeleportJewelryMenu, which
 * looks up the held jewellery again and spends the charge, so use itself only gates and opens the
 * menu. The tooltip shows remaining charges as maximum minus damage.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.world.osrs.TeleportJewelry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class TeleportJewelryItem extends Item {
    private final TeleportJewelry jewelry;

    public TeleportJewelryItem(String itemId, Properties properties) {
        // super must run first, so configure repeats the lookup that the field gets below; an
        // unknown id throws while the item is being constructed.
        super(configure(itemId, properties));
        jewelry = TeleportJewelry.byItemId(itemId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown teleport jewellery item: " + itemId));
    }

    private static Properties configure(String itemId, Properties properties) {
        var jewelry = TeleportJewelry.byItemId(itemId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown teleport jewellery item: " + itemId));
        // With durability set to the maximum charges, the damage value counts used charges, e.g.
        // max 8 with damage 3 leaves 5.
        return jewelry.hasUnlimitedCharges()
                ? properties.stacksTo(1)
                : properties.durability(jewelry.maxCharges());
    }

    public TeleportJewelry jewelry() {
        return jewelry;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            // The client reports success at once and leaves opening the menu to the server.
            return InteractionResultHolder.success(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // An empty Ring of Shadows is kept at full damage by the menu rather than removed, so
            // it has to be refused here with a hint to recharge it.
            if (jewelry == TeleportJewelry.RING_OF_SHADOWS && stack.getDamageValue() >= jewelry.maxCharges()) {
                player.displayClientMessage(Component.literal(
                        "The Ring of Shadows has no charges. Use a DT2 boss tablet to recharge it.")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResultHolder.fail(stack);
            }
            // The menu is given no stack; it finds the jewellery from the player's hands itself,
            // and the stack's hover name becomes the title.
            serverPlayer.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) ->
                    new TeleportJewelryMenu(containerId, inventory), stack.getHoverName()));
            return InteractionResultHolder.success(stack);
        }
        // Reached only on the server by a player that is not a ServerPlayer, which cannot open a
        // menu.
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        tooltip.add(Component.literal("Right-click to choose a destination.").withStyle(ChatFormatting.GRAY));
        if (jewelry == TeleportJewelry.RING_OF_SHADOWS) {
            tooltip.add(Component.literal("All four Desert Treasure II boss teleports are unlocked.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (jewelry.hasUnlimitedCharges()) {
            tooltip.add(Component.literal("Unlimited teleports").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            // Clamped at zero so damage beyond the maximum never shows negative charges, e.g. max
            // 5 with damage 2 shows "3 / 5 charges".
            int remaining = Math.max(0, jewelry.maxCharges() - stack.getDamageValue());
            tooltip.add(Component.literal(remaining + " / " + jewelry.maxCharges() + " charges")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        tooltip.add(Component.literal(jewelry.destinations().size() + " destinations")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
