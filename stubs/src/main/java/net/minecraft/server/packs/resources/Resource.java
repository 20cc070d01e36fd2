// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: only what AnotherScape calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
