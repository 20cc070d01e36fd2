// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityMountEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent {
}
