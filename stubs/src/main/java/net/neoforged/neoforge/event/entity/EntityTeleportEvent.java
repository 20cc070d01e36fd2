// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityTeleportEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
}
