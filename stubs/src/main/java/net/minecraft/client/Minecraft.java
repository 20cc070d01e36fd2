// Stand-in for Minecraft's net.minecraft.client.Minecraft: only what AnotherScape calls.
package net.minecraft.client;

public class Minecraft {
}
