package com.alsavia.anotherscape.client;

import host.ClientStart;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

/** The mod started once per client test JVM as the host joins it with -Dside=client. */
final class StartedClient {
	private static boolean started;

	private StartedClient() {
	}

	static synchronized void start() {
		if (!started) {
			started = true;
			Launcher.start(Dist.CLIENT);
			Launcher.tick();
		}
	}

	/** After a test: the server's menu and the client's screen closed, and what they printed read. */
	static void closeScreens() {
		Launcher.player.closeContainer();
		Minecraft.getInstance().setScreen(null);
		line("/quests");
	}

	/** Runs a console line as the launcher does and returns what it prints after it. */
	static List<String> line(String line) {
		start();
		List<String> printed = new ArrayList<>(Launcher.run(Launcher.player, line));
		Launcher.tick();
		printed.addAll(ClientStart.report());
		return printed;
	}

	static Item item(String path) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", path));
	}

	/** What the player was told last. */
	static String lastTold() {
		return Launcher.player.getReceivedMessages().getLast().getString();
	}

	/** Whether the last frame, read with `look`, showed the named screen drawing a line of that text. */
	static boolean screenDraws(String screen, String text) {
		List<String> look = line("look");
		int start = look.indexOf("Screen " + screen + ":");
		return start >= 0 && look.subList(start, look.indexOf("HUD:")).stream().anyMatch(shown -> shown.endsWith(" " + text));
	}

	/** A right-click with the stack in the selected slot, as the use key makes it. */
	static void rightClickWith(Item item) {
		Launcher.player.getInventory().setItem(0, new ItemStack(item));
		Launcher.tick();
		Minecraft.getInstance().gameMode.useItem(Minecraft.getInstance().player, InteractionHand.MAIN_HAND);
		Launcher.tick();
	}

	/** A right-click on the block's top, as the use key makes it. */
	static void rightClickOn(BlockPos block) {
		Minecraft.getInstance().gameMode.useItemOn(Minecraft.getInstance().player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(block), Direction.UP, block, false));
		Launcher.tick();
	}

	/** A left click on the open screen's widget whose label starts so. */
	static void clickButton(String label) {
		AbstractWidget widget = Minecraft.getInstance().screen.children().stream()
				.filter(child -> child.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
		widget.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
		Launcher.tick();
	}
}
