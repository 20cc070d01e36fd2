// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: only what AnotherScape calls.
package net.minecraft.network.codec;

public class StreamCodec<A, B> {
}
