// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation: only what AnotherScape calls.
package net.minecraft.server.level;

public class ClientInformation {
}
