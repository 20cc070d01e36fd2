// Stand-in for Minecraft's net.minecraft.core.Vec3i: only what AnotherScape calls.
package net.minecraft.core;

public class Vec3i {
}
