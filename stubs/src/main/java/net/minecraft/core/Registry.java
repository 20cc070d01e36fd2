// Stand-in for Minecraft's net.minecraft.core.Registry: only what AnotherScape calls.
package net.minecraft.core;

public class Registry<A> {
}
