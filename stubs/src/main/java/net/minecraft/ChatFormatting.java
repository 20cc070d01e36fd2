// Stand-in for Minecraft's net.minecraft.ChatFormatting: only what AnotherScape calls.
package net.minecraft;

public class ChatFormatting {
}
