// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity;

public class RegisterSpawnPlacementsEvent {
}
