// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: only what AnotherScape calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
