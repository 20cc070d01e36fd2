// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerXpEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerXpEvent {
}
