// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: only what AnotherScape calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
