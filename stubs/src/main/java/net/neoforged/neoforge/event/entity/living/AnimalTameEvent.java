// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.AnimalTameEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity.living;

public class AnimalTameEvent {
}
