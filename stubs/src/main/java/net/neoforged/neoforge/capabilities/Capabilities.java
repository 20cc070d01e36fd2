// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: only what AnotherScape calls.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
}
