// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobSpawnEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity.living;

public class MobSpawnEvent {
}
