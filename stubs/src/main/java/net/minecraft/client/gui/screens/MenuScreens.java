// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: which screen opens for a menu type;
// create() builds that screen, makes its menu the local player's and sets it as the current one. The vanilla
// screens are registered first: the generic chest rows and the furnace.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.FurnaceScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    static {
        // Only the generic chest rows and the furnace get a screen here; Minecraft registers one
        // for every vanilla menu type.
        for (MenuType<?> rows : List.of(MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3, MenuType.GENERIC_9x4,
                MenuType.GENERIC_9x5, MenuType.GENERIC_9x6)) register(rows, ContainerScreen::new);
        register(MenuType.FURNACE, FurnaceScreen::new);
    }
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
    }
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> void create(MenuType<T> type, Minecraft minecraft, T menu, Inventory inventory, Component title) {
        ScreenConstructor<T, U> factory = (ScreenConstructor<T, U>) SCREENS.get(type);
        // An unknown type returns silently; Minecraft logs a warning first.
        if (factory == null) return;
        U screen = factory.create(menu, inventory, title);
        minecraft.player.containerMenu = screen.getMenu();
        minecraft.setScreen(screen);
    }
}
