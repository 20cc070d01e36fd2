// Stand-in for NeoForge's net.neoforged.neoforge.event.furnace.FurnaceFuelBurnTimeEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.furnace;

public class FurnaceFuelBurnTimeEvent {
}
