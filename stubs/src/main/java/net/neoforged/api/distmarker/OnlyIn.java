// Stand-in for NeoForge's net.neoforged.api.distmarker.OnlyIn: only what AnotherScape calls.
package net.neoforged.api.distmarker;

public @interface OnlyIn {
}
