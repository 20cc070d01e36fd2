// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BeaconRenderer: only what AnotherScape calls.
package net.minecraft.client.renderer.blockentity;

public class BeaconRenderer {
}
