// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent: only what AnotherScape calls.
package net.neoforged.neoforge.client.extensions.common;

public class RegisterClientExtensionsEvent {
}
