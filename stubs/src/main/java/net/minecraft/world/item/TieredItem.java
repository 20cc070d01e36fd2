// Stand-in for Minecraft's net.minecraft.world.item.TieredItem: an item made of a Tier, whose uses set its durability.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;
    public TieredItem(Tier tier, Item.Properties properties) { super(properties.durability(tier.getUses())); this.tier = tier; }
    public Tier getTier() { return tier; }
    @Override public boolean isValidRepairItem(ItemStack toRepair, ItemStack repair) { return tier.getRepairIngredient().test(repair); }
}
