// Stand-in for Minecraft's net.minecraft.SharedConstants: only what AnotherScape calls.
package net.minecraft;

public class SharedConstants {
}
