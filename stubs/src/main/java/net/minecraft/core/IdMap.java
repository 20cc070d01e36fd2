// Stand-in for Minecraft's net.minecraft.core.IdMap: only what AnotherScape calls.
package net.minecraft.core;

public class IdMap<A> {
}
