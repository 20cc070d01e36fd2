// Stand-in for Minecraft's net.minecraft.world.Container: numbered item slots.
package net.minecraft.world;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    int DEFAULT_DISTANCE_BUFFER = 4;
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);
    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    default void startOpen(Player player) {}
    default void stopOpen(Player player) {}
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
    default boolean canTakeItem(Container target, int slot, ItemStack stack) { return true; }
    default int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) { ItemStack s = getItem(i); if (s.getItem() == item) count += s.getCount(); }
        return count;
    }
    default boolean hasAnyOf(Set<Item> items) { return hasAnyMatching(s -> !s.isEmpty() && items.contains(s.getItem())); }
    default boolean hasAnyMatching(Predicate<ItemStack> predicate) {
        for (int i = 0; i < getContainerSize(); i++) if (predicate.test(getItem(i))) return true;
        return false;
    }
    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity, Player player) { return stillValidBlockEntity(blockEntity, player, DEFAULT_DISTANCE_BUFFER); }
    // Valid while the block entity is still the one at its place and the player can reach the block, with the distance to spare.
    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity, Player player, int distance) {
        net.minecraft.core.BlockPos pos = blockEntity.getBlockPos();
        return blockEntity.getLevel() != null && blockEntity.getLevel().getBlockEntity(pos) == blockEntity && player.canInteractWithBlock(pos, distance);
    }
}
