/*
 * Game tests drive OsrsQuickTravelNetwork.travelWithFare with real catalog routes chosen by tile
 * and destination label. Each test funds a fresh fake player's carried coin pouch and checks its
 * balances after paid, unaffordable, failed and free trips. Menu index checks and an NPC placement
 * duplicate check use the same per-test setup.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, template "pvm_empty" is looked up by that exact name, not with the class
 * name prepended.
 */
@GameTestHolder("anotherscape_boat_travel")
@PrefixGameTestTemplate(false)
public final class OsrsQuickTravelGameTests {
	@GameTest(template = "pvm_empty")
	public static void successfulPassageChargesExactlyOneFare(GameTestHelper h) {
		FakePlayer player = player(h);
		CoinPouchData.addCarried(player, 100L);
		AtomicInteger arrivals = new AtomicInteger();
		// The supplier counts its calls, and the balance going from 100 to 70 shows one 30 GP fare
		// was taken.
		h.assertTrue(OsrsQuickTravelNetwork.travelWithFare(player, boat(), () -> {
			arrivals.incrementAndGet();
			return true;
		}), "Paid passage succeeds");
		h.assertValueEqual(arrivals.get(), 1, "One arrival");
		h.assertValueEqual(CoinPouchData.carried(player), 70L, "Exactly 30 GP charged");
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void insufficientCarriedGpCannotUseBankOrTravel(GameTestHelper h) {
		FakePlayer player = player(h);
		CoinPouchData.addCarried(player, 500L);
		CoinPouchData.depositAll(player); // Empty carried pouch, but 500 GP remains in the bank.
		CoinPouchData.addCarried(player, 29L);
		// The supplier throws if it is ever called, so passing this test shows rejection happens
		// before any arrival attempt, and the 500 banked GP are not drawn on.
		h.assertFalse(OsrsQuickTravelNetwork.travelWithFare(player, boat(), () -> {
			throw new AssertionError("Unaffordable passage must not attempt teleportation");
		}), "Insufficient carried GP is rejected");
		h.assertValueEqual(CoinPouchData.carried(player), 29L, "Carried balance unchanged");
		h.assertValueEqual(CoinPouchData.banked(player), 500L, "Bank balance unchanged");
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void failedArrivalRestoresFareIncludingExceptions(GameTestHelper h) {
		FakePlayer player = player(h);
		CoinPouchData.addCarried(player, 30L);
		h.assertFalse(OsrsQuickTravelNetwork.travelWithFare(player, boat(), () -> false),
				"Unavailable destination fails");
		h.assertValueEqual(CoinPouchData.carried(player), 30L, "Failed arrival refunded");

		try {
			OsrsQuickTravelNetwork.travelWithFare(player, boat(), () -> {
				throw new IllegalStateException("Simulated arrival failure");
			});
			// This AssertionError is not caught by the IllegalStateException handler, so the test
			// fails if no exception escapes; succeed is reached only in the catch block.
			throw new AssertionError("Expected arrival exception");
		} catch (IllegalStateException expected) {
			h.assertValueEqual(CoinPouchData.carried(player), 30L, "Exception refunded");
			h.succeed();
		}
	}

	@GameTest(template = "pvm_empty")
	public static void invalidStationAndMenuChoiceCannotSpendGp(GameTestHelper h) {
		FakePlayer player = player(h);
		CoinPouchData.addCarried(player, 100L);
		List<OsrsQuickTravelCatalog.Route> routes = List.of(boat());
		// With one route, index 0 is the only in-range choice, yet the test still expects false
		// for it because the fake player is not standing at the station.
		OsrsQuickTravelMenu menu = new OsrsQuickTravelMenu(1, player.getInventory(), routes);

		h.assertFalse(menu.clickMenuButton(player, -1), "Negative choice rejected");
		h.assertFalse(menu.clickMenuButton(player, 1), "Out-of-range choice rejected");
		h.assertFalse(menu.clickMenuButton(player, 0), "Cannot travel outside the OSRS station");
		h.assertValueEqual(CoinPouchData.carried(player), 100L, "Invalid requests never charge");
		h.succeed();
	}

	private static FakePlayer player(GameTestHelper h) {
		// A random UUID gives each fake player its own profile.
		return new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "BoatTravelTest"));
	}

	@GameTest(template = "pvm_empty")
	public static void minecartChargesItsOwnFareAndFreeBoatStaysFree(GameTestHelper h) {
		FakePlayer player = player(h);
		CoinPouchData.addCarried(player, 150L);
		// The 150 GP balance must drop to exactly 0, which pins the minecart fare at 150. The boat
		// after it then travels with an empty pouch.
		OsrsQuickTravelCatalog.Route minecart = OsrsQuickTravelCatalog.routesNear(0, 2923, 10176).stream()
				.filter(route -> route.destinationLabel().equals("Dwarven Mine"))
				.findFirst()
				.orElseThrow();
		h.assertTrue(OsrsQuickTravelNetwork.travelWithFare(player, minecart, () -> true),
				"Minecart accepts its advertised fare");
		h.assertValueEqual(CoinPouchData.carried(player), 0L, "Dwarven Mine costs 150 GP");

		OsrsQuickTravelCatalog.Route freeBoat = OsrsQuickTravelCatalog.routesNear(0, 2629, 3693).stream()
				.filter(route -> route.destinationLabel().equals("Miscellania"))
				.findFirst()
				.orElseThrow();
		h.assertTrue(OsrsQuickTravelNetwork.travelWithFare(player, freeBoat, () -> true),
				"Free boat accepts a passenger with no GP");
		h.assertValueEqual(CoinPouchData.carried(player), 0L, "Free route does not charge or grant GP");
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void retiredBloodveldSaveSlotCannotRejoin(GameTestHelper h) {
		OsrsNpcEntity npc = (OsrsNpcEntity) ((EntityType<?>) OsrsGeneratedContent.BLOODVELD.get()).create(h.getLevel());
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", "bloodveld");
		// The two placement ids differ only in their last field. The first binding is expected to
		// count as a living duplicate and the second is not.
		npc.bindToOsrsMapPlacement("bloodveld:3409:3571:0", 0.0, 64.0, 0.0, 0.0F, 1, id);
		h.assertTrue(OsrsMapNpcPlacements.hasLivingDuplicate(h.getLevel(), npc),
				"Saved wrong-floor Bloodveld must be rejected");
		npc.bindToOsrsMapPlacement("bloodveld:3409:3571:1", 0.0, 64.0, 0.0, 0.0F, 1, id);
		h.assertFalse(OsrsMapNpcPlacements.hasLivingDuplicate(h.getLevel(), npc),
				"Corrected upstairs slot remains valid");
		npc.discard();
		h.succeed();
	}

	private static OsrsQuickTravelCatalog.Route boat() {
		// orElseThrow fails the calling test if no route labelled Musa Point is found near this
		// tile on plane 0.
		return OsrsQuickTravelCatalog.routesNear(0, 3029, 3217).stream()
				.filter(route -> route.destinationLabel().equals("Musa Point"))
				.findFirst()
				.orElseThrow();
	}
}
