// Stand-in for NeoForge's net.neoforged.neoforge.gametest.GameTestHolder: only what AnotherScape calls.
package net.neoforged.neoforge.gametest;

public @interface GameTestHolder {
}
