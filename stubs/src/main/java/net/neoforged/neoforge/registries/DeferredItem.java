// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredItem: only what AnotherScape calls.
package net.neoforged.neoforge.registries;

public class DeferredItem<A> {
}
