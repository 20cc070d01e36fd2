// Stand-in for Minecraft's net.minecraft.core.Rotations: only what AnotherScape calls.
package net.minecraft.core;

public class Rotations {
}
