/*
 * Draws a panel in the top-right corner while the player is in an open-PvP area: the OSRS
 * wilderness, or the overworld outside a radius of 48 around the shared spawn. The panel shows the
 * level allowance and, once synced, the combat range it permits. reservedTopHeight reports the
 * vertical space the panel takes: 46 pixels when shown, otherwise 8.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.world.PvpRegionModel;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class WildernessHudOverlay {

	private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("anotherscape",
			"wilderness_level");
	private static final ResourceLocation SKULL_TEXTURE = ResourceLocation.fromNamespaceAndPath("anotherscape",
			"textures/gui/pvp_skull.png");
	private static final int SKULL_SIZE = 25;
	private static final int WIDTH = 132;
	private static final int HEIGHT = 31;
	private static final int TOP = 8;

	private WildernessHudOverlay() {}

	public static void register(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.EXPERIENCE_LEVEL, LAYER_ID, WildernessHudOverlay::render);
	}

	static boolean isInWilderness(Player player) {
		// Block X and Z are converted to OSRS map coordinates, with Z becoming the OSRS y.
		return player != null && player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
				&& PvpRegionModel.isWilderness(OsrsMapData.osrsX(player.getBlockX()),
				OsrsMapData.osrsY(player.getBlockZ()));
	}

	static boolean isInVanillaPvp(Player player) {
		if (player == null || !player.level().dimension().equals(Level.OVERWORLD)) return false;
		BlockPos spawn = player.level().getSharedSpawnPos();
		// In the overworld, PvP applies anywhere not inside radius 48 of the shared spawn, as
		// PvpRegionModel.insideRadius judges it.
		return !PvpRegionModel.insideRadius(player.getBlockX(), player.getBlockZ(), spawn.getX(), spawn.getZ(), 48);
	}

	static boolean isInOpenPvp(Player player) {
		return isInWilderness(player) || isInVanillaPvp(player);
	}

	static int reservedTopHeight(Player player) {
		return isInOpenPvp(player) ? TOP + HEIGHT + 7 : TOP;
	}

	private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		Player player = minecraft.player;
		if (minecraft.options.hideGui || !isInOpenPvp(player)) return;

		boolean wilderness = isInWilderness(player);
		// In the wilderness the allowance comes from the wilderness level at the player's OSRS y;
		// in overworld PvP it is fixed at 15.
		int levelAllowance = wilderness ? PvpRegionModel.wildernessLevel(OsrsMapData.osrsY(player.getBlockZ())) : 15;
		int combatLevel = WildernessClient.combatLevel(player.getUUID());

		// Right-aligned with an 8-pixel margin. For example, a GUI width of 480 gives left 340 and
		// right 472.
		int left = graphics.guiWidth() - WIDTH - 8;
		int right = left + WIDTH;
		int bottom = TOP + HEIGHT;
		// A 2-pixel dark border is drawn behind the panel fill.
		graphics.fill(left - 2, TOP - 2, right + 2, bottom + 2, 0xB0000000);
		graphics.fill(left, TOP, right, bottom, 0xC021170D);
		graphics.blit(SKULL_TEXTURE, left + 3, TOP + 3, 0.0F, 0.0F, SKULL_SIZE, SKULL_SIZE, SKULL_SIZE, SKULL_SIZE);

		String regionText = wilderness ? "Wilderness: " + levelAllowance : "PvP range: +/-" + levelAllowance;
		graphics.drawString(minecraft.font, regionText, left + 31, TOP + 4, 0xFFFF9B55, true);

		String combatRange = "Combat: syncing...";
		// A combat level of 0 means it has not been received yet, so "syncing..." is shown and no
		// range is computed.
		if (combatLevel > 0) {
			PvpRegionModel.CombatRange range = PvpRegionModel.combatRange(combatLevel, levelAllowance);
			combatRange = "Combat: " + range.minimum() + "-" + range.maximum();
		}
		graphics.drawString(minecraft.font, combatRange, left + 31, TOP + 17, 0xFFFFFFFF, true);
	}
}
