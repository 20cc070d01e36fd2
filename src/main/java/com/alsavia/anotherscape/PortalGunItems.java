/*
 * Registers four portal gun variants under the anotherscape namespace through a deferred register;
 * each stacks to one and they differ only in durability (250, 384, 1561 and 2560). register must
 * be given the mod event bus so the entries are created when registry events fire, since the
 * DeferredItem fields resolve only after that. addCreativeEntries lists all four in the tools and
 * utilities tab.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.item.PortalGunItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PortalGunItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("anotherscape");

    public static final DeferredItem<PortalGunItem> PORTALGUN_PBODY_B =
            ITEMS.register("portalgun_pbody_b", () -> new PortalGunItem(new Item.Properties().stacksTo(1).durability(250)));

    public static final DeferredItem<PortalGunItem> PORTALGUN_PBODY_B_GOLD =
            ITEMS.register("portalgun_pbody_b_gold", () -> new PortalGunItem(new Item.Properties().stacksTo(1).durability(384)));

    public static final DeferredItem<PortalGunItem> PORTALGUN_PBODY_B_DIAMOND =
            ITEMS.register("portalgun_pbody_b_diamond", () -> new PortalGunItem(new Item.Properties().stacksTo(1).durability(1561)));

    public static final DeferredItem<PortalGunItem> PORTALGUN_PBODY_B_RED_DIAMOND =
            ITEMS.register("portalgun_pbody_b_red_diamond", () -> new PortalGunItem(new Item.Properties().stacksTo(1).durability(2560)));

    private PortalGunItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }

    public static void addCreativeEntries(BuildCreativeModeTabContentsEvent event) {
        // Other tabs get nothing; the variants are added once each, in ascending durability order.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(PORTALGUN_PBODY_B);
            event.accept(PORTALGUN_PBODY_B_GOLD);
            event.accept(PORTALGUN_PBODY_B_DIAMOND);
            event.accept(PORTALGUN_PBODY_B_RED_DIAMOND);
        }
    }
}
