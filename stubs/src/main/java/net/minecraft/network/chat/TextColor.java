// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: only what AnotherScape calls.
package net.minecraft.network.chat;

public class TextColor {
}
