// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: only what AnotherScape calls.
package net.neoforged.api.distmarker;

public class Dist {
}
