// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: a menu kind with the factory that builds it.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>(ChestMenu::oneRow);
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>(ChestMenu::twoRows);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows);
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>(ChestMenu::fourRows);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>(ChestMenu::fiveRows);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(ChestMenu::sixRows);
    private final MenuSupplier<T> constructor;
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) { this.constructor = constructor; }
    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }
    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
