/*
 * Exercises client features through StartedClient: console lines such as key presses, slash
 * commands and look, with a tick wherever the server must answer. The client starts once for the
 * class, and every test closes its screens afterwards so the next one starts with none open.
 */
package com.alsavia.anotherscape.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.PartyHatItems;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.prayer.PrayerType;
import host.Launcher;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's jobs as the host runs them with -Dside=client: console lines, then a tick, as the launcher does. */
class ClientSideTest {
	@BeforeAll
	static void start() {
		StartedClient.start();
	}

	@AfterEach
	void closeScreens() {
		StartedClient.closeScreens();
	}

	private static List<String> line(String line) {
		return StartedClient.line(line);
	}

	@Test
	void pressingROpensThePrayerBookWhoseThickSkinButtonTurnsThePrayerOnAndOff() {
		assertTrue(line("key R").contains("Open screen: PrayerBookScreen"));
		PrayerBookScreen book = assertInstanceOf(PrayerBookScreen.class, Minecraft.getInstance().screen);
		AbstractWidget thickSkin = book.children().stream()
				.filter(widget -> widget.getMessage().getString().equals("Thick Skin")).findFirst().orElseThrow();
		// Clicking one pixel inside the button's corner lands on it; the server's prayer state
		// changes at once, while the client's copy follows only after the next tick.
		assertTrue(book.mouseClicked(thickSkin.getX() + 1, thickSkin.getY() + 1, 0));
		assertTrue(PrayerData.isActive(Launcher.player, PrayerType.THICK_SKIN));
		Launcher.tick();
		assertTrue(PrayerClient.active("thick_skin"));
		// Once the client has synced, the active prayer's label is green.
		assertEquals(ChatFormatting.GREEN.getColor(), thickSkin.getMessage().getStyle().getColor().getValue());
		assertTrue(line("look").stream().anyMatch(shown -> shown.matches(" +\\d+,\\d+ Prayer \\d+/\\d+ \\(1\\)")));
		// A second click turns the prayer off again, and escape then closes the book.
		assertTrue(book.mouseClicked(thickSkin.getX() + 1, thickSkin.getY() + 1, 0));
		assertFalse(PrayerData.isActive(Launcher.player, PrayerType.THICK_SKIN));
		assertTrue(line("key escape").contains("Screen closed"));
	}

	@Test
	void theMusicCatalogLoadedAtStartListsItsTracksInTheClientsChat() {
		// The catalog loaded at start holds exactly one track, Sailing.
		assertTrue(line("/osrsmusic list").contains("1 tracks: Sailing"));
	}

	@Test
	void slashHudOpensTheHudEditor() {
		line("/hud");
		assertTrue(StartedClient.screenDraws("HudEditorScreen", "Drag a panel or enter exact values below."));
	}

	@Test
	void slashHitsplatsScaleSetsTheScaleTheHitsplatsReadBack() {
		try {
			assertEquals(List.of("Hitsplat scale: 0.5"), line("/hitsplats scale 0.5"));
		} finally {
			// The scale goes back to 1 in finally so a failed check cannot leave later frames
			// drawing hitsplats at half size.
			line("/hitsplats scale 1");
		}
	}

	@Test
	void slashFrameprofileRecordsTheFramesBetweenStartAndStopAndSavesThem() {
		line("/frameprofile start check");
		// One tick between start and stop gives the profile at least one frame, which the
		// pattern's nonzero sample count requires.
		Launcher.tick();
		List<String> stopped = line("/frameprofile stop");
		assertTrue(stopped.getFirst().matches("check: [1-9]\\d* samples; .* Saved: .*frame_interval-check-\\d+\\.csv"), stopped.toString());
	}

	@Test
	void everyModArmorModelBakesFromItsRegisteredLayer() {
		// The first item the inspired armor registry supports; the cast below assumes it is an
		// ArmorItem.
		Item inspired = BuiltInRegistries.ITEM.stream().filter(OsrsInspiredArmorRegistry::supports).findFirst().orElseThrow();
		// The first mod chest armor that is neither the Masori body nor an inspired piece, so a
		// chest piece outside both of those is covered too.
		Item fittedChest = BuiltInRegistries.ITEM.stream().filter(item -> item instanceof ArmorItem armor
				&& armor.getEquipmentSlot() == EquipmentSlot.CHEST && BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("anotherscape")
				&& item != OsrsGeneratedContent.MASORI_BODY.get() && !OsrsInspiredArmorRegistry.supports(item)).findFirst().orElseThrow();
		// Baked from the vanilla inner armor layer and passed in as the default model; getting
		// this same instance back would mean the item fell back to it.
		HumanoidModel<?> original = new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
		// Map.of rejects duplicate keys, so this throws if inspired or fittedChest is one of the
		// listed head items.
		Map<Item, EquipmentSlot> worn = Map.of(OsrsGeneratedContent.ANCESTRAL_HAT.get(), EquipmentSlot.HEAD,
				OsrsGeneratedContent.MASORI_MASK.get(), EquipmentSlot.HEAD, PartyHatItems.INFERNAL_PARTYHAT.get(), EquipmentSlot.HEAD,
				PartyHatItems.RAINBOW_PARTYHAT.get(), EquipmentSlot.HEAD, inspired, ((ArmorItem) inspired).getEquipmentSlot(),
				fittedChest, EquipmentSlot.CHEST);
		worn.forEach((item, slot) -> {
			ItemStack stack = new ItemStack(item);
			assertNotSame(original, IClientItemExtensions.of(stack).getHumanoidArmorModel(Minecraft.getInstance().player, stack, slot, original),
					BuiltInRegistries.ITEM.getKey(item).toString());
		});
	}
}
