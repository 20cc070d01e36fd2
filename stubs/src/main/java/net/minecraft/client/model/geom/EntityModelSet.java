// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: only what AnotherScape calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
