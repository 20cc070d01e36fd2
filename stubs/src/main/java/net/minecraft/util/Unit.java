// Stand-in for Minecraft's net.minecraft.util.Unit: only what AnotherScape calls.
package net.minecraft.util;

public class Unit {
}
