// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: keeps the entity type it spawns.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;
    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) { super(properties); this.type = type; }
    public EntityType<?> getType(ItemStack stack) { return type; }
}
