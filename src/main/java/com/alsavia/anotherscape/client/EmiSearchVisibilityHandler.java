package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.economy.OsrsShopTrading;

import java.lang.reflect.Field;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Hides EMI's search bar while the bank, Grand Exchange, prize wheel or a shop
 * screen is shown, and restores its previous visibility afterwards.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class EmiSearchVisibilityHandler {
	private static final String EMI_SCREEN_MANAGER = "dev.emi.emi.screen.EmiScreenManager";

	private static Field searchField;
	private static boolean lookupComplete;
	/**
	 * Non-null only while EMI's search widget is hidden; holds the widget and the visibility it
	 * had before.
	 */
	private static AbstractWidget suppressedSearch;
	private static boolean searchWasVisible;

	private EmiSearchVisibilityHandler() {
	}

	@SubscribeEvent
	public static void onScreenRender(ScreenEvent.Render.Pre event) {
		// Runs every frame, so the bar is hidden again if anything else resets its visibility.
		if (suppressesEmiSearch(event.getScreen())) {
			suppressSearch();
		} else {
			restoreSearch();
		}
	}

	@SubscribeEvent
	public static void onScreenOpening(ScreenEvent.Opening event) {
		// Restore the search bar as soon as a screen that does not hide it opens.
		if (!suppressesEmiSearch(event.getNewScreen())) {
			restoreSearch();
		}
	}

	private static boolean suppressesEmiSearch(Screen screen) {
		return screen instanceof PrivateBankScreen
				|| screen instanceof GrandExchangeScreen
				|| screen instanceof PrizeWheelScreen
				|| screen != null && OsrsShopTrading.isShopTitle(screen.getTitle().getString());
	}

	private static void suppressSearch() {
		AbstractWidget search = getEmiSearch();
		if (search == null) {
			return;
		}
		// A new widget instance means EMI replaced it. The old one is restored first. Re-hiding
		// the same widget keeps the saved visibility instead of overwriting it with false.
		if (suppressedSearch != search) {
			restoreSearch();
			suppressedSearch = search;
			searchWasVisible = search.visible;
		}
		search.visible = false;
	}

	private static void restoreSearch() {
		if (suppressedSearch != null) {
			suppressedSearch.visible = searchWasVisible;
			suppressedSearch = null;
		}
	}

	private static AbstractWidget getEmiSearch() {
		// The lookup runs once; a failure is never retried.
		if (!lookupComplete) {
			lookupComplete = true;
			try {
				// The class and field exist only when EMI is installed; looking
				// them up by name avoids a hard dependency on EMI.
				Class<?> managerClass = Class.forName(EMI_SCREEN_MANAGER, false,
						EmiSearchVisibilityHandler.class.getClassLoader());
				searchField = managerClass.getField("search");
			} catch (ClassNotFoundException ignored) {
				// EMI is not installed; there is no search widget to suppress.
			} catch (ReflectiveOperationException e) {
				AnotherScape.LOGGER.warn(
						"Could not locate EMI's search widget; economy screens will keep the EMI search bar", e);
			}
		}
		if (searchField == null) {
			return null;
		}
		try {
			// The search field is static, so no instance is passed.
			Object search = searchField.get(null);
			return search instanceof AbstractWidget widget ? widget : null;
		} catch (ReflectiveOperationException e) {
			AnotherScape.LOGGER.warn(
					"Could not access EMI's search widget; economy screens will keep the EMI search bar", e);
			// Cleared so an access failure is logged once and later calls return null.
			searchField = null;
			return null;
		}
	}
}
