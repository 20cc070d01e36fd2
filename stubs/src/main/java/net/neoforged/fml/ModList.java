// Stand-in for NeoForge's net.neoforged.fml.ModList: only what AnotherScape calls.
package net.neoforged.fml;

public class ModList {
}
