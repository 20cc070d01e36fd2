// Stand-in for Minecraft's net.minecraft.client.Camera: only what AnotherScape calls.
package net.minecraft.client;

public class Camera {
}
