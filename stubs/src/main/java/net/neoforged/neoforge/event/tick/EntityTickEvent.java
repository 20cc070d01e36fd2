// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.EntityTickEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
    public static class Pre {
    }
}
