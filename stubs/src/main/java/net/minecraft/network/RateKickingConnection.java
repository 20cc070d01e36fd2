// Stand-in for Minecraft's net.minecraft.network.RateKickingConnection: only what AnotherScape calls.
package net.minecraft.network;

public class RateKickingConnection {
}
