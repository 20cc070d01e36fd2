// Stand-in for NeoForge's net.neoforged.neoforge.gametest.PrefixGameTestTemplate: only what AnotherScape calls.
package net.neoforged.neoforge.gametest;

public @interface PrefixGameTestTemplate {
}
