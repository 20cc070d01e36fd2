/*
 * Registers the mod's menu types under the anotherscape namespace in one deferred register, which
 * register attaches to the mod event bus. Each type is built with IMenuTypeExtension.create, whose
 * factory receives a window id, the player inventory and a network buffer. The referenced
 * constructor or static method is therefore how the client rebuilds a menu that the server opened.
 * Several types share one menu class and differ only in the factory passed here. The holders
 * resolve only after the registry event fires.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.arena.ColosseumMutationMenu;
import com.alsavia.anotherscape.arena.EchoBossChoiceMenu;
import com.alsavia.anotherscape.arena.RaidPartyBoardMenu;
import com.alsavia.anotherscape.daily.DailyQuestMenu;
import com.alsavia.anotherscape.economy.GrandExchangeMenu;
import com.alsavia.anotherscape.economy.PlayerTradeMenu;
import com.alsavia.anotherscape.economy.PrivateBankMenu;
import com.alsavia.anotherscape.economy.PrizeWheelMenu;
import com.alsavia.anotherscape.enchanting.EmeraldEnchantingMenu;
import com.alsavia.anotherscape.item.AwakenersOrbMenu;
import com.alsavia.anotherscape.item.BossTeleportOrbMenu;
import com.alsavia.anotherscape.item.FishingStorageMenu;
import com.alsavia.anotherscape.item.PortableStorageMenu;
import com.alsavia.anotherscape.item.TeleportJewelryMenu;
import com.alsavia.anotherscape.skill.StarterPetChoiceMenu;
import com.alsavia.anotherscape.world.osrs.FairyRingMenu;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelMenu;
import com.alsavia.anotherscape.world.osrs.QuetzalTransportMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    /**
     * Each registered name below becomes anotherscape:<name>, the id under which that menu type is
     * known.
     */
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "anotherscape");

    /**
     * Each method reference must fit the factory shape of window id, player inventory and buffer.
     * A constructor or static method with another signature will not compile in these lambdas.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<EmeraldEnchantingMenu>> EMERALD_ENCHANTING = MENUS.register("emerald_enchanting",
        () -> IMenuTypeExtension.create(EmeraldEnchantingMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<BossTeleportOrbMenu>> AWAKENERS_ORB = MENUS.register("awakeners_orb",
        () -> IMenuTypeExtension.create(BossTeleportOrbMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<AwakenersOrbMenu>> WORLDWEAVERS_ORB = MENUS.register("worldweavers_orb",
        () -> IMenuTypeExtension.create(AwakenersOrbMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<EchoBossChoiceMenu>> ECHO_BOSS_CHOICE = MENUS.register("echo_boss_choice",
        () -> IMenuTypeExtension.create(EchoBossChoiceMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<TeleportJewelryMenu>> TELEPORT_JEWELRY = MENUS.register("teleport_jewelry",
        () -> IMenuTypeExtension.create(TeleportJewelryMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<RaidPartyBoardMenu>> RAID_PARTY_BOARD = MENUS.register("raid_party_board",
        () -> IMenuTypeExtension.create(RaidPartyBoardMenu::new)
    );

    /**
     * PRIVATE_BANK and GROUP_STORAGE both produce PrivateBankMenu, but they are separate types.
     * The type the server opens with decides whether the client builds the menu through new or
     * through groupStorageClient.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PrivateBankMenu>> PRIVATE_BANK = MENUS.register("private_bank",
        () -> IMenuTypeExtension.create(PrivateBankMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<PrivateBankMenu>> GROUP_STORAGE = MENUS.register("group_storage",
        () -> IMenuTypeExtension.create(PrivateBankMenu::groupStorageClient)
    );

    /**
     * The fish barrel and the tackle box likewise share FishingStorageMenu and are split only by
     * their static client factories.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FishingStorageMenu>> FISH_BARREL = MENUS.register("fish_barrel",
        () -> IMenuTypeExtension.create(FishingStorageMenu::fishBarrelClient)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<FishingStorageMenu>> TACKLE_BOX = MENUS.register("tackle_box",
        () -> IMenuTypeExtension.create(FishingStorageMenu::tackleBoxClient)
    );

    /**
     * Six holders in this file build PortableStorageMenu, each through its own static client
     * factory: rune pouch, herb sack, seed box, gem bag, log basket and plank sack.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PortableStorageMenu>> RUNE_POUCH = MENUS.register("rune_pouch",
        () -> IMenuTypeExtension.create(PortableStorageMenu::runePouchClient)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<PortableStorageMenu>> HERB_SACK = MENUS.register("herb_sack",
        () -> IMenuTypeExtension.create(PortableStorageMenu::herbSackClient)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<PortableStorageMenu>> SEED_BOX = MENUS.register("seed_box",
        () -> IMenuTypeExtension.create(PortableStorageMenu::seedBoxClient)
    );

    /**
     * The grand exchange and the prize wheel pass their plain constructors as the client factory.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GrandExchangeMenu>> GRAND_EXCHANGE = MENUS.register("grand_exchange",
        () -> IMenuTypeExtension.create(GrandExchangeMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<PrizeWheelMenu>> PRIZE_WHEEL = MENUS.register("prize_wheel",
        () -> IMenuTypeExtension.create(PrizeWheelMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<DailyQuestMenu>> DAILY_QUEST_BOARD = MENUS.register("daily_quest_board",
        () -> IMenuTypeExtension.create(DailyQuestMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<PortableStorageMenu>> GEM_BAG = MENUS.register("gem_bag",
        () -> IMenuTypeExtension.create(PortableStorageMenu::gemBagClient)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<PortableStorageMenu>> LOG_BASKET = MENUS.register("log_basket",
            () -> IMenuTypeExtension.create(PortableStorageMenu::logBasketClient)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<PortableStorageMenu>> PLANK_SACK = MENUS.register("plank_sack",
            () -> IMenuTypeExtension.create(PortableStorageMenu::plankSackClient)
    );

    /**
     * The trade menu registers a single constructor reference; there is no separate client factory
     * variant as with the storage menus.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PlayerTradeMenu>> PLAYER_TRADE = MENUS.register("player_trade",
        () -> IMenuTypeExtension.create(PlayerTradeMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<StarterPetChoiceMenu>> STARTER_PET_CHOICE = MENUS.register("starter_pet_choice",
        () -> IMenuTypeExtension.create(StarterPetChoiceMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<FairyRingMenu>> FAIRY_RING = MENUS.register("fairy_ring",
        () -> IMenuTypeExtension.create(FairyRingMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<QuetzalTransportMenu>> QUETZAL_TRANSPORT = MENUS.register("quetzal_transport",
        () -> IMenuTypeExtension.create(QuetzalTransportMenu::new)
    );

    public static final DeferredHolder<MenuType<?>, MenuType<OsrsQuickTravelMenu>> OSRS_QUICK_TRAVEL = MENUS.register("osrs_quick_travel",
        () -> IMenuTypeExtension.create(OsrsQuickTravelMenu::new)
    );

    /**
     * MENUS is private and register hands only this register to the bus, so a new menu type needs
     * a new holder in this class.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ColosseumMutationMenu>> COLOSSEUM_MUTATION = MENUS.register("colosseum_mutation",
        () -> IMenuTypeExtension.create(ColosseumMutationMenu::new)
    );

    /**
     * No instances; the class only holds static registry entries.
     */
    private ModMenus() {
    }

    /**
     * Call this before the menu registry event fires. If it is skipped or runs too late, no holder
     * here binds, and get() on any of them fails.
     */
    public static void register(final IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
