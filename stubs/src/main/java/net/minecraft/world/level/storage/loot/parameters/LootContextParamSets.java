// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: only what AnotherScape calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
