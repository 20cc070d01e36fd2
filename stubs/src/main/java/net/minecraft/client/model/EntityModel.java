// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: only what AnotherScape calls.
package net.minecraft.client.model;

public class EntityModel<A> {
}
