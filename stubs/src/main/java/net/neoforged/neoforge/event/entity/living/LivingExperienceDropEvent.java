// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingExperienceDropEvent {
}
