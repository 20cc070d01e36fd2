// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.ProjectileImpactEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity;

public class ProjectileImpactEvent {
}
