/*
 * Runs four NeoForge game tests on the "pvm_empty" template that exercise sailing boats end to
 * end: installing and removing fittings with fake players, round-tripping entity NBT including a
 * rewritten legacy save, matching boat and part recipes, checking creative search contents, and
 * counting the drops of a destroyed boat. Each test creates its own entities and players from the
 * level, so the tests share no state. The private craft helpers turn a nine-character pattern into
 * a 3x3 crafting grid, assert that exactly one recipe with the expected id matches, and return the
 * assembled stack for further checks.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.item.MetalBoatItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for sailing boat fittings, saving, crafting and catalog entries. */
@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class SailingBoatGameTests {
	/**
	 * Walks one raft through helm, cargo hold and sail installation, sail toggling, save/load and
	 * legacy conversion, then checks utility capacity against a skiff and cannon mount
	 * persistence; later steps reuse the raft and its cargo from earlier ones, so the order of
	 * steps matters.
	 */
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void fittingsAndSaveCompatibility(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		FakePlayer builder = new FakePlayer(level,
				new GameProfile(UUID.randomUUID(), "BoatBuilder"));
		builder.setGameMode(GameType.SURVIVAL);
		SailingBoatEntity boat = ModEntities.RAFT.get().create(level);
		h.assertTrue(boat != null && boat.kind() == SailingBoatKind.RAFT,
				"native raft identity");
		// The raft is never added to the level; interactions and saves run on the detached entity,
		// placed at a test-relative position converted to world coordinates.
		boat.setPos(h.absoluteVec(new Vec3(5, 3, 5)));
		builder.setPos(boat.position());

		// A stack of two lets the test see one item used by the install and none by the repeated
		// interaction.
		builder.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.BOAT_HELM.get(), 2));
		boat.interact(builder, InteractionHand.MAIN_HAND);
		h.assertTrue(boat.has(SailingFacility.HELM),
				"helm installs at starter levels");
		h.assertValueEqual(builder.getMainHandItem().getCount(), 1,
				"installation consumes one fitting");
		boat.interact(builder, InteractionHand.MAIN_HAND);
		h.assertValueEqual(builder.getMainHandItem().getCount(), 1,
				"duplicate fitting does not consume items");

		builder.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.BOAT_CARGO_HOLD.get(), 2));
		boat.interact(builder, InteractionHand.MAIN_HAND);
		// Cargo goes into slot 0 after the hold is fitted, so the shift-click removal attempt
		// below meets a non-empty hold.
		boat.setItem(0, new ItemStack(Items.DIAMOND, 7));
		builder.setShiftKeyDown(true);
		// Shift-interacting while holding the hold item is the removal attempt; with cargo inside,
		// both the hold and its seven diamonds must remain.
		boat.interact(builder, InteractionHand.MAIN_HAND);
		h.assertTrue(boat.hasInstalledChest() && boat.getItem(0).getCount() == 7,
				"full hold cannot be removed");
		builder.setShiftKeyDown(false);

		builder.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.BOAT_SAIL.get()));
		boat.interact(builder, InteractionHand.MAIN_HAND);

		Player pilot = h.makeMockPlayer(GameType.SURVIVAL);
		pilot.setPos(boat.position());
		// Boarding is forced by the second argument, so the test does not depend on the usual
		// mount conditions.
		h.assertTrue(pilot.startRiding(boat, true), "pilot boards after installing helm");
		boat.toggleSail(pilot);
		h.assertTrue(boat.isSailRaised(), "pilot can raise installed sail");
		pilot.stopRiding();
		// After dismounting, the same toggle call must leave the sail raised, so toggleSail acts
		// only for a current rider.
		boat.toggleSail(pilot);
		h.assertTrue(boat.isSailRaised(), "a non-rider cannot toggle the sail");

		boat.setHullHealth(23.0F);
		// saveWithoutId writes the entity data without its type id; loading it into a fresh raft
		// checks fittings, sail state, cargo and the hull health of 23.
		CompoundTag save = boat.saveWithoutId(new CompoundTag());
		SailingBoatEntity loaded = ModEntities.RAFT.get().create(level);
		loaded.load(save);
		h.assertTrue(loaded.hasInstalledChest() && loaded.has(SailingFacility.HELM)
				&& loaded.isSailRaised(), "fittings and raised sail survive reload");
		h.assertTrue(loaded.getItem(0).is(Items.DIAMOND)
				&& loaded.getItem(0).getCount() == 7, "cargo survives reload");
		h.assertValueEqual(loaded.hullHealth(), 23.0F, "hull damage survives reload");

		// Rewrite the save into the legacy format: an old ship must convert to a
		// fitted skiff and return its obsolete extras exactly once.
		save.remove("SailingHull");
		// With both modern keys gone, the save carries only the old flags: a hold with count 2, a
		// sail, a raised sail and a mounted stone stack.
		save.remove("SailingFacilities");
		save.putBoolean("HasInstalledChest", true);
		save.putInt("InstalledChestCount", 2);
		save.putBoolean("HasInstalledSail", true);
		save.putBoolean("SailRaised", true);
		save.put("MountedWaystone", new ItemStack(Items.STONE).save(level.registryAccess()));
		// The loaded boat must still report SKIFF although it was created as a LARGE_METAL_BOAT,
		// so its kind comes from the converted save data rather than the entity type.
		SailingBoatEntity upgraded = ModEntities.LARGE_METAL_BOAT.get().create(level);
		upgraded.load(save);
		h.assertTrue(upgraded.kind() == SailingBoatKind.SKIFF
				&& upgraded.hasInstalledChest() && upgraded.has(SailingFacility.HELM)
				&& upgraded.isSailRaised(), "old ship converts to a fitted skiff");
		h.assertTrue(upgraded.getItem(0).is(Items.DIAMOND), "legacy cargo retained");
		// LegacyBoatReturns is read as a list of compound tags (NBT type 10); exactly two entries
		// are expected, the extra chest and the mounted stone.
		h.assertValueEqual(upgraded.saveWithoutId(new CompoundTag())
				.getList("LegacyBoatReturns", 10).size(), 2,
				"obsolete extra chest and mounted item are returned once");

		// Fill the raft's utility capacity with a salvaging hook; a cannon must then
		// be refused on the raft but allowed on a skiff.
		builder.setGameMode(GameType.CREATIVE);
		builder.setItemInHand(InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.BOAT_SALVAGING_HOOK.get()));
		// This install goes onto the raft that already carries a helm, cargo hold and sail.
		boat.interact(builder, InteractionHand.MAIN_HAND);
		h.assertFalse(ShipbuildingAccess.canInstallFacility(builder, boat,
				SailingFacility.CANNON), "a raft cannot fit a cannon alongside its salvaging hook");
		SailingBoatEntity skiff = ModEntities.SKIFF.get().create(level);
		h.assertTrue(skiff.kind() == SailingBoatKind.SKIFF
				&& ShipbuildingAccess.canInstallFacility(builder, skiff,
				SailingFacility.CANNON), "skiff has utility capacity");
		DwarfMulticannonEntity mounted = ModEntities.DWARF_MULTICANNON.get().create(level);
		// Slot 1 is the mount index; copying the cannon through save/load into a second entity
		// checks that the sailing-cannon flag, the skiff link and the slot survive.
		mounted.mountOn(skiff, 1);
		DwarfMulticannonEntity cannon = ModEntities.DWARF_MULTICANNON.get().create(level);
		cannon.load(mounted.saveWithoutId(new CompoundTag()));
		h.assertTrue(cannon.isSailingCannon() && cannon.isMountedTo(skiff)
				&& cannon.mountSlot() == 1, "cannon identity and boat attachment persist");
		h.succeed();
	}

	/**
	 * Checks each fixed recipe by id, then that creative search lists every wood's boats and parts
	 * and hides the retired bronze boat and its recipe.
	 */
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void boatCraftingAndCatalog(GameTestHelper h) {
		// Patterns read row by row: " S PHP K " puts string at top centre, plank, hull, plank
		// across the middle, and the keel at bottom centre.
		craft(h, "raft", " S PHP K ", Map.of('S', "minecraft:string",
				'P', "anotherscape:plank", 'H', "anotherscape:wooden_boat_hull",
				'K', "anotherscape:wooden_boat_keel"));
		craft(h, "skiff", "PSP H PKP", Map.of('S', "anotherscape:iron_nails",
				'P', "anotherscape:plank", 'H', "anotherscape:wooden_boat_hull",
				'K', "anotherscape:wooden_boat_keel"));
		craft(h, "sloop", "PSPPHPPKP", Map.of('S', "anotherscape:steel_nails",
				'P', "anotherscape:plank", 'H', "anotherscape:wooden_boat_hull",
				'K', "anotherscape:wooden_boat_keel"));
		craft(h, "boat_helm", " S PSP P ", Map.of('S', "minecraft:stick",
				'P', "minecraft:oak_planks"));
		craft(h, "boat_sail", " WWSWWS R", Map.of('S', "minecraft:stick",
				'W', "minecraft:white_wool", 'R', "minecraft:string"));
		craft(h, "boat_cargo_hold", "PNPPCP   ", Map.of('P', "minecraft:oak_planks",
				'N', "anotherscape:bronze_nails", 'C', "minecraft:chest"));
		craft(h, "boat_salvaging_hook", "IRI SRPPI", Map.of('I', "anotherscape:bronze_bar",
				'R', "minecraft:chain", 'S', "minecraft:stick", 'P', "minecraft:oak_planks"));
		craft(h, "boat_cannon", "BBBB BPNP", Map.of('B', "anotherscape:bronze_bar",
				'P', "anotherscape:oak_plank", 'N', "anotherscape:iron_nails"));
		ServerLevel level = h.getLevel();
		// Rebuilds creative tab contents for this level's enabled features and registries so
		// searchTab reflects current items; the false argument leaves operator-only entries out.
		CreativeModeTabs.tryRebuildTabContents(level.enabledFeatures(), false,
				level.registryAccess());
		// Hull, keel and plank checks repeat for every kind even though they depend only on the
		// wood.
		for (SailingBoatKind kind : SailingBoatKind.values()) {
			for (SailingWood wood : SailingWood.values()) {
				h.assertTrue(CreativeModeTabs.searchTab().contains(wood.boatStack(kind)),
						"wood boat visible in creative search: " + wood + "/" + kind);
				h.assertTrue(CreativeModeTabs.searchTab()
						.contains(new ItemStack(ModItems.sailingPart(wood.hull()))),
						"hull in creative search");
				h.assertTrue(CreativeModeTabs.searchTab()
						.contains(new ItemStack(ModItems.sailingPart(wood.keel()))),
						"keel in creative search");
				h.assertTrue(CreativeModeTabs.searchTab().contains(new ItemStack(
						BuiltInRegistries.ITEM.get(
								ResourceLocation.parse("anotherscape:" + wood.plankId())))),
						"plank in creative search");
			}
		}
		h.assertFalse(CreativeModeTabs.searchTab()
				.contains(new ItemStack(ModItems.BRONZE_BOAT.get())),
				"retired metal boats hidden");
		// byKey gives an empty Optional when no recipe has that id.
		h.assertTrue(level.getRecipeManager().byKey(
				ResourceLocation.parse("anotherscape:bronze_boat")).isEmpty(),
				"retired boat recipe absent");
		h.succeed();
	}

	/**
	 * For each wood, crafts planks, hull, keel and all three boat kinds, checks stack components,
	 * launched parts, starting health, save/load of material and half damage, and the launch rule;
	 * finally shows that a hull and keel of different woods match no recipe.
	 */
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void allWoodenBoatsCraftWithMatchingParts(GameTestHelper h) {
		// Indexed by wood ordinal, so each SailingWood constant's position picks its hull nail
		// material; an eighth wood would throw ArrayIndexOutOfBoundsException.
		String[] nameMaterial = { "bronze", "iron", "steel", "mithril",
			"adamantite", "rune", "dragon" };
		FakePlayer crafter = new FakePlayer(h.getLevel(),
				new GameProfile(UUID.randomUUID(), "ApprenticeShipwright"));
		crafter.setGameMode(GameType.SURVIVAL);
		for (SailingWood wood : SailingWood.values()) {
			String plank = "anotherscape:" + wood.plankId();
			String logs = "anotherscape:" + wood.logsId();
			// A single log in the top-left cell must match the wood's plank recipe.
			craft(h, wood.plankId(), "L        ", Map.of('L', logs));
			craft(h, wood.hull().id(), "P PPNPPPP", Map.of('P', plank,
					'N', "anotherscape:" + nameMaterial[wood.ordinal()] + "_nails"));
			craft(h, wood.keel().id(), "P PLLL   ", Map.of('P', plank, 'L', logs));
			for (SailingBoatKind kind : SailingBoatKind.values()) {
				// WOODEN boats keep the bare kind id such as "raft"; every other wood prefixes its
				// own id and an underscore.
				String id = wood == SailingWood.WOODEN ? kind.id
						: wood.id + "_" + kind.id;
				String pattern = switch (kind) {
					case RAFT -> " S PHP K ";
					case SKIFF -> "PSP H PKP";
					case SLOOP -> "PSPPHPPKP";
				};
				// Rafts take string, skiffs iron nails and sloops steel nails, whatever the wood.
				String fastening = kind == SailingBoatKind.RAFT ? "minecraft:string"
						: "anotherscape:" + (kind == SailingBoatKind.SKIFF ? "iron" : "steel")
						+ "_nails";
				// The recipe id varies by wood, but the result item is always the kind's own item,
				// such as anotherscape:skiff, so the wood must travel in the stack's components,
				// which the next assertion compares.
				ItemStack result = craft(h, id, pattern, Map.of(
						'P', plank, 'H', "anotherscape:" + wood.hull().id(),
						'K', "anotherscape:" + wood.keel().id(), 'S', fastening),
						kind.id);
				h.assertTrue(ItemStack.isSameItemSameComponents(result,
						wood.boatStack(kind)), "recipe preserves material, name, and icon: " + id);

				MetalBoatItem item = (MetalBoatItem) result.getItem();
				SailingBoatEntity boat = item.createBoat(h.getLevel(), result);
				h.assertTrue(boat.kind() == kind
						&& boat.part(SailingFacility.HULL) == wood.hull()
						&& boat.part(SailingFacility.KEEL) == wood.keel(),
						"crafted parts installed when launched: " + id);
				h.assertValueEqual(boat.hullHealth(), boat.maxHullHealth(),
						"new boat starts at full tier health");
				// Example: a sloop at 300 health is set to 150 and must come back at 150 after
				// loading.
				boat.setHullHealth(boat.maxHullHealth() / 2.0F);
				// The target boat is made from a bare stack, so the hull and keel checked below
				// must come from the saved data.
				SailingBoatEntity loaded = item.createBoat(h.getLevel(), new ItemStack(item));
				loaded.load(boat.saveWithoutId(new CompoundTag()));
				h.assertTrue(loaded.part(SailingFacility.HULL) == wood.hull()
						&& loaded.part(SailingFacility.KEEL) == wood.keel(),
						"material survives save/load: " + id);
				h.assertValueEqual(loaded.hullHealth(), loaded.maxHullHealth() / 2.0F,
						"save/load preserves hull damage");
				// For this fresh survival crafter only the WOODEN raft may launch; every other
				// wood or kind must be refused.
				h.assertTrue(ShipbuildingAccess.canLaunch(crafter, kind, wood)
						== (wood == SailingWood.WOODEN && kind == SailingBoatKind.RAFT),
						"launch checks material and boat levels: " + id);
				boat.discard();
				loaded.discard();
			}
		}
		crafter.discard();

		craft(h, "oak_boat_hull", "P PPNPPPP", Map.of(
				'P', "anotherscape:oak_plank", 'N', "anotherscape:iron_nails"));
		// Laid out as the raft pattern but with an oak hull and a WOODEN keel, so a match would
		// mean recipes do not pair hull and keel by wood.
		List<ItemStack> mismatch = List.of(ItemStack.EMPTY,
				new ItemStack(Items.STRING), ItemStack.EMPTY,
				new ItemStack(ModItems.OAK_PLANK.get()),
				new ItemStack(ModItems.sailingPart(SailingWood.OAK.hull())),
				new ItemStack(ModItems.OAK_PLANK.get()), ItemStack.EMPTY,
				new ItemStack(ModItems.sailingPart(SailingWood.WOODEN.keel())),
				ItemStack.EMPTY);
		h.assertTrue(h.getLevel().getRecipeManager().getRecipesFor(RecipeType.CRAFTING,
				CraftingInput.of(3, 3, mismatch), h.getLevel()).isEmpty(),
				"different wood hull and keel cannot be mixed");
		h.succeed();
	}

	/**
	 * Loads a crafted raft's data into a bare raft, shows that shift-clicking with its own hull or
	 * keel cannot strip them, then destroys it and counts the drops two ticks later.
	 */
	@GameTest(template = "pvm_empty", timeoutTicks = 200)
	public static void craftedStructureCannotDuplicateBoats(GameTestHelper h) {
		ServerLevel level = h.getLevel();
		ItemStack stack = SailingWood.WOODEN.boatStack(SailingBoatKind.RAFT);
		SailingBoatEntity source = ((MetalBoatItem) ModItems.RAFT.get()).createBoat(level, stack);
		SailingBoatEntity boat = ((MetalBoatItem) ModItems.RAFT.get())
				.createBoat(level, new ItemStack(ModItems.RAFT.get()));
		// Copying the data of a boat built from the crafted stack gives the placed boat the same
		// installed parts as a crafted one.
		boat.load(source.saveWithoutId(new CompoundTag()));
		source.discard();
		boat.setPos(h.absoluteVec(new Vec3(16, 5, 16)));
		level.addFreshEntity(boat);
		FakePlayer builder = new FakePlayer(level,
				new GameProfile(UUID.randomUUID(), "StructuralShipwright"));
		builder.setGameMode(GameType.SURVIVAL);
		// Shift held with a part in hand is the removal attempt; each part stack has one item, so
		// a count of 1 afterwards means nothing was taken or added.
		builder.setShiftKeyDown(true);
		for (SailingPart part : List.of(SailingWood.WOODEN.hull(), SailingWood.WOODEN.keel())) {
			builder.setItemInHand(InteractionHand.MAIN_HAND,
					new ItemStack(ModItems.sailingPart(part)));
			boat.interact(builder, InteractionHand.MAIN_HAND);
			h.assertTrue(boat.part(part.facility()) == part,
					"cannot strip essential structure from a crafted boat");
			h.assertValueEqual(builder.getMainHandItem().getCount(), 1,
					"blocked removal consumes nothing");
		}
		// The search box is taken before the boat is discarded and inflated by four blocks each
		// way to catch scattered drops.
		AABB spawned = boat.getBoundingBox().inflate(4);
		boat.setHullHealth(0.0F);
		boat.destroy(level.damageSources().generic());
		boat.discard();
		// The two-tick delay gives the spawned item entities time to appear in the level before
		// they are counted.
		h.runAfterDelay(2L, () -> {
			List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, spawned);
			h.assertValueEqual(drops.stream().filter(item -> item.getItem()
					.is(ModItems.sailingPart(SailingWood.WOODEN.hull())))
					.mapToInt(item -> item.getItem().getCount()).sum(), 1, "one hull returned");
			h.assertValueEqual(drops.stream().filter(item -> item.getItem()
					.is(ModItems.sailingPart(SailingWood.WOODEN.keel())))
					.mapToInt(item -> item.getItem().getCount()).sum(), 1, "one keel returned");
			// Only the hull and keel may come back, with no MetalBoatItem stack, so destroying a
			// crafted boat cannot yield both its parts and a whole boat.
			h.assertFalse(drops.stream().anyMatch(item -> item.getItem().getItem() instanceof MetalBoatItem),
					"no extra bare boat returned alongside structural parts");
			drops.forEach(Entity::discard);
			builder.discard();
			h.succeed();
		});
	}

	/**
	 * Shorthand for recipes whose result item id equals the recipe id.
	 */
	private static ItemStack craft(GameTestHelper h, String id, String pattern,
			Map<Character, String> ingredients) {
		return craft(h, id, pattern, ingredients, id);
	}

	/**
	 * Builds a 3x3 grid from the pattern in row order, spaces as empty cells and every other
	 * character looked up in ingredients as a registry id; asserts exactly one crafting recipe
	 * matches, that its id is anotherscape:id, and that the assembled stack is
	 * anotherscape:resultId.
	 */
	private static ItemStack craft(GameTestHelper h, String id, String pattern,
			Map<Character, String> ingredients, String resultId) {
		List<ItemStack> cells = new ArrayList<>();
		for (char key : pattern.toCharArray()) {
			cells.add(key == ' ' ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(
					ResourceLocation.parse(ingredients.get(key)))));
		}
		CraftingInput input = CraftingInput.of(3, 3, cells);
		List<RecipeHolder<CraftingRecipe>> matches = h.getLevel().getRecipeManager()
				.getRecipesFor(RecipeType.CRAFTING, input, h.getLevel());
		// Any count other than one fails here, which also catches overlapping recipes that would
		// make crafting ambiguous.
		h.assertValueEqual(matches.size(), 1, id + " has an unambiguous recipe");
		h.assertValueEqual(matches.getFirst().id(),
				ResourceLocation.parse("anotherscape:" + id), id + " recipe");
		// assemble builds the result with whatever components the recipe sets, such as a boat's
		// wood.
		ItemStack result = matches.getFirst().value().assemble(input,
				h.getLevel().registryAccess());
		h.assertTrue(result.is(BuiltInRegistries.ITEM.get(
				ResourceLocation.parse("anotherscape:" + resultId))), id + " result");
		return result;
	}
}
