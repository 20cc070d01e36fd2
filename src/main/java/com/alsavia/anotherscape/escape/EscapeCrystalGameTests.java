/*
 * Game tests for the escape crystal item. They cover per-stack destination binding, splitting a
 * stack when one crystal is bound, rejection when the inventory is full, destinations surviving
 * save and transfer, migration of a player-wide legacy binding, spawn fallback, and teleport
 * locks. Each scenario creates a fresh TestPlayer and moves it with setPos before calling
 * EscapeCrystalEvents.bind or using the stack. Results are read back through
 * EscapeCrystalEvents.boundDestination and through the teleport target that TestPlayer records
 * instead of moving. Relative structure positions are turned into absolute ones with
 * helper.absolutePos, so expected GlobalPos values match what the item stores.
 */
package com.alsavia.anotherscape.escape;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_escape_crystals")
@PrefixGameTestTemplate(false)
public final class EscapeCrystalGameTests {
	private static final String ROOT = "AnotherscapeEscapeCrystal";

	@GameTest(template = "pvm_empty")
	public static void crystalsBindRebindAndTeleportIndependently(GameTestHelper helper) {
		// Try-with-resources calls close, which discards the fake player even when an assertion
		// throws.
		try (TestPlayer player = player(helper)) {
			ItemStack first = crystal(1);
			ItemStack second = crystal(1);
			GlobalPos firstDestination = bindAt(helper, player, first, new BlockPos(2, 3, 2));
			GlobalPos secondDestination = bindAt(helper, player, second, new BlockPos(6, 3, 6));

			assertBinding(helper, first, firstDestination, "Binding another crystal preserves the first destination");
			// The two stacks carry different stored destinations, so their components differ and
			// they cannot merge.
			helper.assertFalse(ItemStack.isSameItemSameComponents(first, second),
					"Different destinations prevent the crystals from stacking");

			// Rebinding only the first crystal checks that binding writes to the given stack and
			// not to shared player state.
			GlobalPos reboundDestination = bindAt(helper, player, first, new BlockPos(4, 3, 7));
			assertBinding(helper, second, secondDestination, "Rebinding the first preserves the second destination");
			assertBinding(helper, first, reboundDestination, "Rebinding updates just the selected crystal");

			// The order first, second, first shows that a crystal still teleports correctly after
			// another crystal was used.
			for (ItemStack stack : new ItemStack[]{first, second, first}) {
				player.setItemInHand(InteractionHand.MAIN_HAND, stack);
				// Cooldowns are keyed by item type and both stacks are the same item, so the
				// cooldown is cleared here. Otherwise the second and third uses would be blocked
				// by the previous one.
				player.getCooldowns().removeCooldown(stack.getItem());
				player.setDeltaMovement(new Vec3(1.0D, -2.0D, 3.0D));
				player.fallDistance = 20.0F;
				helper.assertTrue(stack.use(helper.getLevel(), player, InteractionHand.MAIN_HAND).getResult()
						.consumesAction(), "A bound crystal can be used repeatedly");
				helper.assertValueEqual(player.teleportedTo, EscapeCrystalEvents.boundDestination(stack)
						.orElseThrow(), "Teleport uses the held crystal's destination");
				helper.assertValueEqual(stack.getCount(), 1, "Teleport does not consume the crystal");
				// The check uses second's item even when first was used; this works only because
				// the cooldown is per item, not per stack.
				helper.assertTrue(player.getCooldowns().isOnCooldown(second.getItem()),
						"Teleport cooldown remains shared by all escape crystals");
				helper.assertTrue(player.getDeltaMovement().equals(Vec3.ZERO) && player.fallDistance == 0.0F,
						"Teleport still clears momentum and fall damage");
			}
		}

		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void starterStackBindsOneCrystalInEitherHand(GameTestHelper helper) {
		// Each hand is tried with an unbound and with an already bound starter stack, giving four
		// split scenarios.
		for (InteractionHand hand : InteractionHand.values()) {
			assertStackSplit(helper, hand, false);
			assertStackSplit(helper, hand, true);
		}

		helper.succeed();
	}

	/**
	 * Sneak-using a 5-crystal stack must leave exactly one newly bound crystal in the hand. The
	 * other 4 must go to the 36 main inventory slots, unchanged from before the use.
	 */
	private static void assertStackSplit(GameTestHelper helper, InteractionHand hand, boolean previouslyBound) {
		try (TestPlayer player = player(helper)) {
			ItemStack starter = crystal(5);
			// A custom name and an unrelated custom-data key are added so the test can prove
			// binding edits only the destination.
			starter.set(DataComponents.CUSTOM_NAME, Component.literal("Boss travel"));
			CustomData.update(DataComponents.CUSTOM_DATA, starter, data -> data.putString("OtherData", "kept"));
			// When previouslyBound, the whole stack is bound at (2,3,2) first, so the remainder is
			// expected to keep that destination rather than be unbound.
			GlobalPos previous = previouslyBound
					? bindAt(helper, player, starter, new BlockPos(2, 3, 2))
					: null;
			// Moving to (6,3,6) makes the new destination differ from the previous one, so the two
			// can be told apart.
			player.setPos(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(6, 3, 6))));
			// The copy is taken before the use so the remaining crystals can be compared with the
			// exact pre-bind data.
			ItemStack original = starter.copy();
			player.setItemInHand(hand, starter);
			player.setShiftKeyDown(true);

			helper.assertTrue(starter.use(helper.getLevel(), player, hand).getResult().consumesAction(),
					"Binding succeeds");
			ItemStack held = player.getItemInHand(hand);
			helper.assertValueEqual(held.getCount(), 1, "Exactly one bound crystal stays in the used hand");
			assertBinding(helper, held,
					GlobalPos.of(helper.getLevel().dimension(), player.blockPosition()),
					"Held crystal remembers the current location");
			helper.assertValueEqual(held.getHoverName().getString(), "Boss travel",
					"Binding preserves the custom name");
			helper.assertValueEqual(held.get(DataComponents.CUSTOM_DATA).copyTag().getString("OtherData"), "kept",
					"Binding preserves unrelated item data");

			int remainderCount = 0;
			// Slots 0 to 35 are the hotbar and main inventory. The offhand slot is outside this
			// range, so for OFF_HAND the held crystal is never counted here.
			for (int slot = 0; slot < 36; slot++) {
				ItemStack remainder = player.getInventory().getItem(slot);
				// The identity check skips the held stack when it sits in the selected slot 0,
				// which happens for MAIN_HAND.
				if (!remainder.is(ModItems.ESCAPE_CRYSTAL.get()) || remainder == held) {
					continue;
				}
				remainderCount += remainder.getCount();
				helper.assertTrue(ItemStack.isSameItemSameComponents(original, remainder),
						"The remaining starter crystals retain all their original data");
				if (previouslyBound) {
					assertBinding(helper, remainder, previous, "The other crystals retain their previous destination");
				} else {
					helper.assertTrue(EscapeCrystalEvents.boundDestination(remainder).isEmpty(),
							"Other starter crystals stay unbound");
				}
			}
			// 5 starting crystals minus the 1 bound crystal left in the hand gives 4.
			helper.assertValueEqual(remainderCount, 4, "All four remaining crystals are safely in inventory");
		}
	}

	@GameTest(template = "pvm_empty")
	public static void fullInventoryRejectsSplittingButAllowsSingleCrystalRebinding(GameTestHelper helper) {
		for (InteractionHand hand : InteractionHand.values()) {
			try (TestPlayer player = player(helper)) {
				// Filling every main slot with full stone stacks leaves no room for the split-off
				// remainder. For MAIN_HAND, slot 0 is then replaced by the crystal stack.
				for (int slot = 0; slot < 36; slot++) {
					player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
				}
				ItemStack stack = crystal(5);
				// Binding first makes the later check meaningful: a failed rebind must keep
				// (2,3,2), not leave the stack unbound.
				GlobalPos original = bindAt(helper, player, stack, new BlockPos(2, 3, 2));
				ItemStack before = stack.copy();
				player.setItemInHand(hand, stack);
				player.setPos(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(6, 3, 6))));
				player.setShiftKeyDown(true);

				helper.assertValueEqual(stack.use(helper.getLevel(), player, hand).getResult(),
						InteractionResult.FAIL, "A full inventory rejects rebinding a stack");
				helper.assertValueEqual(player.getItemInHand(hand).getCount(), 5, "Failure loses no crystals");
				helper.assertTrue(ItemStack.isSameItemSameComponents(before, player.getItemInHand(hand)),
						"Failure changes no item data");
				assertBinding(helper, stack, original, "Failure preserves the original destination");
				helper.assertFalse(player.getCooldowns().isOnCooldown(stack.getItem()),
						"Failed bind starts no cooldown");

				// With a single crystal nothing has to be split off, so no free slot is needed and
				// the rebind succeeds.
				stack.setCount(1);
				helper.assertTrue(stack.use(helper.getLevel(), player, hand).getResult().consumesAction(),
						"A single crystal can be rebound without an empty slot");
				assertBinding(helper, player.getItemInHand(hand),
						GlobalPos.of(helper.getLevel().dimension(), player.blockPosition()),
						"The single crystal receives the new destination");
			}
		}

		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void savedAndTransferredCrystalsKeepTheirDestination(GameTestHelper helper) {
		try (TestPlayer owner = player(helper); TestPlayer recipient = player(helper)) {
			ItemStack original = crystal(1);
			GlobalPos destination = bindAt(helper, owner, original, new BlockPos(2, 3, 6));
			RegistryAccess registries = helper.getLevel().registryAccess();
			// The round trip goes through the registry-aware item codec, the same path used when
			// stacks are saved to disk.
			ItemStack loaded = ItemStack.parse(registries, original.save(registries)).orElseThrow();
			helper.assertTrue(ItemStack.isSameItemSameComponents(original, loaded),
					"Saving preserves all binding data");

			// The recipient binds a different crystal at (7,3,2). If the destination were stored
			// per player, the result would differ from the owner's destination.
			bindAt(helper, recipient, crystal(1), new BlockPos(7, 3, 2));
			recipient.setItemInHand(InteractionHand.MAIN_HAND, loaded);
			EscapeCrystalEvents.Destination resolved = EscapeCrystalEvents.destination(recipient, loaded);
			helper.assertValueEqual(GlobalPos.of(resolved.level().dimension(), resolved.position()), destination,
					"Another player resolves the destination saved on the crystal");
			// The use result is ignored; success is judged only by the teleport target the
			// TestPlayer recorded.
			loaded.use(helper.getLevel(), recipient, InteractionHand.MAIN_HAND);
			helper.assertValueEqual(recipient.teleportedTo, destination,
					"Transferred crystal teleports to its saved destination");
		}

		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void migrationPreservesExistingCrystalsAndPlayerLocks(GameTestHelper helper) {
		try (TestPlayer player = player(helper)) {
			ItemStack bound = crystal(1);
			GlobalPos existing = bindAt(helper, player, bound, new BlockPos(7, 3, 7));
			// Four crystal locations: an unbound 5-stack in slot 0, an individually bound crystal
			// in slot 1, an unbound offhand crystal, and a 2-stack in the ender chest.
			player.getInventory().setItem(0, crystal(5));
			player.getInventory().setItem(1, bound);
			player.setItemInHand(InteractionHand.OFF_HAND, crystal(1));
			player.getEnderChestInventory().setItem(0, crystal(2));

			// Builds the player-wide legacy record: location fields, lock timestamps and one
			// unrelated key, all under ROOT.
			CompoundTag legacy = new CompoundTag();
			BlockPos oldPosition = helper.absolutePos(new BlockPos(2, 3, 2));
			legacy.putBoolean("Bound", true);
			legacy.putString("Dimension", helper.getLevel().dimension().location().toString());
			legacy.putInt("X", oldPosition.getX());
			legacy.putInt("Y", oldPosition.getY());
			legacy.putInt("Z", oldPosition.getZ());
			// Timestamps equal to the current overworld game time mean the full lock duration
			// remains, which is why 5 and 30 seconds are expected below.
			long now = helper.getLevel().getServer().overworld().getGameTime();
			legacy.putLong("LastCombatTick", now);
			legacy.putLong("LastEnderPearlTick", now);
			legacy.putString("OtherState", "kept");
			player.getPersistentData().put(ROOT, legacy);

			EscapeCrystalEvents.migrateLegacyBinding(player);
			GlobalPos migrated = GlobalPos.of(helper.getLevel().dimension(), oldPosition);
			assertBinding(helper, player.getInventory().getItem(0), migrated,
					"Inventory crystals retain the legacy destination");
			helper.assertValueEqual(player.getInventory().getItem(0).getCount(), 5,
					"Migration preserves stacked crystal counts");
			assertBinding(helper, player.getOffhandItem(), migrated, "Offhand crystal is migrated");
			assertBinding(helper, player.getEnderChestInventory().getItem(0), migrated,
					"Ender chest crystals are migrated");
			assertBinding(helper, bound, existing, "An existing individual binding takes priority");

			CompoundTag remaining = player.getPersistentData().getCompound(ROOT);
			for (String key : new String[]{"Bound", "Dimension", "X", "Y", "Z"}) {
				helper.assertFalse(remaining.contains(key), "Legacy location field is removed: " + key);
			}
			helper.assertValueEqual(remaining.getString("OtherState"), "kept",
					"Unrelated player state is preserved");
			helper.assertValueEqual(remaining.getLong("LastCombatTick"), now, "Combat timestamp is preserved");
			helper.assertValueEqual(remaining.getLong("LastEnderPearlTick"), now, "Pearl timestamp is preserved");
			helper.assertValueEqual(EscapeCrystalEvents.combatSecondsRemaining(player), 5,
					"Migration cannot clear combat lock");
			helper.assertValueEqual(EscapeCrystalEvents.pearlSecondsRemaining(player), 30,
					"Migration cannot clear pearl lock");

			// Running migration again after the legacy location fields were removed must not bind
			// a freshly added crystal.
			player.getInventory().setItem(2, crystal(1));
			EscapeCrystalEvents.migrateLegacyBinding(player);
			helper.assertTrue(EscapeCrystalEvents.boundDestination(player.getInventory().getItem(2)).isEmpty(),
					"New crystals do not inherit a removed player-wide binding");
		}

		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void unboundAndUnavailableDimensionsFallBackToSpawn(GameTestHelper helper) {
		try (TestPlayer player = player(helper)) {
			ItemStack crystal = crystal(1);
			// A crystal that was never bound must resolve to the spawn destination.
			assertSpawn(helper, player, crystal);
			assertTooltip(helper, crystal,
					Component.translatable("item.anotherscape.escape_crystal.unbound_tooltip"));

			GlobalPos destination = bindAt(helper, player, crystal, new BlockPos(3, 3, 3));
			assertTooltip(helper, crystal, Component.translatable(
					"item.anotherscape.escape_crystal.destination_tooltip",
					destination.pos().getX(), destination.pos().getY(), destination.pos().getZ(),
					destination.dimension().location().toString()));

			// The first entry is a well-formed id with no registered dimension. The second is not
			// a valid resource location, since it has a space and uppercase letters.
			for (String invalidDimension : new String[]{"anotherscape:missing_test_dimension", "INVALID DIMENSION"}) {
				// After binding, the crystal already has the nested ROOT compound, so the put
				// writes into it and update stores the changed copy back.
				CustomData.update(DataComponents.CUSTOM_DATA, crystal, data ->
						data.getCompound(ROOT).putString("Dimension", invalidDimension));
				assertSpawn(helper, player, crystal);
			}
		}

		helper.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void teleportLocksPreserveEveryCrystal(GameTestHelper helper) {
		try (TestPlayer player = player(helper)) {
			ItemStack first = crystal(1);
			ItemStack second = crystal(1);
			GlobalPos firstDestination = bindAt(helper, player, first, new BlockPos(2, 3, 2));
			GlobalPos secondDestination = bindAt(helper, player, second, new BlockPos(6, 3, 6));
			long now = helper.getLevel().getServer().overworld().getGameTime();

			// Each lock is tried alone: the two timestamps stored under ROOT, and a separate
			// top-level expiry tick for TeleBlock.
			for (String lock : new String[]{"LastCombatTick", "LastEnderPearlTick", "TeleBlock"}) {
				// Both storage locations are cleared first so a lock from the previous round
				// cannot affect this one.
				player.getPersistentData().remove(ROOT);
				player.getPersistentData().remove("anotherscapeTeleBlockedUntil");
				if (lock.equals("TeleBlock")) {
					player.getPersistentData().putLong("anotherscapeTeleBlockedUntil", now + 100L);
				} else {
					CompoundTag data = new CompoundTag();
					data.putLong(lock, now);
					player.getPersistentData().put(ROOT, data);
				}
				for (ItemStack stack : new ItemStack[]{first, second}) {
					player.setItemInHand(InteractionHand.MAIN_HAND, stack);
					helper.assertValueEqual(stack.use(helper.getLevel(), player, InteractionHand.MAIN_HAND).getResult(),
							InteractionResult.FAIL, lock + " blocks either crystal");
					helper.assertValueEqual(stack.getCount(), 1, "Blocked use preserves crystal count");
					helper.assertFalse(player.getCooldowns().isOnCooldown(stack.getItem()),
							"Blocked use starts no cooldown");
				}
				// teleportedTo stays null only if no use in any round reached teleportTo.
				helper.assertTrue(player.teleportedTo == null, "Blocked use never requests teleportation");
				assertBinding(helper, first, firstDestination, "Blocked use preserves the first binding");
				assertBinding(helper, second, secondDestination, "Blocked use preserves the second binding");
			}
		}

		helper.succeed();
	}

	private static ItemStack crystal(int count) {
		return new ItemStack(ModItems.ESCAPE_CRYSTAL.get(), count);
	}

	private static TestPlayer player(GameTestHelper helper) {
		TestPlayer player = new TestPlayer(helper.getLevel());
		// Selecting slot 0 ties the main hand to inventory slot 0, which the split and
		// full-inventory tests depend on.
		player.getInventory().selected = 0;
		player.setPos(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 3, 3))));
		return player;
	}

	/**
	 * Standing at the bottom center of the block makes the player's block position equal position.
	 * The returned GlobalPos is therefore exactly what bind should store.
	 */
	private static GlobalPos bindAt(GameTestHelper helper, TestPlayer player, ItemStack stack, BlockPos relative) {
		BlockPos position = helper.absolutePos(relative);
		player.setPos(Vec3.atBottomCenterOf(position));
		EscapeCrystalEvents.bind(player, stack);
		return GlobalPos.of(helper.getLevel().dimension(), position);
	}

	private static void assertBinding(GameTestHelper helper, ItemStack crystal,
			GlobalPos expected, String message) {
		// This fails both when the crystal is unbound (empty Optional) and when it is bound
		// elsewhere.
		helper.assertTrue(EscapeCrystalEvents.boundDestination(crystal).filter(expected::equals).isPresent(), message);
	}

	/**
	 * The expected level and position come from SpawnHubDimension, the same source the fallback is
	 * expected to use.
	 */
	private static void assertSpawn(GameTestHelper helper, TestPlayer player, ItemStack crystal) {
		EscapeCrystalEvents.Destination destination = EscapeCrystalEvents.destination(player, crystal);
		helper.assertValueEqual(destination.level(), SpawnHubDimension.levelOrOverworld(player.server),
				"Fallback uses spawn dimension");
		helper.assertValueEqual(destination.position(), SpawnHubDimension.spawnPosition(player.server),
				"Fallback uses spawn position");
	}

	/**
	 * Compares the translation key and arguments instead of rendered text, because the empty
	 * tooltip context supplies no language. Boxed numbers in the args compare by value through
	 * Arrays.equals.
	 */
	private static void assertTooltip(GameTestHelper helper, ItemStack crystal, Component expected) {
		ArrayList<Component> tooltip = new ArrayList<>();
		crystal.getItem().appendHoverText(crystal, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
		// The cast assumes callers always pass a Component.translatable.
		TranslatableContents expectedContents = (TranslatableContents) expected.getContents();
		helper.assertTrue(tooltip.stream().anyMatch(line -> line.getContents() instanceof TranslatableContents contents
						&& contents.getKey().equals(expectedContents.getKey())
						&& Arrays.equals(contents.getArgs(), expectedContents.getArgs())),
				"Tooltip identifies this crystal's destination");
	}

	/**
	 * A fresh random UUID per instance keeps owner and recipient separate players with separate
	 * persistent data.
	 */
	private static final class TestPlayer extends FakePlayer implements AutoCloseable {
		GlobalPos teleportedTo;

		TestPlayer(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "EscapeTest"));
		}

		/**
		 * The override only records the target and never moves the player, so later binds use the
		 * position set by setPos.
		 */
		@Override
		public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
			// BlockPos.containing floors the coordinates, so a bottom-center teleport at x+0.5, y,
			// z+0.5 maps back to the bound block.
			teleportedTo = GlobalPos.of(level.dimension(), BlockPos.containing(x, y, z));
		}

		@Override
		public void close() {
			// Removes the entity from the level so fake players do not pile up across scenarios.
			discard();
		}
	}
}
