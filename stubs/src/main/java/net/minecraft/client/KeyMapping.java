// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only what AnotherScape calls.
package net.minecraft.client;

public class KeyMapping {
}
