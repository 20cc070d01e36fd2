// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmLinkScreen: asks before opening a link; here it
// records the link asked for and returns to the last screen, opening no browser.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    public static String lastRequestedLink;
    private final Screen lastScreen;
    private final String url;
    public ConfirmLinkScreen(Screen lastScreen, String url) { super(Component.translatable("chat.link.confirmTrusted")); this.lastScreen = lastScreen; this.url = url; }
    @Override public void onClose() { minecraft.setScreen(lastScreen); }
    public static void confirmLinkNow(Screen lastScreen, String url) {
        lastRequestedLink = url;
        net.minecraft.client.Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, url));
    }
}
