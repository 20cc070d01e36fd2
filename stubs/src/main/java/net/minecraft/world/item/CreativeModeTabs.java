// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: only what AnotherScape calls.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
