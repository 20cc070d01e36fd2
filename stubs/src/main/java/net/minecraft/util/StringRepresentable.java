// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only what AnotherScape calls.
package net.minecraft.util;

public interface StringRepresentable {
}
