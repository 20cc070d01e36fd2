// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: a menu kind with the factory that builds it; the vanilla kinds the mod names are registered by id.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = register("generic_9x1", new MenuType<>(ChestMenu::oneRow));
    public static final MenuType<ChestMenu> GENERIC_9x2 = register("generic_9x2", new MenuType<>(ChestMenu::twoRows));
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", new MenuType<>(ChestMenu::threeRows));
    public static final MenuType<ChestMenu> GENERIC_9x4 = register("generic_9x4", new MenuType<>(ChestMenu::fourRows));
    public static final MenuType<ChestMenu> GENERIC_9x5 = register("generic_9x5", new MenuType<>(ChestMenu::fiveRows));
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6", new MenuType<>(ChestMenu::sixRows));
    public static final MenuType<AnvilMenu> ANVIL = register("anvil", new MenuType<>(AnvilMenu::new));
    public static final MenuType<BlastFurnaceMenu> BLAST_FURNACE = register("blast_furnace", new MenuType<>(BlastFurnaceMenu::new));
    public static final MenuType<BrewingStandMenu> BREWING_STAND = register("brewing_stand", new MenuType<>(BrewingStandMenu::new));
    public static final MenuType<CraftingMenu> CRAFTING = register("crafting", new MenuType<>(CraftingMenu::new));
    public static final MenuType<FurnaceMenu> FURNACE = register("furnace", new MenuType<>(FurnaceMenu::new));
    public static final MenuType<SmokerMenu> SMOKER = register("smoker", new MenuType<>(SmokerMenu::new));
    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuType<T> type) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.MENU, net.minecraft.resources.ResourceLocation.withDefaultNamespace(name), type);
    }
    private final MenuSupplier<T> constructor;
    /**
     * The required features are ignored here, while vanilla stores them for its enabled check.
     */
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) { this.constructor = constructor; }
    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }
    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
