/*
 * One furnishing item stands for any catalog entry by storing that entry's object id in the
 * stack's custom data. create builds a stack for an entry, entry reads the id back through
 * PohFurnitureCatalog, and the tooltip depends on that lookup. Placement hands the held stack to
 * PlayerOwnedHouseSystem on the server.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.poh.PohFurnitureCatalog;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.context.UseOnContext;

public final class PohFurnitureItem extends Item {
    private static final String OBJECT_ID_TAG = "PohObjectId";

    public PohFurnitureItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * The object id goes into custom data for the catalog lookup and into custom model data so the
     * model can differ per entry, while the entry's name becomes a gold custom name.
     */
    public static ItemStack create(PohFurnitureCatalog.Entry entry, int count) {
        ItemStack stack = new ItemStack(ModItems.POH_FURNISHING.get(), count);
        CompoundTag tag = new CompoundTag();
        tag.putInt(OBJECT_ID_TAG, entry.objectId());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(entry.name()).withStyle(ChatFormatting.GOLD));
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(entry.objectId()));
        return stack;
    }

    /**
     * Returns null for empty stacks and other items; a furnishing with no stored id reads getInt
     * as 0, so the result then rests on what forObject returns for 0.
     */
    public static PohFurnitureCatalog.Entry entry(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(ModItems.POH_FURNISHING.get())) return null;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return PohFurnitureCatalog.forObject(tag.getInt(OBJECT_ID_TAG));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only a server-side player attempts placement, and its boolean result becomes SUCCESS or
        // FAIL.
        if (context.getPlayer() instanceof ServerPlayer player) {
            return PlayerOwnedHouseSystem.placeFurniture(
                    player, context.getItemInHand(), context.getClickedPos(), context.getClickedFace())
                    ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        // Without a server player, the client side reports SUCCESS and the server side passes.
        return context.getLevel().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // A stack with no resolvable entry shows only the red unconfigured line.
        PohFurnitureCatalog.Entry entry = entry(stack);
        if (entry == null) {
            tooltip.add(Component.literal("Unconfigured POH furnishing").withStyle(ChatFormatting.RED));
            return;
        }
        tooltip.add(Component.literal("Requires Construction level " + entry.constructionLevel())
                .withStyle(ChatFormatting.AQUA));
        // Pet storage lines appear only for entries with capacity above zero, with singular "pet"
        // for exactly one.
        if (entry.petCapacity() > 0) {
            tooltip.add(Component.literal(
                    "Stores " + entry.petCapacity() + (entry.petCapacity() == 1 ? " pet" : " pets"))
                    .withStyle(ChatFormatting.GREEN));
            tooltip.add(Component.literal("Use with a pet item to store it; use empty-handed to open")
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.literal(entry.wallMounted()
                ? "Place against an estate wall; sneak-use to move"
                : "Place inside your estate; break or sneak-use to move")
                .withStyle(ChatFormatting.GRAY));
    }
}
