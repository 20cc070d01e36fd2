// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: only what AnotherScape calls.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
