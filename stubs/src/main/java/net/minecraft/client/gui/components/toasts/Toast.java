// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.Toast: a pop-up that says, each frame,
// whether it is still shown.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    enum Visibility { SHOW, HIDE }
    Visibility render(GuiGraphics graphics, ToastComponent component, long timeSinceLastVisible);
    default Object getToken() { return this; }
    default int width() { return 160; }
    default int height() { return 32; }
}
