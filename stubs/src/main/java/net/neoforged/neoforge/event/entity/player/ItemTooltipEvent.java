// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent {
}
