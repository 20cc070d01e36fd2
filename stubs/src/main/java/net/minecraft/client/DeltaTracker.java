// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what AnotherScape calls.
package net.minecraft.client;

public class DeltaTracker {
}
