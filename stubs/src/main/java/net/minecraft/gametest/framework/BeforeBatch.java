// Stand-in for Minecraft's net.minecraft.gametest.framework.BeforeBatch: only what AnotherScape calls.
package net.minecraft.gametest.framework;

public @interface BeforeBatch {
}
