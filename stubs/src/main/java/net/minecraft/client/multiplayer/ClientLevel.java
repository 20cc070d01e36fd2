// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what AnotherScape calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
