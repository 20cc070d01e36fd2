// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerInteractEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
}
