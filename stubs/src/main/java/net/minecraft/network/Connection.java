// Stand-in for Minecraft's net.minecraft.network.Connection: only what AnotherScape calls.
package net.minecraft.network;

public class Connection {
}
