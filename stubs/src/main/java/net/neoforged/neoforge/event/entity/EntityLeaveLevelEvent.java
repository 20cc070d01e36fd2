// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent {
}
