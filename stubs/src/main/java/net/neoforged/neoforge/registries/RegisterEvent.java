// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: only what AnotherScape calls.
package net.neoforged.neoforge.registries;

public class RegisterEvent {
}
