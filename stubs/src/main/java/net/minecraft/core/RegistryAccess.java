// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what AnotherScape calls.
package net.minecraft.core;

public class RegistryAccess {
}
