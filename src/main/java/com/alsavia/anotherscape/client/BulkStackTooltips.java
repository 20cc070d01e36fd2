/*
 * Adds a gray "Quantity:" line to the tooltip of any stack holding 1000 or more items, formatted
 * with grouping under Locale.ROOT, so 12345 shows as "Quantity: 12,345".
 */
package com.alsavia.anotherscape.client;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class BulkStackTooltips {
    private BulkStackTooltips() {}

    @SubscribeEvent
    public static void showExactCount(ItemTooltipEvent event) {
        int count = event.getItemStack().getCount();
        // Below 1000 the tooltip is left as it is.
        if (count >= 1000) {
            event.getToolTip().add(Component.literal(String.format(Locale.ROOT, "Quantity: %,d", count))
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
