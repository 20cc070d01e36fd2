/*
 * Registers six plain items with default properties in their own deferred register under the
 * "anotherscape" namespace. The item names mark them as magic projectile art. They are not added
 * to any creative tab here. register(IEventBus) must be called during mod setup for these holders
 * to be filled.
 */
package com.alsavia.anotherscape;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry for items used as magic projectile art. */
public final class MagicProjectileItems {

    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("anotherscape");

    /**
     * These public holders let other code reference the items. get() returns the item only after
     * registration has run.
     */
    public static final DeferredItem<Item> MAGIC_PROJECTILE_ORANGE =
            ITEMS.registerSimpleItem("magic_projectile_orange", new Item.Properties());

    public static final DeferredItem<Item> MAGIC_PROJECTILE_RED =
            ITEMS.registerSimpleItem("magic_projectile_red", new Item.Properties());

    public static final DeferredItem<Item> AYAK_PROJECTILE =
            ITEMS.registerSimpleItem("ayak_projectile", new Item.Properties());

    public static final DeferredItem<Item> FIRE_SURGE_PROJECTILE =
            ITEMS.registerSimpleItem("fire_surge_projectile", new Item.Properties());

    public static final DeferredItem<Item> SHADOW_CLAW_PROJECTILE =
            ITEMS.registerSimpleItem("shadow_claw_projectile", new Item.Properties());

    public static final DeferredItem<Item> SHADOW_CLAW_CORRUPTED_PROJECTILE =
            ITEMS.registerSimpleItem("shadow_claw_corrupted_projectile", new Item.Properties());

    private MagicProjectileItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
