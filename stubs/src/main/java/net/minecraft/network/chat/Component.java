// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what AnotherScape calls.
package net.minecraft.network.chat;

public class Component {
}
