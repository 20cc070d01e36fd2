// Stand-in for Minecraft's net.minecraft.core.registries.Registries: only what AnotherScape calls.
package net.minecraft.core.registries;

public class Registries {
}
