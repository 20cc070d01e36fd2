// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: only what AnotherScape calls.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {
}
