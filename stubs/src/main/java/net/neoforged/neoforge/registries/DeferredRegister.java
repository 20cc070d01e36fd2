// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister: only what AnotherScape calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister<A> {
}
