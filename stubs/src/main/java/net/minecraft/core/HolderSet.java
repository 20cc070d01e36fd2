// Stand-in for Minecraft's net.minecraft.core.HolderSet: only what AnotherScape calls.
package net.minecraft.core;

public class HolderSet<A> {
}
