// Stand-in for NeoForge's net.neoforged.neoforge.client.model.BakedModelWrapper: only what AnotherScape calls.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper<A> {
}
