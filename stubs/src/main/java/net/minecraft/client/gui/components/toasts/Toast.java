// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.Toast: only what AnotherScape calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
