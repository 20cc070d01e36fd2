// Stand-in for Minecraft's net.minecraft.core.NonNullList: only what AnotherScape calls.
package net.minecraft.core;

public class NonNullList<A> {
}
