// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: only what AnotherScape calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}
