// Stand-in for Minecraft's net.minecraft.world.level.portal.DimensionTransition: only what AnotherScape calls.
package net.minecraft.world.level.portal;

public class DimensionTransition {
}
