// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDropsEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDropsEvent {
}
