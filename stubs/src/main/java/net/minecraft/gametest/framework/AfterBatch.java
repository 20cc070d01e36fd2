// Stand-in for Minecraft's net.minecraft.gametest.framework.AfterBatch: only what AnotherScape calls.
package net.minecraft.gametest.framework;

public @interface AfterBatch {
}
