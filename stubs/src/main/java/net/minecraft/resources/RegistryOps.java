// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: only what AnotherScape calls.
package net.minecraft.resources;

public class RegistryOps<A> {
}
