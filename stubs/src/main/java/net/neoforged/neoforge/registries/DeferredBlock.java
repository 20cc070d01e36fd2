// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredBlock: only what AnotherScape calls.
package net.neoforged.neoforge.registries;

public class DeferredBlock<A> {
}
