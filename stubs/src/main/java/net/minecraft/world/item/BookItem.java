// Stand-in for Minecraft's net.minecraft.world.item.BookItem: a book, which a single one at a time can be enchanted.
package net.minecraft.world.item;

public class BookItem extends Item {
    public BookItem(Item.Properties properties) { super(properties); }
    @Override public boolean isEnchantable(ItemStack stack) { return stack.getCount() == 1; }
}
