// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTest: only what AnotherScape calls.
package net.minecraft.gametest.framework;

public @interface GameTest {
}
