/*
 * Spawn egg whose stacks carry preset entity data, so hatched mobs are named Teleport Shopkeeper,
 * show that name, are kept from despawning, have no AI and carry ENTITY_TAG. The data is attached
 * as the item's default ENTITY_DATA component at construction. Using the egg on a spawner block is
 * passed through instead of re-targeting the spawner.
 */
package com.alsavia.anotherscape.item;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Spawner;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;

public final class TeleportShopkeeperSpawnEggItem extends DeferredSpawnEggItem {
    /**
     * Scoreboard tag written into each hatched entity so that code elsewhere can recognise it.
     */
    public static final String ENTITY_TAG = "anotherscape.teleport_shopkeeper";

    public TeleportShopkeeperSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int background,
            int foreground, Properties properties) {
        super(type, background, foreground, withIdentity(properties));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // PASS on a spawner block skips the spawn egg's default spawner re-targeting.
        return context.getLevel().getBlockEntity(context.getClickedPos()) instanceof Spawner
                ? InteractionResult.PASS
                : super.useOn(context);
    }

    private static Properties withIdentity(Properties properties) {
        var tag = new CompoundTag();
        // Stored as a JSON text component string, the form vanilla entity loading reads for
        // CustomName.
        tag.putString("CustomName", "{\"text\":\"Teleport Shopkeeper\"}");
        tag.putBoolean("CustomNameVisible", true);
        tag.putBoolean("PersistenceRequired", true);
        tag.putBoolean("NoAI", true);
        var tags = new ListTag();
        tags.add(StringTag.valueOf(ENTITY_TAG));
        tag.put("Tags", tags);
        return properties.component(DataComponents.ENTITY_DATA, CustomData.of(tag));
    }
}
