// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: keeps the toasts added.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }
    public Minecraft getMinecraft() { return minecraft; }
    public double getNotificationDisplayTimeMultiplier() { return 1.0; }
    public void addToast(Toast toast) { toasts.add(toast); }
    public List<Toast> getToasts() { return toasts; }
}
