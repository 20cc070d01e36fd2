// Stand-in for Minecraft's net.minecraft.world.item.component.Unbreakable.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {}
