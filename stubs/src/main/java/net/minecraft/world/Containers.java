// Stand-in for Minecraft's net.minecraft.world.Containers: drops stacks into the level as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    public static void dropContents(Level level, BlockPos pos, Container container) { dropContents(level, pos.getX(), pos.getY(), pos.getZ(), container); }
    public static void dropContents(Level level, Entity entity, Container container) { dropContents(level, entity.getX(), entity.getY(), entity.getZ(), container); }
    private static void dropContents(Level level, double x, double y, double z, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, x, y, z, container.getItem(i));
    }
    public static void dropContents(Level level, BlockPos pos, net.minecraft.core.NonNullList<ItemStack> stacks) { stacks.forEach(s -> dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s)); }
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // Minecraft drops 10 to 30 items at a time at random spots with random motion; here,
            // whole max-size stacks, fixed offset, no motion.
            ItemEntity item = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.split(Math.max(1, stack.getMaxStackSize())));
            level.addFreshEntity(item);
        }
    }
}
