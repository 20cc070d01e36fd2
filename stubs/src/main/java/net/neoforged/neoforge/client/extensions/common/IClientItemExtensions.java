// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: only what AnotherScape calls.
package net.neoforged.neoforge.client.extensions.common;

public class IClientItemExtensions {
}
