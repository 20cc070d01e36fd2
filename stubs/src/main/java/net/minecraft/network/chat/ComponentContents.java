// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: what a component says, as plain text.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
