// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: only what AnotherScape calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
}
