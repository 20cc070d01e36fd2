// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.MeshDefinition: only what AnotherScape calls.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
}
