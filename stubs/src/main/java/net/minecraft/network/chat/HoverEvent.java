// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: only what AnotherScape calls.
package net.minecraft.network.chat;

public class HoverEvent {
}
