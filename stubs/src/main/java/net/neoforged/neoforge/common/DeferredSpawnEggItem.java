// Stand-in for NeoForge's net.neoforged.neoforge.common.DeferredSpawnEggItem: only what AnotherScape calls.
package net.neoforged.neoforge.common;

public class DeferredSpawnEggItem {
}
