// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only what AnotherScape calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
