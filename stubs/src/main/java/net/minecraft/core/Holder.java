// Stand-in for Minecraft's net.minecraft.core.Holder: only what AnotherScape calls.
package net.minecraft.core;

public class Holder<A> {
}
