/*
 * Keeps a per-player list of up to MAX_PINS pinned item ids in the player's persistent NBT and
 * sends it to that player's client. The login and clone handlers make sure the client gets the
 * list again when a player entity appears, and the clone handler also carries the stored list over
 * to the new entity. toggle, reached from ToggleNpcLootPinPayload.handle, flips one id, writes the
 * result back and ends every path with a sync. pins() is the only reader and save() the only
 * writer, and both cap the list at MAX_PINS.
 */
package com.alsavia.anotherscape.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcLootPinData {
    /**
     * pins() and save() both cut the list to this size, and NpcLootPinsPayload's decoder clamps
     * its count to it.
     */
    public static final int MAX_PINS = 8;
    /**
     * Key in the player's persistent data compound; its value is a list of string tags, one id
     * each.
     */
    private static final String PINS_TAG = "AnotherscapeNpcLootPins";

    private NpcLootPinData() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The list is only copied when the old entity has one, and copy() gives the new entity its
        // own tag instead of sharing the old entity's.
        if (event.getOriginal().getPersistentData().contains(PINS_TAG, Tag.TAG_LIST)) {
            event.getEntity().getPersistentData().put(
                    PINS_TAG,
                    event.getOriginal().getPersistentData().getList(PINS_TAG, Tag.TAG_STRING).copy()
            );
        }
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    public static void toggle(ServerPlayer player, ResourceLocation itemId) {
        // An unregistered id falls back to air, so it is rejected the same way as air itself, and
        // the client is still resynced so it drops the stale pin.
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR);
        if (item == Items.AIR) {
            sync(player);
            return;
        }

        // pins() returns an immutable list, so edits need this mutable copy.
        List<ResourceLocation> pins = new ArrayList<>(pins(player));
        // pins() removes duplicates, so a single remove is enough to unpin an item.
        if (pins.remove(itemId)) {
            save(player, pins);
        } else if (pins.size() < MAX_PINS) {
            pins.add(itemId);
            save(player, pins);
        } else {
            player.sendSystemMessage(Component.literal("NPC Loot Table pins are limited to 8 items.")
                    .withStyle(ChatFormatting.RED));
        }
        sync(player);
    }

    /**
     * Normalizes the stored strings: unparseable and duplicate entries are skipped, and reading
     * stops at MAX_PINS, e.g. stored [minecraft:stone, minecraft:stone, minecraft:dirt] yields
     * [stone, dirt]. A player with no saved pins gets an empty list.
     */
    private static List<ResourceLocation> pins(Player player) {
        ListTag list = player.getPersistentData().getList(PINS_TAG, Tag.TAG_STRING);
        List<ResourceLocation> result = new ArrayList<>();
        for (int index = 0; index < list.size() && result.size() < MAX_PINS; index++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(index));
            if (id != null && !result.contains(id)) result.add(id);
        }
        return List.copyOf(result);
    }

    private static void save(Player player, List<ResourceLocation> pins) {
        ListTag list = new ListTag();
        // The limit applies again here, so a list longer than the cap can never be stored.
        for (ResourceLocation itemId : pins.stream().limit(MAX_PINS).toList()) {
            list.add(StringTag.valueOf(itemId.toString()));
        }
        // put replaces the whole tag, so removed pins are gone after the save.
        player.getPersistentData().put(PINS_TAG, list);
    }

    private static void sync(ServerPlayer player) {
        // Sends the normalized list from pins(), not the raw NBT.
        PacketDistributor.sendToPlayer(player, new NpcLootPinsPayload(pins(player)));
    }
}
