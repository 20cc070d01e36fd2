// Stand-in for Minecraft's net.minecraft.server.network.Filterable: only what AnotherScape calls.
package net.minecraft.server.network;

public class Filterable<A> {
}
