// Stand-in for Minecraft's net.minecraft.world.item.component.Unbreakable: only what AnotherScape calls.
package net.minecraft.world.item.component;

public class Unbreakable {
}
