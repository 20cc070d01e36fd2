// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobEffectEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent {
}
