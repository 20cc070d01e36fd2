/*
 * Helpers around a per-player compound stored under AnotherscapeAdventures in the player's
 * persistent data, plus item lookups by registry id, where an id without a namespace is read as
 * anotherscape. give delivers stacks, counts them in a Collection log and drops any overflow as an
 * owned item. balance, credit and spend keep non-negative integer currencies under currency_<name>
 * keys. count and consume search the inventory and offhand, and for plank ids also the plank sack.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.item.PortableStorageItem;
import com.alsavia.anotherscape.item.PortableStorageMenu;
import com.alsavia.anotherscape.item.PortableStorageType;
import com.alsavia.anotherscape.player.GroupIronmanDropRules;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ExpansionData {
    public static final String ROOT = "AnotherscapeAdventures";
    private ExpansionData() {}

    /**
     * An empty compound is created and stored on first use. The returned tag is the stored
     * instance, so edits to it are kept in the persistent data.
     */
    public static CompoundTag of(Player player) {
        var persistent = player.getPersistentData();
        if (!persistent.contains(ROOT)) persistent.put(ROOT, new CompoundTag());
        return persistent.getCompound(ROOT);
    }

    public static long now(ServerPlayer player) {
        // Overworld game time is used whatever dimension the player is in, so every timestamp
        // shares one clock.
        return player.server.overworld().getGameTime();
    }


    public static String id(ItemStack stack) {
        // Only the path is kept, so minecraft:oak_planks becomes oak_planks, and items with the
        // same path in different namespaces share one log key.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    public static boolean is(ItemStack stack, String id) {
        // Empty stacks never match. A bare id such as oak_planks is read as
        // anotherscape:oak_planks, so vanilla items need the minecraft: prefix.
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem())
                .equals(ResourceLocation.parse(id.contains(":")
                        ? id : "anotherscape:" + id));
    }

    public static ItemStack stack(String id, int count) {
        var key = ResourceLocation.parse(id.contains(":") ? id : "anotherscape:" + id);
        // An unknown id throws instead of producing an air stack.
        if (!BuiltInRegistries.ITEM.containsKey(key)) throw new IllegalArgumentException("Missing adventure item: " + key);
        return new ItemStack(BuiltInRegistries.ITEM.get(key), count);
    }

    public static void give(ServerPlayer player, String id, int count) {
        give(player, stack(id, count));
    }

    public static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // Training reward items are stamped with the receiving player's UUID under AdventureOwner
        // before delivery.
        if (stack.getItem() instanceof TrainingRewardItem) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack,
                    tag -> tag.putUUID("AdventureOwner", player.getUUID()));
        }

        String id = id(stack);
        // The log is updated before insertion, so it records the full count even if part of the
        // stack is dropped. getCompound returns a fresh tag when the key is absent, which is why
        // the tag is put back below.
        var log = of(player).getCompound("Collection");
        log.putInt(id, log.getInt(id) + stack.getCount());
        of(player).put("Collection", log);
        // Inventory.add shrinks the stack by the amount that fit. Any remainder is dropped,
        // targeted at the player and marked as an owned drop.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            var drop = player.drop(stack, false);
            if (drop != null) {
                drop.setTarget(player.getUUID());
                GroupIronmanDropRules.markOwnedDrop(drop, player);
            }
        }
        player.getInventory().setChanged();
    }

    public static int balance(ServerPlayer player, String currency) {
        // A stored negative value reads as 0.
        return Math.max(0, of(player).getInt("currency_" + currency));
    }

    public static void credit(ServerPlayer player, String currency, int amount) {
        // A negative amount credits nothing. The sum is computed as a long and capped:
        // 2,147,483,000 plus 1,000 stores 2,147,483,647.
        of(player).putInt("currency_" + currency, (int) Math.min(Integer.MAX_VALUE,
                (long) balance(player, currency) + Math.max(0, amount)));
    }

    public static boolean spend(ServerPlayer player, String currency, int amount) {
        // A negative amount or a short balance returns false and leaves the balance unchanged.
        if (amount < 0 || balance(player, currency) < amount) return false;
        of(player).putInt("currency_" + currency, balance(player, currency) - amount);
        return true;
    }

    public static int count(ServerPlayer player, String id) {
        // The plank sack is only searched for ids that are plank or end in _plank.
        return player.getInventory().items.stream()
                .filter(s -> is(s, id)).mapToInt(ItemStack::getCount).sum()
                + ((is(player.getOffhandItem(), id) ? player.getOffhandItem().getCount() : 0))
                + ((id.equals("plank") || id.endsWith("_plank")) ? PortableStorageItem
                .storedCount(player, PortableStorageType.PLANK_SACK,
                        s -> is(s, id)) : 0);
    }

    public static boolean consume(ServerPlayer player, String id, int count) {
        if (count < 0 || count(player, id) < count) return false;
        // When planks might be taken from the sack, any open portable storage menu is closed
        // first.
        if ((id.equals("plank") || id.endsWith("_plank"))
                && player.containerMenu instanceof PortableStorageMenu)
            player.closeContainer();
        // Slots are walked in index order, taking from each matching stack until the count reaches
        // zero. For example, needing 10 with stacks of 4 and 8 takes 4 and then 6.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && count > 0; slot++) {
            var s = player.getInventory().getItem(slot);
            if (!is(s, id)) continue;
            int take = Math.min(count, s.getCount());
            s.shrink(take);
            count -= take;
        }
        // Whatever the inventory could not cover is taken from the plank sack, and the amount it
        // reports is subtracted.
        if (count > 0 && (id.equals("plank") || id.endsWith("_plank")))
            count -= PortableStorageItem.consumeStored(player,
                    PortableStorageType.PLANK_SACK, s -> is(s, id), count);
        player.getInventory().setChanged();
        // Returns whether the full amount was removed; anything already removed stays removed.
        return count == 0;
    }

    public static int tell(ServerPlayer player, String text) {
        player.sendSystemMessage(Component.literal(text));
        // Always returns 1, the success count a command can return.
        return 1;
    }
}
