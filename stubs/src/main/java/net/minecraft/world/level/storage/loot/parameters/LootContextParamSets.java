// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: the vanilla loot context kinds.
package net.minecraft.world.level.storage.loot.parameters;

/**
 * Only some of Minecraft's sets, with no values listed.
 */
public class LootContextParamSets {
    public static final LootContextParamSet EMPTY = new LootContextParamSet("empty"), CHEST = new LootContextParamSet("chest"), ENTITY = new LootContextParamSet("entity"),
            BLOCK = new LootContextParamSet("block"), GIFT = new LootContextParamSet("gift"), FISHING = new LootContextParamSet("fishing"), COMMAND = new LootContextParamSet("command");
}
