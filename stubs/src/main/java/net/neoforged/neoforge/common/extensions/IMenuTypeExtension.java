// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuTypeExtension: only what AnotherScape calls.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
