// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: only what AnotherScape calls.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
