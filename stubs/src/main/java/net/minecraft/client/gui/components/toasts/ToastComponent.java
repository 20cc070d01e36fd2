// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: keeps the toasts added and
// draws them each frame down the right edge, with the time since each was first shown, until a toast says HIDE.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    private final Map<Toast, Long> shownSince = new IdentityHashMap<>();
    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }
    public Minecraft getMinecraft() { return minecraft; }
    /**
     * Fixed at 1.0 here; Minecraft reads this from the notification time option.
     */
    public double getNotificationDisplayTimeMultiplier() { return 1.0; }
    public void addToast(Toast toast) { toasts.add(toast); }
    public List<Toast> getToasts() { return toasts; }
    /**
     * Every toast is drawn at once down the edge, with no slot limit or slide animation as in
     * Minecraft.
     */
    public void render(GuiGraphics graphics) {
        long now = Util.getMillis();
        int y = 0;
        for (Toast toast : List.copyOf(toasts)) {
            long since = shownSince.computeIfAbsent(toast, shown -> now);
            graphics.pose().pushPose();
            graphics.pose().translate((float) (graphics.guiWidth() - toast.width()), (float) y, 800.0F);
            Toast.Visibility visibility = toast.render(graphics, this, now - since);
            graphics.pose().popPose();
            y += toast.height();
            if (visibility == Toast.Visibility.HIDE) {
                toasts.remove(toast);
                shownSince.remove(toast);
            }
        }
    }
}
