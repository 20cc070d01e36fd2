// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: only what AnotherScape calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
