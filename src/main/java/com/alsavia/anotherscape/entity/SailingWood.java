/*
 * Lists the woods a boat can be built from. From each wood id it derives the hull and keel parts,
 * the log and plank item ids, the launch level, and a boat item stamped with the wood, which
 * fromStack reads back.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.item.MetalBoatItem;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

/** One player-chosen wood per boat. */
public enum SailingWood {
    WOODEN("wooden"), OAK("oak"), TEAK("teak"), MAHOGANY("mahogany"),
    CAMPHOR("camphor"), IRONWOOD("ironwood"), ROSEWOOD("rosewood");
    public final String id;

    SailingWood(String id) {
        this.id = id;
    }

    public SailingPart hull() {
        return SailingPart.byId(id + "_boat_hull");
    }

    public SailingPart keel() {
        return SailingPart.byId(id + "_boat_keel");
    }

    public String logsId() {
        // WOODEN uses unprefixed ids; other woods prefix their id, so TEAK gives teak_logs and
        // teak_plank.
        return this == WOODEN ? "logs" : id + "_logs";
    }

    public String plankId() {
        return this == WOODEN ? "plank" : id + "_plank";
    }

    public int requiredLevel(SailingBoatKind kind) {
        // The stricter of the hull kind's level and this wood's hull Sailing level, so kind 10
        // with hull 25 gives 25.
        return Math.max(kind.level, hull().sailing());
    }

    /** Creates the boat item for this wood and hull kind, tagged with the wood id. */
    public ItemStack boatStack(SailingBoatKind kind) {
        ItemStack stack = new ItemStack(switch (kind) {
            case RAFT -> ModItems.RAFT.get();
            case SKIFF -> ModItems.SKIFF.get();
            case SLOOP -> ModItems.SLOOP.get();
        });
        CompoundTag data = new CompoundTag();
        data.putString("SailingWood", id);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        stack.set(DataComponents.ITEM_NAME, Component.translatable(
            "item.anotherscape." + id + "_" + kind.id));
        // Model data is ordinal plus one, from WOODEN 1 to ROSEWOOD 7, which lets one item show
        // per-wood models.
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(ordinal() + 1));
        return stack;
    }

    @Nullable
    public static SailingWood fromStack(ItemStack stack) {
        // Returns null for non-boat items, legacy boats, and stacks whose SailingWood tag is
        // missing or matches no wood.
        if (!(stack.getItem() instanceof MetalBoatItem)) return null;
        if (stack.getItem() instanceof MetalBoatItem boat && boat.isLegacy()) return null;
        String id = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getString("SailingWood");
        for (SailingWood wood : values()) {
            if (wood.id.equals(id)) return wood;
        }
        return null;
    }
}
