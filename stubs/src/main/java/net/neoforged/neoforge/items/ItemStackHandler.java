// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemStackHandler: only what AnotherScape calls.
package net.neoforged.neoforge.items;

public class ItemStackHandler {
}
