// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: only what AnotherScape calls.
package net.neoforged.neoforge.items;

public class IItemHandler {
}
