/*
 * Spawn egg whose stacks carry preset entity data, so each mob it hatches is named Supply
 * Shopkeeper, shows that name, is kept from despawning, has no AI and carries ENTITY_TAG. The
 * constructor bakes that data into the item properties. validateStack checks that a stack still
 * holds all of it and throws otherwise. isShopkeeper recognises an already spawned NPC by its tag,
 * its persistent role data or its display name.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Spawner;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;

public final class SupplyShopkeeperSpawnEggItem extends DeferredSpawnEggItem {
    public static final String ROLE_NAME = "Supply Shopkeeper";
    /**
     * Key looked up in the NPC's persistent data by isShopkeeper; nothing in this class writes it.
     */
    public static final String ROLE_DATA = "anotherscapeSpawnHubRole";
    /**
     * Scoreboard tag placed in the hatched entity's Tags list, and the first marker isShopkeeper
     * checks.
     */
    public static final String ENTITY_TAG = "anotherscape.supply_shopkeeper";

    public SupplyShopkeeperSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int background,
            int foreground, Properties properties) {
        // Wrapping the properties before super makes the preset ENTITY_DATA component the default
        // on every stack of this item.
        super(type, background, foreground, withShopkeeperIdentity(properties));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Returning PASS on a spawner block skips the spawn egg's default behaviour of
        // re-targeting that spawner.
        return context.getLevel().getBlockEntity(context.getClickedPos()) instanceof Spawner
                ? InteractionResult.PASS
                : super.useOn(context);
    }

    /**
     * Any one of the three markers is enough, so an NPC that lacks the tag can still match through
     * its role data or its name.
     */
    public static boolean isShopkeeper(OsrsNpcEntity npc) {
        return npc.getTags().contains(ENTITY_TAG)
                || ROLE_NAME.equals(npc.getPersistentData().getString(ROLE_DATA))
                || ROLE_NAME.equals(npc.getName().getString());
    }

    /**
     * Throws IllegalStateException instead of returning a result, so callers treat an incomplete
     * egg as a hard failure.
     */
    public static void validateStack(ItemStack stack) {
        var entityData = stack.get(DataComponents.ENTITY_DATA);
        if (entityData == null || entityData.isEmpty()) {
            throw new IllegalStateException("Supply Shopkeeper spawn egg is missing entity data");
        }

        var tag = entityData.copyTag();
        boolean identity = false;
        // getList returns an empty list when Tags is absent or does not hold strings, which leaves
        // identity false.
        var tags = tag.getList("Tags", net.minecraft.nbt.Tag.TAG_STRING);
        for (int index = 0; index < tags.size(); index++) {
            if (ENTITY_TAG.equals(tags.getString(index))) {
                identity = true;
                break;
            }
        }
        // CustomName is stored as JSON text, so a substring check is used, for example
        // {"text":"Supply Shopkeeper"} contains ROLE_NAME.
        if (!identity || !tag.getBoolean("NoAI") || !tag.getBoolean("PersistenceRequired")
                || !tag.getBoolean("CustomNameVisible")
                || !tag.getString("CustomName").contains(ROLE_NAME)) {
            throw new IllegalStateException("Supply Shopkeeper spawn egg identity data is incomplete");
        }
    }

    private static Properties withShopkeeperIdentity(Properties properties) {
        var tag = new CompoundTag();
        // The name is written as a JSON text component string, which is the form the contains
        // check in validateStack expects.
        tag.putString("CustomName", "{\"text\":\"" + ROLE_NAME + "\"}");
        tag.putBoolean("CustomNameVisible", true);
        tag.putBoolean("PersistenceRequired", true);
        tag.putBoolean("NoAI", true);
        var tags = new ListTag();
        tags.add(StringTag.valueOf(ENTITY_TAG));
        tag.put("Tags", tags);
        return properties.component(DataComponents.ENTITY_DATA, CustomData.of(tag));
    }
}
