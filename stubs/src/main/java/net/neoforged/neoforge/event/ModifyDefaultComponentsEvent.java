// Stand-in for NeoForge's net.neoforged.neoforge.event.ModifyDefaultComponentsEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event;

public class ModifyDefaultComponentsEvent {
}
