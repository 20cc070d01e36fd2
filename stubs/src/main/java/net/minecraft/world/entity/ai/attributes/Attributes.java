// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: only what AnotherScape calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
