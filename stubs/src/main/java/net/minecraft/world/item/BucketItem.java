// Stand-in for Minecraft's net.minecraft.world.item.BucketItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class BucketItem {
}
