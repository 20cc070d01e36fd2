/*
 * Adds client-side tooltip lines to glass bottles and experience bottles through a NeoForge event
 * subscriber. A glass bottle gets one line about storing a level. An experience bottle is checked
 * with ExperienceBottleStorage.storedExperience, and a positive amount shows the stored XP with
 * the reclaim and altar lines. Other experience bottles get the throw, bury and altar lines.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.experience.ExperienceBottleStorage;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class ExperienceBottleTooltips {
	private ExperienceBottleTooltips() {
	}

	@SubscribeEvent
	public static void describePrayerOffering(ItemTooltipEvent event) {
		// Glass bottles return early so none of the experience bottle lines are added.
		if (event.getItemStack().is(Items.GLASS_BOTTLE)) {
			event.getToolTip().add(Component.literal("Sneak-right-click: store one Minecraft XP level")
					.withStyle(ChatFormatting.AQUA));
			return;
		}
		if (!event.getItemStack().is(Items.EXPERIENCE_BOTTLE)) {
			return;
		}
		int stored = ExperienceBottleStorage.storedExperience(event.getItemStack());
		// Only a positive stored amount counts as a filled bottle; zero or less gets the plain
		// bottle text.
		if (stored > 0) {
			event.getToolTip().add(Component.literal("Stored: " + stored + " Minecraft XP")
					.withStyle(ChatFormatting.AQUA));
			event.getToolTip().add(Component.literal("Right-click in air: reclaim XP and return the glass bottle")
					.withStyle(ChatFormatting.GRAY));
			event.getToolTip().add(Component.literal("Gilded / Wilderness altar: 53 Prayer XP (3.5x)")
					.withStyle(ChatFormatting.GRAY));
			event.getToolTip().add(Component.literal("Offering consumes the bottle and its stored XP")
					.withStyle(ChatFormatting.GRAY));
			return;
		}
		event.getToolTip().add(Component.literal("Right-click: throw for Minecraft XP")
				.withStyle(ChatFormatting.GRAY));
		event.getToolTip().add(Component.literal("Sneak-right-click in main hand: bury for 15 Prayer XP")
				.withStyle(ChatFormatting.AQUA));
		event.getToolTip().add(Component.literal("Gilded / Wilderness altar: 53 Prayer XP (3.5x)")
				.withStyle(ChatFormatting.GRAY));
	}
}
