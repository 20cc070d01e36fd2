// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.item.ItemTossEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity.item;

public class ItemTossEvent {
}
