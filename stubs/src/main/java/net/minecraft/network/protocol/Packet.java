// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only what AnotherScape calls.
package net.minecraft.network.protocol;

public class Packet<A> {
}
