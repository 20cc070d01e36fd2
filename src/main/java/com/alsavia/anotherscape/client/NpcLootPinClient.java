/*
 * Keeps the client's copy of pinned loot item ids, at most eight with no duplicates. The copy is
 * replaced wholesale by accept and toggled locally, and each toggle is sent to the server.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.loot.ToggleNpcLootPinPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcLootPinClient {
    private static List<ResourceLocation> pins = List.of();

    private NpcLootPinClient() {
    }

    public static void accept(List<ResourceLocation> itemIds) {
        // Duplicates are removed first, keeping first occurrences, and then the list is cut to
        // eight.
        pins = List.copyOf(itemIds.stream().distinct().limit(8).toList());
    }

    public static List<ResourceLocation> pins() {
        return pins;
    }

    public static boolean isPinned(ResourceLocation itemId) {
        return pins.contains(itemId);
    }

    public static void toggle(ResourceLocation itemId) {
        List<ResourceLocation> updated = new ArrayList<>(pins);
        // A pinned id is removed; otherwise it is added only when fewer than eight are pinned. The
        // toggle packet is sent either way.
        if (!updated.remove(itemId) && updated.size() < 8) {
            updated.add(itemId);
        }
        pins = List.copyOf(updated);
        PacketDistributor.sendToServer(new ToggleNpcLootPinPayload(itemId), new CustomPacketPayload[0]);
    }
}
