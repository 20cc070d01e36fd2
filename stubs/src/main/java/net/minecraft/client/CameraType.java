// Stand-in for Minecraft's net.minecraft.client.CameraType: only what AnotherScape calls.
package net.minecraft.client;

public class CameraType {
}
