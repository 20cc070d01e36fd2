// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext: only what AnotherScape calls.
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}
