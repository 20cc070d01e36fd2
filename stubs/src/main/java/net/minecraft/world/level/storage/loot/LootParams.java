// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: only what AnotherScape calls.
package net.minecraft.world.level.storage.loot;

public class LootParams {
}
