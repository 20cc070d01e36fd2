/*
 * GameTests for how eggs behave under the group-ironman pickup rules: vanilla stack limits and
 * codecs, merging on the ground, the provenance mark on chicken-laid eggs, and handing an egg in
 * for Cook's Assistant. Each test builds its own fixtures through three helpers: player() makes a
 * survival FakePlayer with a random UUID, egg() builds a loose egg ItemEntity, and layEgg() makes
 * a real chicken lay one, so the egg carries whatever marking the game applies. Tests that enroll
 * players in GroupIronmanSavedData call leave in a finally block, and every item entity a test
 * creates is discarded there too, because that data is fetched from the server rather than from
 * the test.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.compat.BackpackAutomaticPickupRules;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestDialogue;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillProgress;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) lets the template name "pvm_empty" resolve as written, without the
 * class-name prefix.
 */
@GameTestHolder("anotherscape_chicken_eggs")
@PrefixGameTestTemplate(false)
public final class ChickenEggPickupGameTests {
	@GameTest(template = "pvm_empty")
	public static void eggsRetainTheirNormalInventoryStackLimit(GameTestHelper h) {
		FakePlayer collector = player(h, "EggStackCollector");
		Inventory inventory = collector.getInventory();
		// 15 eggs plus the 2 added below gives 16 in slot 0, the vanilla egg cap, and leaves 1 to
		// spill into slot 1, for 17 in total.
		inventory.setItem(0, new ItemStack(Items.EGG, 15));
		ItemStack incoming = new ItemStack(Items.EGG, 2);
		// Inventory.add shrinks the passed stack by what it stores, so an empty stack afterwards
		// means both eggs were placed.
		inventory.add(incoming);
		h.assertTrue(incoming.isEmpty(), "Both eggs fit without loss");
		h.assertValueEqual(inventory.getItem(0).getMaxStackSize(), 16, "Egg inventory limit stays vanilla");
		h.assertValueEqual(inventory.getItem(0).getCount(), 16, "Egg stack fills to its cap");
		h.assertValueEqual(inventory.getItem(1).getCount(), 1, "Overflow uses another slot");

		// The save, clear and load round trip must bring back all 17 eggs across the two slots.
		ListTag saved = inventory.save(new ListTag());
		inventory.clearContent();
		inventory.load(saved);
		h.assertValueEqual(inventory.countItem(Items.EGG), 17, "Reload preserves every egg");

		// Menu slot 36 is hotbar slot 0 in the player inventory menu; a right-click (button 1)
		// picks up half rounded up, so 16 gives 8 on the cursor.
		collector.inventoryMenu.clicked(36, 1, ClickType.PICKUP, collector);
		h.assertValueEqual(collector.inventoryMenu.getCarried().getCount(), 8,
				"Right-click splits the full egg stack in half");
		// A left-click puts the 8 carried eggs back, so slot 0 is a full 16 again before the codec
		// checks and nothing is left on the cursor.
		collector.inventoryMenu.clicked(36, 0, ClickType.PICKUP, collector);

		ItemStack stack = inventory.getItem(0);
		RegistryAccess registries = h.getLevel().registryAccess();
		RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
		// STRICT_CODEC rejects stacks above their max stack size, so 16 eggs must encode and a
		// 17-egg copy must fail.
		h.assertTrue(ItemStack.STRICT_CODEC.encodeStart(ops, stack).isSuccess(),
				"A legal full egg stack passes strict validation");
		h.assertTrue(ItemStack.STRICT_CODEC.encodeStart(ops, stack.copyWithCount(17)).isError(),
				"Bank serialization capacity does not raise the egg inventory limit");

		// The Netty buffer is released in finally so it is freed even when an assertion throws.
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
		try {
			// The validated wrapper adds strict stack checks to the plain stream codec; the 16-egg
			// stack must survive an encode and decode and still match.
			StreamCodec<RegistryFriendlyByteBuf, ItemStack> codec = ItemStack.validatedStreamCodec(
					ItemStack.STREAM_CODEC);
			codec.encode(buffer, stack);
			h.assertTrue(ItemStack.matches(stack, codec.decode(buffer)),
					"Network synchronization preserves the normal egg stack");
		} finally {
			buffer.release();
		}
		h.succeed();
	}

	/**
	 * 10 + 6 = 16 fills the cap exactly; which entity survives depends on vanilla merge rules, so
	 * the test only requires that exactly one is removed.
	 */
	@GameTest(template = "pvm_empty")
	public static void naturalEggStacksMergeUpToTheirInventoryCap(GameTestHelper h) throws Exception {
		ItemEntity first = egg(h, 10);
		ItemEntity second = egg(h, 6);
		ItemEntity overflow = egg(h, 1);
		GroupIronmanDropRules.markNaturallyLaidEgg(first);
		GroupIronmanDropRules.markNaturallyLaidEgg(second);
		GroupIronmanDropRules.markNaturallyLaidEgg(overflow);
		try {
			tryToMerge(first, second);
			h.assertTrue(first.isRemoved() != second.isRemoved(), "Natural eggs merge on the ground");
			ItemEntity merged = first.isRemoved() ? second : first;
			h.assertValueEqual(merged.getItem().getCount(), 16, "Ground eggs merge to their normal limit");
			// The merged stack is already at 16, so taking the 1-egg overflow would make 17; both
			// entities must stay as they are.
			tryToMerge(merged, overflow);
			h.assertFalse(merged.isRemoved() || overflow.isRemoved(), "Overflow remains separate");
			h.assertValueEqual(merged.getItem().getCount(), 16, "A full egg stack cannot exceed its limit");
			h.assertValueEqual(overflow.getItem().getCount(), 1, "The overflow egg is preserved");
			h.assertTrue(GroupIronmanDropRules.isNaturallyLaidEgg(merged)
							&& GroupIronmanDropRules.isNaturallyLaidEgg(overflow),
					"Both natural stacks retain Ironman pickup access");
		} finally {
			first.discard();
			second.discard();
			overflow.discard();
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void ironmanCompletesCooksAssistantWithNaturallyLaidEgg(GameTestHelper h) {
		FakePlayer collector = player(h, "CookEggIronman");
		GroupIronmanSavedData groups = GroupIronmanSavedData.get(collector.server);
		// The false argument here is the same flag that assertNaturalPickup passes as hardcore.
		groups.create(collector.getUUID(), "CookEggIronman", "Cook" + collector.getStringUUID(), false);
		ItemEntity egg = null;
		try {
			// Persistent quest data with tutorial_island completed is what lets the Cook make an
			// offer at the first interaction.
			CompoundTag quests = new CompoundTag();
			quests.putString("Completed", "tutorial_island");
			collector.getPersistentData().put("AnotherscapeQuests", quests);
			collector.getInventory().setItem(0, new ItemStack(Items.MILK_BUCKET));
			collector.getInventory().setItem(1, new ItemStack(Items.WHEAT, 3));

			QuestDialogue.interact(collector, null, "Cook", "Cook");
			h.assertTrue(QuestData.hasPendingOffer(collector, QuestType.COOKS_ASSISTANT),
					"The Cook offers the quest to an ironman who completed the tutorial");
			QuestData.respondToOffer(collector, "cooks_assistant", true);
			h.assertTrue("deliver_cook_ingredients".equals(QuestData.currentObjectiveId(collector)),
					"Accepting the Cook's offer begins the ingredient objective");

			// A second talk while holding only milk and wheat must neither finish the quest nor
			// take those items.
			QuestDialogue.interact(collector, null, "Cook", "Cook");
			h.assertFalse(QuestData.isCompleted(collector, QuestType.COOKS_ASSISTANT),
					"Milk and wheat alone cannot complete Cook's Assistant");
			h.assertTrue(collector.getInventory().countItem(Items.MILK_BUCKET) == 1
							&& collector.getInventory().countItem(Items.WHEAT) == 3,
					"A missing egg does not consume the remaining ingredients");

			// The egg comes from a real chicken; setNoPickUpDelay clears the default pickup delay
			// so playerTouch can collect it at once.
			egg = layEgg(h);
			egg.setNoPickUpDelay();
			egg.playerTouch(collector);
			h.assertTrue(egg.isRemoved() && collector.getInventory().countItem(Items.EGG) == 1,
					"An ironman collects the chicken's naturally laid egg through normal pickup");

			// The third talk, now holding egg, milk and wheat, must finish the quest, take all
			// three and give back an empty bucket.
			QuestDialogue.interact(collector, null, "Cook", "Cook");
			h.assertTrue(QuestData.isCompleted(collector, QuestType.COOKS_ASSISTANT)
							&& QuestData.activeQuest(collector) == null,
					"Turning in the natural egg completes Cook's Assistant");
			h.assertTrue(collector.getInventory().countItem(Items.EGG) == 0
							&& collector.getInventory().countItem(Items.MILK_BUCKET) == 0
							&& collector.getInventory().countItem(Items.WHEAT) == 0,
					"The Cook consumes exactly the collected egg and remaining ingredients");
			h.assertValueEqual(collector.getInventory().countItem(Items.BUCKET), 1,
					"The Cook returns the empty milk bucket");
			// The test expects exactly 300 Cooking experience as the reward.
			h.assertValueEqual(SkillProgress.experience(collector, "cooking"), 300L,
					"The ironman receives the quest's Cooking experience reward");
		} finally {
			if (egg != null) {
				egg.discard();
			}
			groups.leave(collector.getUUID());
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void groupIronmanCanCollectNaturallyLaidEgg(GameTestHelper h) {
		assertNaturalPickup(h, false, false);
	}

	@GameTest(template = "pvm_empty")
	public static void hardcoreGroupCanCollectEggAfterMakingInventorySpace(GameTestHelper h) {
		assertNaturalPickup(h, true, true);
	}

	/**
	 * hardcore is passed to the collector's group; fullInventory adds a failed pickup before the
	 * successful one.
	 */
	private static void assertNaturalPickup(GameTestHelper h, boolean hardcore, boolean fullInventory) {
		FakePlayer collector = player(h, "EggCollector");
		FakePlayer otherTeam = player(h, "OtherEggTeam");
		GroupIronmanSavedData groups = GroupIronmanSavedData.get(collector.server);
		groups.create(collector.getUUID(), "EggCollector", "Egg" + collector.getStringUUID(), hardcore);
		// The second player is put in a separate group so canPickup is also checked across teams.
		groups.create(otherTeam.getUUID(), "OtherEggTeam", "Other" + otherTeam.getStringUUID(), false);
		ItemEntity egg = null;
		try {
			egg = layEgg(h);
			h.assertTrue(GroupIronmanDropRules.isNaturallyLaidEgg(egg),
					"An actual chicken's egg receives natural provenance");
			h.assertTrue(GroupIronmanDropRules.canPickup(collector, egg),
					"Ironmen may collect eggs laid by chickens");
			h.assertTrue(GroupIronmanDropRules.canPickup(otherTeam, egg),
					"Natural eggs are available to any team");
			// The backpack rule must agree with canPickup for the same natural egg.
			h.assertTrue(BackpackAutomaticPickupRules.canTake(collector, egg),
					"Backpack pickup uses the same natural-egg authorization");
			// The natural egg's stack must equal a plain egg, components included, so the
			// provenance mark cannot be a stack component.
			h.assertTrue(ItemStack.isSameItemSameComponents(egg.getItem(), new ItemStack(Items.EGG)),
					"A natural egg remains the ordinary ingredient accepted by Cook's Assistant");

			egg.setNoPickUpDelay();
			if (fullInventory) {
				// Every main inventory slot gets 64 cobblestone, leaving no room for the egg.
				for (int slot = 0; slot < collector.getInventory().items.size(); slot++) {
					collector.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
				}
				egg.playerTouch(collector);
				h.assertFalse(egg.isRemoved(), "Full inventory leaves the natural egg available");
				h.assertTrue(GroupIronmanDropRules.isNaturallyLaidEgg(egg),
						"Failed pickup retains natural provenance");
				// Freeing slot 0 makes room for exactly one egg before the second playerTouch.
				collector.getInventory().setItem(0, ItemStack.EMPTY);
			}

			egg.playerTouch(collector);
			h.assertTrue(egg.isRemoved() && collector.getInventory().countItem(Items.EGG) == 1,
					"Normal pickup supplies exactly one egg for the quest");
		} finally {
			if (egg != null) {
				egg.discard();
			}
			groups.leave(collector.getUUID());
			groups.leave(otherTeam.getUUID());
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void tossedAndUnmarkedEggsRemainProtected(GameTestHelper h) {
		FakePlayer collector = player(h, "ProtectedEggGim");
		FakePlayer owner = player(h, "EggDropper");
		GroupIronmanSavedData groups = GroupIronmanSavedData.get(collector.server);
		groups.create(collector.getUUID(), "ProtectedEggGim", "Guard" + collector.getStringUUID(), true);
		ItemEntity unmarked = egg(h, 1);
		ItemEntity tossed = egg(h, 1);
		GroupIronmanDropRules.markNaturallyLaidEgg(tossed);
		try {
			// Posting the event runs the registered listeners just as a real toss would;
			// afterwards the natural mark must be gone and the owner recorded in persistent data.
			NeoForge.EVENT_BUS.post(new ItemTossEvent(tossed, owner));
			h.assertFalse(GroupIronmanDropRules.isNaturallyLaidEgg(tossed),
					"Player tossing clears the natural-egg exemption");
			h.assertTrue(owner.getStringUUID().equals(tossed.getPersistentData()
							.getString("AnotherscapeGimDropOwner")),
					"Tossed egg records its player owner");

			// Each protected egg is checked three ways: canPickup, the backpack rule and an actual
			// touch pickup.
			for (ItemEntity protectedEgg : List.of(unmarked, tossed)) {
				h.assertFalse(GroupIronmanDropRules.canPickup(collector, protectedEgg),
						"An egg item alone cannot bypass ironman provenance");
				h.assertFalse(BackpackAutomaticPickupRules.canTake(collector, protectedEgg),
						"Backpack pickup cannot bypass protected eggs");
				protectedEgg.setNoPickUpDelay();
				protectedEgg.playerTouch(collector);
				h.assertFalse(protectedEgg.isRemoved(), "Pickup event still blocks protected eggs");
			}
			h.assertTrue(collector.getInventory().countItem(Items.EGG) == 0,
					"No protected eggs reach the ironman's inventory");
			// The owner is never enrolled in a group, so it stands in for an ordinary player
			// picking up their own drop.
			h.assertTrue(GroupIronmanDropRules.canPickup(owner, tossed),
					"Ordinary players retain access to their own tossed eggs");
		} finally {
			unmarked.discard();
			tossed.discard();
			groups.leave(collector.getUUID());
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void naturalEggProvenanceSurvivesReload(GameTestHelper h) {
		FakePlayer collector = player(h, "ReloadEggGim");
		GroupIronmanSavedData groups = GroupIronmanSavedData.get(collector.server);
		groups.create(collector.getUUID(), "ReloadEggGim", "Reload" + collector.getStringUUID(), false);
		ItemEntity original = null;
		// The target entity is made before layEgg so that finally can always discard it, even if
		// laying fails.
		ItemEntity restored = egg(h, 1);
		try {
			original = layEgg(h);
			// saveWithoutId writes the entity NBT, persistent data included, and load copies it
			// into a separate entity, which simulates a reload.
			restored.load(original.saveWithoutId(new CompoundTag()));
			h.assertTrue(restored.getItem().is(Items.EGG) && restored.getItem().getCount() == 1,
					"Reload preserves the egg stack");
			h.assertTrue(GroupIronmanDropRules.isNaturallyLaidEgg(restored)
							&& GroupIronmanDropRules.canPickup(collector, restored),
					"A saved natural egg remains available to ironmen after reload");
			// Marking an owner after the reload must clear the natural mark.
			GroupIronmanDropRules.markOwnedDrop(restored, collector);
			h.assertFalse(GroupIronmanDropRules.isNaturallyLaidEgg(restored),
					"Explicit ownership replaces natural provenance after reload too");
		} finally {
			if (original != null) {
				original.discard();
			}
			restored.discard();
			groups.leave(collector.getUUID());
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void naturalEggsCannotMergeWithProtectedStacks(GameTestHelper h) throws Exception {
		FakePlayer owner = player(h, "MergeEggOwner");
		FakePlayer collector = player(h, "MergeEggGim");
		GroupIronmanSavedData groups = GroupIronmanSavedData.get(collector.server);
		groups.create(collector.getUUID(), "MergeEggGim", "Merge" + collector.getStringUUID(), false);
		try {
			// 3 counts × 2 ownership states × 2 merge directions gives 12 cases; 15 + 1 = 16 still
			// fits the cap, so in that case only provenance can block the merge.
			for (int protectedCount : new int[] {1, 2, 15}) {
				for (boolean owned : new boolean[] {false, true}) {
					for (boolean naturalFirst : new boolean[] {false, true}) {
						ItemEntity natural = egg(h, 1);
						ItemEntity protectedEgg = egg(h, protectedCount);
						GroupIronmanDropRules.markNaturallyLaidEgg(natural);
						// When owned is false, the protected egg carries no mark at all, the same
						// as the unmarked egg in the toss test.
						if (owned) {
							GroupIronmanDropRules.markOwnedDrop(protectedEgg, owner);
						}
						try {
							tryToMerge(naturalFirst ? natural : protectedEgg,
									naturalFirst ? protectedEgg : natural);
							h.assertFalse(natural.isRemoved() || protectedEgg.isRemoved(),
									"Natural and protected egg entities remain separate in either merge direction");
							h.assertTrue(natural.getItem().getCount() == 1
											&& protectedEgg.getItem().getCount() == protectedCount,
									"Merging cannot transfer eggs across provenance");
							h.assertTrue(GroupIronmanDropRules.canPickup(collector, natural)
											&& !GroupIronmanDropRules.canPickup(collector, protectedEgg),
									"Merge attempts preserve both natural access and player-drop isolation");
						} finally {
							natural.discard();
							protectedEgg.discard();
						}
					}
				}
			}
		} finally {
			groups.leave(collector.getUUID());
		}
		h.succeed();
	}

	@GameTest(template = "pvm_empty")
	public static void naturalEggsStillMergeTogether(GameTestHelper h) throws Exception {
		// 1 + 2 = 3 is well under the cap; both merge directions must leave one surviving entity
		// that is still marked natural.
		for (boolean smallerFirst : new boolean[] {false, true}) {
			ItemEntity first = egg(h, 1);
			ItemEntity second = egg(h, 2);
			GroupIronmanDropRules.markNaturallyLaidEgg(first);
			GroupIronmanDropRules.markNaturallyLaidEgg(second);
			try {
				tryToMerge(smallerFirst ? first : second, smallerFirst ? second : first);
				h.assertTrue(first.isRemoved() != second.isRemoved(),
						"Natural egg stacks retain normal entity merging");
				ItemEntity merged = first.isRemoved() ? second : first;
				h.assertTrue(merged.getItem().getCount() == 3
								&& GroupIronmanDropRules.isNaturallyLaidEgg(merged),
						"Merged natural eggs preserve their quantity and public provenance");
			} finally {
				first.discard();
				second.discard();
			}
		}
		h.succeed();
	}

	private static ItemEntity layEgg(GameTestHelper h) {
		Chicken chicken = EntityType.CHICKEN.create(h.getLevel());
		h.assertTrue(chicken != null, "Vanilla chicken is registered");
		BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
		chicken.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
		// Age 0 makes the chicken an adult so it is able to lay.
		chicken.setAge(0);
		// With eggTime at 1, the next aiStep counts down to zero and lays an egg.
		chicken.eggTime = 1;
		AABB area = chicken.getBoundingBox().inflate(2.0D);
		// Existing item UUIDs are noted first so the search after aiStep only matches the newly
		// laid egg.
		List<UUID> before = h.getLevel().getEntitiesOfClass(ItemEntity.class, area).stream()
				.map(Entity::getUUID)
				.toList();
		try {
			chicken.aiStep();
			List<ItemEntity> laid = h.getLevel().getEntitiesOfClass(ItemEntity.class, area,
					item -> !before.contains(item.getUUID()) && item.getItem().is(Items.EGG));
			h.assertTrue(laid.size() == 1 && laid.getFirst().getItem().getCount() == 1,
					"Vanilla chicken laying creates exactly one egg");
			// Vanilla resets eggTime to 6000 plus a random value below 6000, so the new value lies
			// in [6000, 12000).
			h.assertTrue(chicken.eggTime >= 6000 && chicken.eggTime < 12000,
					"Vanilla laying resets its normal cooldown");
			return laid.getFirst();
		} finally {
			// The chicken is discarded whether or not the assertions pass; the egg it laid is
			// returned and stays in the level.
			chicken.discard();
		}
	}

	// ItemEntity.tryToMerge is private, so it is invoked reflectively
	private static void tryToMerge(ItemEntity first, ItemEntity second) throws Exception {
		// The lookup is by name and parameter type; if the method is absent, NoSuchMethodException
		// reaches the caller through its throws clause and fails the test.
		Method method = ItemEntity.class.getDeclaredMethod("tryToMerge", ItemEntity.class);
		method.setAccessible(true);
		method.invoke(first, second);
	}

	/**
	 * The entity is built but never added to the level, so it serves only as an object for direct
	 * rule calls, merge calls and playerTouch.
	 */
	private static ItemEntity egg(GameTestHelper h, int count) {
		BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
		return new ItemEntity(h.getLevel(), pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
				new ItemStack(Items.EGG, count));
	}

	private static FakePlayer player(GameTestHelper h, String name) {
		// A random UUID gives each call a new identity even when tests reuse a name.
		FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), name));
		player.setGameMode(GameType.SURVIVAL);
		BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
		player.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
		return player;
	}
}
