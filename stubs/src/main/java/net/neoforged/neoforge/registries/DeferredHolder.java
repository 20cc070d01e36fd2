// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: only what AnotherScape calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<A, B> {
}
