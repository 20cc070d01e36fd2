/*
 * Keeps Distant Horizons rendering and distant generation off while the client level is the OSRS
 * dimension, and writes the earlier settings back once it leaves. initialize binds both render
 * events and a post-tick listener, and each of them calls updateForWorld. On first use in the OSRS
 * world, updateForWorld records the current rendering mode and generation flag and overrides them;
 * restoreOverrides writes the recorded values back. The static fields record which settings are
 * overridden and on which config object.
 */
package com.alsavia.anotherscape.client.map;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRendererMode;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeDeferredRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Disables Distant Horizons rendering and distant generation while the player
 * is in the OSRS dimension, restoring the previous settings elsewhere.
 */
public final class OsrsDistantHorizons {
	private static boolean initialized;
	private static IDhApiConfig activeConfig;
	/**
	 * A non-null setting field means an override is held on it; its previous field is the value to
	 * write back.
	 */
	private static IDhApiConfigValue<EDhApiRendererMode> renderingSetting;
	private static EDhApiRendererMode previousRendering;
	private static IDhApiConfigValue<Boolean> generationSetting;
	private static Boolean previousGeneration;

	private OsrsDistantHorizons() {
	}

	public static synchronized void initialize() {
		// Stops repeated calls from binding the listeners twice; synchronized makes the check and
		// the set one step.
		if (initialized) {
			return;
		}
		initialized = true;
		DhApi.events.bind(DhApiBeforeRenderEvent.class, new DhApiBeforeRenderEvent() {
			@Override
			public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
				beforeDhRender(event);
			}
		});
		DhApi.events.bind(DhApiBeforeDeferredRenderEvent.class, new DhApiBeforeDeferredRenderEvent() {
			@Override
			public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
				beforeDhRender(event);
			}
		});
		// The tick listener restores the settings after leaving the OSRS world even when no
		// Distant Horizons render event fires.
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> updateForWorld(inOsrsWorld(), DhApi.Delayed.configs));
	}

	private static void beforeDhRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
		boolean osrsWorld = inOsrsWorld();
		updateForWorld(osrsWorld, DhApi.Delayed.configs);
		if (osrsWorld) {
			event.cancelEvent();
		}
	}

	private static boolean inOsrsWorld() {
		ClientLevel level = Minecraft.getInstance().level;
		return level != null && level.dimension().equals(OsrsMapDimension.OSRS_LEVEL);
	}

	static void updateForWorld(boolean osrsWorld, IDhApiConfig configs) {
		if (!osrsWorld) {
			restoreOverrides();
			return;
		}
		// With no config object yet, nothing is overridden; the next tick or frame tries again.
		if (configs == null) {
			return;
		}
		// Overrides recorded on an older config object are restored first, then recorded again
		// against the new one.
		if (activeConfig != configs) {
			restoreOverrides();
			activeConfig = configs;
		}
		if (renderingSetting == null) {
			IDhApiConfigValue<EDhApiRendererMode> setting = configs.graphics().renderingMode();
			EDhApiRendererMode previous = setting.getApiValue();
			// The old value is read before setValue and kept only if setValue returns true; on
			// false the field stays null, so the next call retries.
			if (setting.setValue(EDhApiRendererMode.DISABLED,
					"AnotherScape renders the original OSRS meshes")) {
				renderingSetting = setting;
				previousRendering = previous;
			}
		}
		if (generationSetting == null) {
			IDhApiConfigValue<Boolean> setting = configs.worldGenerator().enableDistantWorldGeneration();
			Boolean previous = setting.getApiValue();
			if (setting.setValue(false, "AnotherScape renders the original OSRS meshes")) {
				generationSetting = setting;
				previousGeneration = previous;
			}
		}
	}

	private static void restoreOverrides() {
		if (renderingSetting != null) {
			// A recorded null is undone with clearValue rather than by writing null back.
			if (previousRendering == null) {
				renderingSetting.clearValue();
			} else {
				renderingSetting.setValue(previousRendering);
			}
			renderingSetting = null;
			previousRendering = null;
		}
		if (generationSetting != null) {
			if (previousGeneration == null) {
				generationSetting.clearValue();
			} else {
				generationSetting.setValue(previousGeneration);
			}
			generationSetting = null;
			previousGeneration = null;
		}
		activeConfig = null;
	}
}
