// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: only what AnotherScape calls.
package net.minecraft.world.entity;

public class AreaEffectCloud {
}
