/*
 * Keeps one pinned skill training activity, shows it as a HUD panel above the experience bar, and
 * mirrors it as a minimap waypoint when Xaero's Minimap is loaded. The pin is read from a config
 * file when the class is first used, and each toggle writes it back. The skill and activity
 * strings are resolved into a catalog entry, and that entry is what drives both rendering and the
 * waypoint. A null entry hides the panel and removes the waypoint.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.skill.SkillGuideCatalog;
import com.alsavia.anotherscape.skill.SkillGuideEntry;
import com.alsavia.anotherscape.skill.SkillGuideLocations;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;
import xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypoints;
import xaero.hud.minimap.world.MinimapWorld;

public final class TrainingGoalClient {

	// Pinned goal, stored as "skill:activity" in the config dir.
	private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("anotherscape-training-goal.txt");

	/**
	 * Both strings are empty when nothing is pinned; they are written together as
	 * "skill:activity".
	 */
	private static String skill = "";
	private static String activity = "";

	/**
	 * The catalog entry matching skill and activity, or null when there is no match; resolve()
	 * recomputes it after every change.
	 */
	private static SkillGuideEntry entry;

	static {
		load();
	}

	private TrainingGoalClient() {}

	private static void load() {
		if (Files.isRegularFile(FILE)) {
			try {
				// Splits on the first colon only, so "a:b:c" gives skill "a" and activity "b:c". A
				// file with no colon leaves both strings empty. A saved ":" gives two empty parts,
				// which is the cleared state.
				String[] parts = Files.readString(FILE).strip().split(":", 2);
				if (parts.length == 2) {
					skill = parts[0];
					activity = parts[1];
				}
			} catch (IOException e) {
				// A read failure keeps the empty defaults, so nothing is pinned.
				AnotherScape.LOGGER.warn("Could not read training goal", e);
			}
		}
		resolve();
	}

	/**
	 * Picks the first entry of the skill whose id equals the activity, and falls back to null.
	 */
	private static void resolve() {
		entry = SkillGuideCatalog.forSkill(skill).stream()
				.filter(e -> e.id().equals(activity))
				.findFirst().orElse(null);
	}

	static boolean isPinned(String skillId, String activityId) {
		return skill.equals(skillId) && activity.equals(activityId);
	}

	/**
	 * Toggling the pinned pair clears it, and any other pair replaces it. The in-memory state
	 * changes even if saving fails.
	 */
	static void toggle(String skillId, String activityId) {
		if (isPinned(skillId, activityId)) {
			skill = "";
			activity = "";
		} else {
			skill = skillId;
			activity = activityId;
		}
		resolve();
		try {
			Files.createDirectories(FILE.getParent());
			// Clearing writes ":", which load() reads back as the empty pin.
			Files.writeString(FILE, skill + ":" + activity);
		} catch (IOException e) {
			AnotherScape.LOGGER.warn("Could not save training goal", e);
		}
		// Run after resolve() so the waypoint reflects the new entry.
		syncWaypoint();
	}

	public static void register(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.EXPERIENCE_LEVEL,
				ResourceLocation.fromNamespaceAndPath("anotherscape", "training_goal"),
				TrainingGoalClient::render);
	}

	private static void render(GuiGraphics g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (entry == null || mc.player == null || mc.options.hideGui) return;

		int x = 8;
		// Anchored 86 pixels above the bottom of the screen, so the panel stays near the
		// experience bar at any GUI height.
		int y = g.guiHeight() - 86;
		int width = 190;
		Optional<SkillGuideLocations.Example> location = SkillGuideLocations.forActivity(entry.id());
		String details = location.map(SkillGuideLocations.Example::area)
				.orElse("See Skills Book for requirements and location");
		// Distance only makes sense in the OSRS map dimension; elsewhere the area name or fallback
		// text is shown.
		if (location.isPresent() && mc.player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
			SkillGuideLocations.Example p = location.get();
			double dx = OsrsMapData.minecraftCenterX(p.x()) - mc.player.getX();
			double dz = OsrsMapData.minecraftCenterZ(p.y()) - mc.player.getZ();
			// Straight-line horizontal distance to the centre of the example tile. For example, dx
			// 30 and dz 40 give "50 blocks horizontally - " followed by the area.
			details = Math.round(Math.sqrt(dx * dx + dz * dz)) + " blocks horizontally - " + p.area();
		}
		// The panel box is 196 by 42, drawn 3 pixels outside the text area; drawing stays between
		// HudLayout.begin and end.
		HudLayout.begin(g, HudLayout.Panel.TRAINING, x - 3, y - 3, width + 6, 42);
		g.fill(x - 3, y - 3, x + width + 3, y + 39, 0xB021170D);
		g.drawString(mc.font, "Training goal", x, y, 0xFFFFD76A);
		// The title and details are cut to the 190-pixel text width.
		g.drawString(mc.font, mc.font.plainSubstrByWidth(entry.title(), width), x, y + 12, 0xFFFFFFFF);
		g.drawString(mc.font, mc.font.plainSubstrByWidth(details, width), x, y + 24, 0xFFCCCCCC);
		HudLayout.end(g);
	}

	static void syncWaypoint() {
		// Xaero's classes are only touched through the nested class, and only when the mod is loaded
		if (ModList.get().isLoaded("xaerominimap")) Xaero.sync();
	}

	private static final class Xaero {

		static void sync() {
			Minecraft mc = Minecraft.getInstance();
			MinimapSession session = BuiltInHudModules.MINIMAP.getCurrentSession();
			// Without a minimap session or a loaded level there is nowhere to put the waypoint.
			if (session == null || mc.level == null) return;
			MinimapWorld world = session.getWorldManager().getCurrentWorld();
			if (world == null) return;
			ThirdPartyWaypoints group = world.getContainer().getThirdPartyWaypointManager()
					.get(ResourceLocation.fromNamespaceAndPath("anotherscape", "training_goal"));
			Optional<SkillGuideLocations.Example> point = entry == null ? Optional.empty()
					: SkillGuideLocations.forActivity(entry.id());
			// Outside the OSRS dimension, or with no pin or no example location, the "goal"
			// waypoint is removed.
			if (!mc.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL) || point.isEmpty()) {
				group.remove("goal");
				return;
			}
			SkillGuideLocations.Example p = point.get();
			int x = OsrsMapData.minecraftCenterX(p.x());
			int z = OsrsMapData.minecraftCenterZ(p.y());
			// Example y of 6400 or more puts the waypoint at height -32; any other value puts it
			// at 50.
			int y = p.y() >= 6400 ? -32 : 50;
			Waypoint old = group.get("goal");
			// Skips re-adding when the existing waypoint already has the same x, z and title;
			// height is not compared.
			if (old != null && old.getX() == x && old.getZ() == z
					&& old.getName().equals(entry.title())) return;
			group.add("goal", new Waypoint(x, y, z, entry.title(), "G", WaypointColor.GOLD, WaypointPurpose.NORMAL));
		}
	}
}
