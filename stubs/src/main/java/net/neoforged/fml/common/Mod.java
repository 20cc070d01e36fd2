// Stand-in for NeoForge's net.neoforged.fml.common.Mod: only what AnotherScape calls.
package net.neoforged.fml.common;

public @interface Mod {
}
