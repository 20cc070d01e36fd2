package com.alsavia.anotherscape.loot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;

import noobanidus.mods.lootr.common.api.LootrAPI;
import noobanidus.mods.lootr.common.api.data.ILootrInfoProvider;

/**
 * Keeps Lootr's API classes behind a single call site. Returns the player's personal
 * inventory for a Lootr block entity, or null for any other block entity.
 */
final class LootrChestLootCompat {
    private LootrChestLootCompat() {}

    /**
     * Callers must handle null. Only block entities implementing Lootr's info provider get a
     * per-player inventory.
     */
    static Container inventoryFor(BlockEntity blockEntity, ServerPlayer player) {
        return blockEntity instanceof ILootrInfoProvider provider
                ? LootrAPI.getInventory(provider, player)
                : null;
    }
}
