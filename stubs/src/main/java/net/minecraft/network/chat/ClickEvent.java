// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: only what AnotherScape calls.
package net.minecraft.network.chat;

public class ClickEvent {
}
