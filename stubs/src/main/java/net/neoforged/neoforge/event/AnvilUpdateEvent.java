// Stand-in for NeoForge's net.neoforged.neoforge.event.AnvilUpdateEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event;

public class AnvilUpdateEvent {
}
