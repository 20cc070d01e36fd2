/*
 * Sets default maximum stack sizes for chosen items when the default-components event fires.
 * Arrows and fishing bait get 10,000, feathers and three essence items get 999,000, and cake gets
 * 64.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

public final class BulkStackItems {
    private BulkStackItems() {
    }

    public static void modifyDefaults(final ModifyDefaultComponentsEvent event) {
        // The instanceof test covers every ArrowItem subclass, not only the vanilla arrow item.
        event.modifyMatching(item -> item instanceof ArrowItem || item == OsrsGeneratedContent.FISHING_BAIT.get(),
                mutable -> mutable.set(DataComponents.MAX_STACK_SIZE, 10_000));
        event.modifyMatching(item -> item == Items.FEATHER, mutable ->
                mutable.set(DataComponents.MAX_STACK_SIZE, 999_000));
        // All three essence items share the feather's 999,000 limit through one predicate.
        event.modifyMatching(item -> item == ModItems.RUNE_ESSENCE.get()
                        || item == ModItems.PURE_ESSENCE.get()
                        || item == ModItems.DARK_ESSENCE_FRAGMENTS.get(),
                mutable -> mutable.set(DataComponents.MAX_STACK_SIZE, 999_000));
        // Cake, unlike the entries above, gets a plain fixed limit of 64.
        event.modifyMatching(item -> item == Items.CAKE, mutable ->
                mutable.set(DataComponents.MAX_STACK_SIZE, 64));
    }
}
