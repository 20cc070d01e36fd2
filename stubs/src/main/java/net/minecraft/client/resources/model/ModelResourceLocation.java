// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelResourceLocation: only what AnotherScape calls.
package net.minecraft.client.resources.model;

public class ModelResourceLocation {
}
