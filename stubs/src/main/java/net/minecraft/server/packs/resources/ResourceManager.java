// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what AnotherScape calls.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
