// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: only what AnotherScape calls.
package net.minecraft.client.resources.model;

public class BakedModel {
}
