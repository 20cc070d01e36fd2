package com.alsavia.anotherscape.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Swaps in {@link AnotherScapeTitleScreen} whenever vanilla would otherwise
 * show its plain {@link TitleScreen}. This is a class-identity check rather
 * than a broad instanceof, so screens that extend {@link TitleScreen} are
 * left alone.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class TitleScreenReplacementHandler {
    private TitleScreenReplacementHandler() {
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        Screen incoming = event.getNewScreen();
        // This is an exact-class check. A null screen or any subclass of TitleScreen passes
        // through unchanged.
        if (incoming == null || incoming.getClass() != TitleScreen.class) {
            return;
        }
        // The replacement is built from the incoming screen's state, not from a blank one.
        event.setNewScreen(AnotherScapeTitleScreen.copyStateFrom((TitleScreen) incoming));
    }
}
