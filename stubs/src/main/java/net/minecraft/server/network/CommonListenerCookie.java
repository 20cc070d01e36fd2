// Stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie: only what AnotherScape calls.
package net.minecraft.server.network;

public class CommonListenerCookie {
}
