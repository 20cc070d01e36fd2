/*
 * A SimpleContainer whose slots accept up to STACK_LIMIT items whatever the item's own stack size,
 * plus two static helpers that merge matching stacks under that cap. insert first tops up existing
 * stacks with the same item and components among the first limit slots, and only then fills empty
 * ones. consolidatePage folds each later stack into earlier matching ones on the same list.
 */
package com.alsavia.anotherscape.economy;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** Bank storage where one stack may retain the full bank component/count limit. */
class BankContainer extends SimpleContainer {
    static final int STACK_LIMIT = 999_000;

    BankContainer(final int size) {
        super(size);
    }

    @Override
    public int getMaxStackSize() {
        return STACK_LIMIT;
    }

    @Override
    public int getMaxStackSize(final ItemStack stack) {
        return STACK_LIMIT;
    }

    /** Mutates only the supplied bank slots and only the conserved quantity of source. */
    static boolean insert(final List<ItemStack> items, final int limit, final ItemStack source) {
        final int before = source.getCount();
        for (int i = 0; i < limit && !source.isEmpty(); i++) {
            ItemStack target = items.get(i);
            if (!target.isEmpty() && ItemStack.isSameItemSameComponents(target, source)) {
                // Math.max(0, ...) keeps the moved amount from going negative if a target already
                // holds more than the cap.
                final int moved = Math.min(source.getCount(), Math.max(0, STACK_LIMIT - target.getCount()));
                target.grow(moved);
                source.shrink(moved);
            }
        }
        // Empty slots are used only after every matching stack is full, so partial stacks fill
        // before new slots open.
        for (int i = 0; i < limit && !source.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                // Each empty slot takes at most one capped split, so a source of 2,000,000 fills
                // three slots with 999,000, 999,000 and 2,000.
                items.set(i, source.split(Math.min(source.getCount(), STACK_LIMIT)));
            }
        }
        // Reports any movement, including a partial one; whatever did not fit stays in source.
        return source.getCount() < before;
    }

    /**
     * Scans left to right, so items always move toward lower indices; a source that stays
     * non-empty keeps its slot.
     */
    static void consolidatePage(final List<ItemStack> items) {
        for (int i = 1; i < items.size(); i++) {
            ItemStack source = items.get(i);
            for (int j = 0; j < i && !source.isEmpty(); j++) {
                final ItemStack target = items.get(j);
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(target, source)) {
                    final int moved = Math.min(source.getCount(), Math.max(0, STACK_LIMIT - target.getCount()));
                    target.grow(moved);
                    source.shrink(moved);
                }
            }
            // A fully drained source is replaced with ItemStack.EMPTY instead of being left as a
            // zero-count stack.
            if (source.isEmpty()) {
                items.set(i, ItemStack.EMPTY);
            }
        }
    }
}
