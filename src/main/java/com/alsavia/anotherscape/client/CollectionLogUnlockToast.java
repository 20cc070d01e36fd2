/*
 * Shows a toast when a Collection Log entry is unlocked. show resolves the item id and the
 * source's display name and hands a new toast to the game's toast manager. The toast manager then
 * calls render each frame. render draws the background, a title, a detail line trimmed to fit, and
 * the item icon. It reports HIDE once the toast has been visible for 5 seconds, scaled by the
 * notification display multiplier.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.loot.CollectionLogData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A small client-only toast for Collection Log unlocks. */
public final class CollectionLogUnlockToast implements Toast {
    private static final ResourceLocation BACKGROUND_SPRITE =
            ResourceLocation.withDefaultNamespace("toast/advancement");
    private static final long DISPLAY_TIME_MS = 5000L;
    private static final int TITLE_COLOR = 0xFFFFAA00;
    private static final int DETAIL_COLOR = 0xFFFFFFFF;

    private final ItemStack item;
    private final Component sourceName;

    private CollectionLogUnlockToast(ItemStack item, Component sourceName) {
        this.item = item;
        this.sourceName = sourceName;
    }

    public static void show(ResourceLocation sourceId, ResourceLocation itemId) {
        Minecraft minecraft = Minecraft.getInstance();
        // An item id missing from the registry falls back to the barrier item, so the toast still
        // shows an icon.
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.BARRIER);
        Component sourceName = Component.literal(CollectionLogData.displayName(sourceId));
        minecraft.getToasts().addToast(new CollectionLogUnlockToast(new ItemStack(item), sourceName));
    }

    @Override
    public Toast.Visibility render(GuiGraphics graphics, ToastComponent component, long visibleTime) {
        // Reuses the vanilla advancement toast background, stretched to this toast's width and
        // height.
        graphics.blitSprite(BACKGROUND_SPRITE, 0, 0, width(), height());
        Font font = component.getMinecraft().font;
        graphics.drawString(font, "Collection Log updated!", 30, 7, TITLE_COLOR, false);
        String detail = item.getHoverName().getString() + " - " + sourceName.getString();
        // The detail is cut to 125 pixels so the text starting at x 30, to the right of the icon,
        // stays within the toast.
        graphics.drawString(font, font.plainSubstrByWidth(detail, 125), 30, 18, DETAIL_COLOR, false);
        graphics.renderFakeItem(item, 8, 8);
        // For example, a multiplier of 1.0 hides the toast at 5000 ms and 2.0 at 10000 ms.
        return visibleTime >= DISPLAY_TIME_MS * component.getNotificationDisplayTimeMultiplier()
                ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
    }
}
