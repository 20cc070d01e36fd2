/*
 * Opens the NPC loot table screen in place of the current one.
 */
package com.alsavia.anotherscape.client;

import net.minecraft.client.Minecraft;

public final class NpcLootTableClient {
    private NpcLootTableClient() {
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new NpcLootTableScreen());
    }
}
