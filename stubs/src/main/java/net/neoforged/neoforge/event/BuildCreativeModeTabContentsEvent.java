// Stand-in for NeoForge's net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
