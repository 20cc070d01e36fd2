// Stand-in for NeoForge's net.neoforged.neoforge.event.brewing.PlayerBrewedPotionEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.brewing;

public class PlayerBrewedPotionEvent {
}
