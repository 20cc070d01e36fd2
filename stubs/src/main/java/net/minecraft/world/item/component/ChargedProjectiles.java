// Stand-in for Minecraft's net.minecraft.world.item.component.ChargedProjectiles: only what AnotherScape calls.
package net.minecraft.world.item.component;

public class ChargedProjectiles {
}
