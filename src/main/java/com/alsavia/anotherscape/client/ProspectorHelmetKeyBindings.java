/*
 * Defines an in-game key for the prospector helmet lamp and, after each client tick, drains its
 * queued presses. Each press sends a toggle payload to the server while a prospector helmet is
 * worn on the head. register has no @SubscribeEvent, so the mapping is added only when it is given
 * the key-mapping registration event.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alsavia.anotherscape.skill.ProspectorHelmetLamp;
import com.alsavia.anotherscape.skill.ToggleProspectorHelmetLampPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class ProspectorHelmetKeyBindings {
	private static final String CATEGORY = "key.categories.anotherscape.utility";

	private static final KeyMapping TOGGLE_LAMP = new KeyMapping(
		"key.anotherscape.toggle_prospector_lamp",
		KeyConflictContext.IN_GAME,
		InputConstants.Type.KEYSYM,
		InputConstants.UNKNOWN.getValue(),
		CATEGORY
	);

	private ProspectorHelmetKeyBindings() {
	}

	public static void register(RegisterKeyMappingsEvent event) {
		event.register(TOGGLE_LAMP);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Nothing happens without a player and level, or while any screen is open.
		if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) return;

		// Looping over consumeClick handles several presses in one tick, one payload each.
		while (TOGGLE_LAMP.consumeClick()) {
			if (ProspectorHelmetLamp.isProspectorHelmet(minecraft.player.getItemBySlot(EquipmentSlot.HEAD))) {
				PacketDistributor.sendToServer(new ToggleProspectorHelmetLampPayload(true));
			}
		}
	}
}
