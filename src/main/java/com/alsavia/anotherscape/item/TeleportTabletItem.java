/*
 * Each tablet item is bound to one TeleportTabletDestination when it is built, looked up by item
 * id, and keeps it for both use and tooltip. On use the client only reports success. The server
 * needs three checks to pass, in short-circuit order: a ServerPlayer,
 * TeleportBlockData.allowTeleport, then destination.teleport. Only then does it award the
 * used-item stat and remove one tablet.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.world.osrs.TeleportTabletDestination;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Item for one TeleportTabletDestination, found by item id. Breaking the tablet teleports the
 * player and uses it up; an unknown id fails at construction.
 */
public final class TeleportTabletItem extends Item {
    private final TeleportTabletDestination destination;

    public TeleportTabletItem(String itemId, Properties properties) {
        super(properties);
        // Throws inside the constructor, so an id with no destination fails as soon as the item is
        // created.
        destination = TeleportTabletDestination.byItemId(itemId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown teleport tablet item: " + itemId));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }
        // teleport is attempted only after allowTeleport passes, and its boolean result decides
        // whether anything is consumed.
        if (player instanceof ServerPlayer serverPlayer && TeleportBlockData.allowTeleport(serverPlayer)
                && destination.teleport(serverPlayer)) {
            // Consumed only after the teleport succeeded.
            serverPlayer.awardStat(Stats.ITEM_USED.get(this));
            // instabuild is the creative-mode flag, so creative players keep the tablet.
            if (!serverPlayer.getAbilities().instabuild) {
                stack.shrink(1);
            }
            return InteractionResultHolder.consume(stack);
        }
        // Any failed check returns fail and leaves the stack untouched.
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Teleports you to " + destination.destinationName() + ".").withStyle(ChatFormatting.GRAY));
    }
}
