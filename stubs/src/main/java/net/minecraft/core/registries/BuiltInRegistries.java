// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only what AnotherScape calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
