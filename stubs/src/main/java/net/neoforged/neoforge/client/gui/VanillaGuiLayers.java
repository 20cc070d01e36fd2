// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.VanillaGuiLayers: only what AnotherScape calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
