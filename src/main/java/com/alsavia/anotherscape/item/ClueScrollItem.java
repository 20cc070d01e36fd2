/*
 * Implements a single-stack treasure-trail scroll whose progress (current stage and objective id)
 * lives in a nested compound inside the stack's custom data, so each scroll advances on its own.
 * Right-clicking on the server resolves or lazily rolls an objective, then either completes it
 * (condition objectives) or prints the clue and its checklist. Action objectives (emote, dig,
 * search) are instead completed through handleAction and handleSearch, which scan the whole
 * inventory for a scroll whose active step matches. Every change is made on a copied tag and only
 * becomes visible once save writes it back; the last stage yields a reward casket.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class ClueScrollItem extends Item {
	private static final String ROOT = "AnotherscapeClue";
	private static final String STAGE = "Stage";
	private static final String OBJECTIVE = "Objective";

	/**
	 * Fixes step count, display name, the reward casket and which catalog steps this scroll may
	 * roll.
	 */
	private final ClueTier tier;

	public ClueScrollItem(ClueTier tier, Properties properties) {
		super(properties.stacksTo(1));
		this.tier = tier;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The client only reports success; the objective roll and any stage change happen on the
		// server alone.
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResultHolder.success(stack);
		}

		CompoundTag root = root(stack);
		Objective objective = objective(root, serverPlayer);
		int stage = stage(root);

		// Action objectives keep the default satisfied() of false and are skipped here, so
		// right-clicking only ever shows their checklist; they advance through handleAction.
		if (objective.actionStep().isEmpty() && objective.satisfied(serverPlayer)) {
			completeStep(stack, root, serverPlayer, objective, stage);
			// The hand is read again because finishing the last stage in survival shrinks the
			// scroll away.
			return InteractionResultHolder.consume(serverPlayer.getItemInHand(hand));
		}

		showClue(serverPlayer, stage, objective);
		// Persists an objective that objective() may have just rolled, so the clue shown stays the
		// same on the next read.
		save(stack, root);
		return InteractionResultHolder.consume(stack);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		CompoundTag root = root(stack);
		// Same clamp as stage(); a missing tag reads as 0, and with 3 steps a stored 7 becomes 2,
		// shown as "Step 3/3".
		int stage = Math.max(0, Math.min(tier.steps() - 1, root.getInt(STAGE)));
		String objectiveId = root.getString(OBJECTIVE);
		// Nothing is rolled or saved here, so a fresh scroll shows the first-clue prompt until it
		// is used on the server.
		Objective objective = Objective.byId(objectiveId);

		tooltip.add(Component.literal(tier.displayName() + " Treasure Trail - Step " + (stage + 1) + "/" + tier.steps())
				.withStyle(ChatFormatting.GOLD));
		tooltip.add(Component.literal("Each scroll has its own progress.").withStyle(ChatFormatting.DARK_GRAY));
		tooltip.add(Component.literal(objective == null ? "Right-click to reveal your first clue." : objective.hint())
				.withStyle(ChatFormatting.GRAY));
		if (objective != null) {
			objective.actionStep().ifPresent(step -> appendActionTooltip(tooltip, step));
		}
	}

	/**
	 * Returns the scroll's current action step, or empty for non-scroll stacks, unrolled or
	 * unknown objectives, condition objectives, and steps this tier does not accept.
	 */
	public static Optional<ClueStepCatalog.Step> activeActionStep(ItemStack stack) {
		if (!(stack.getItem() instanceof ClueScrollItem clue)) {
			return Optional.empty();
		}
		Objective objective = Objective.byId(root(stack).getString(OBJECTIVE));
		return objective == null ? Optional.empty() : objective.actionStep()
				.filter(step -> step.availableFor(clue.tier));
	}

	public static List<ClueStepCatalog.Step> activeActionSteps(Player player) {
		// The linked set drops repeated steps from several scrolls while keeping inventory slot
		// order; the returned copy cannot be modified.
		LinkedHashSet<ClueStepCatalog.Step> steps = new LinkedHashSet<>();
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			activeActionStep(player.getInventory().getItem(slot)).ifPresent(steps::add);
		}
		return List.copyOf(steps);
	}

	/**
	 * Lists the catalog ids of action-backed objectives in enum declaration order.
	 */
	static List<String> registeredActionObjectiveIds() {
		return Arrays.stream(Objective.values())
				.flatMap(objective -> objective.actionStep().stream())
				.map(ClueStepCatalog.Step::id)
				.toList();
	}

	public static ActionOutcome handleAction(
			ServerPlayer player,
			ClueStepCatalog.Action action,
			String emoteId,
			BlockPos actionPos) {
		// A search object id of -1 is passed for non-search actions, where the object id is never
		// checked.
		return handleAction(player, action, emoteId, -1, actionPos);
	}

	public static ActionOutcome handleSearch(ServerPlayer player, int objectId, BlockPos actionPos) {
		return handleAction(player, ClueStepCatalog.Action.SEARCH, "", objectId, actionPos);
	}

	private static ActionOutcome handleAction(
			ServerPlayer player,
			ClueStepCatalog.Action action,
			String emoteId,
			int searchObjectId,
			BlockPos actionPos) {
		// A player can carry several independent scrolls. Try every matching active
		// step before reporting failure, but never advance a scroll until its
		// location and equipment checks are satisfied.
		String feedback = null;
		// Stops at the first scroll that passes every check, so one action advances at most one
		// scroll.
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (!(stack.getItem() instanceof ClueScrollItem clue)) {
				continue;
			}

			CompoundTag root = root(stack);
			Objective objective = Objective.byId(root.getString(OBJECTIVE));
			ClueStepCatalog.Step step = objective == null
					? null
					: objective.actionStep().orElse(null);
			// A stored objective id that no longer matches any constant gives null here and the
			// scroll is skipped, not rerolled.
			if (step == null || step.action() != action || !step.availableFor(clue.tier)) {
				continue;
			}
			if (
				action == ClueStepCatalog.Action.EMOTE && !step.acceptsEmote(emoteId)
					|| action == ClueStepCatalog.Action.SEARCH && !step.acceptsSearchObject(searchObjectId)
			) {
				continue;
			}

			// Null means dimension, location box and equipment all passed.
			String failure = actionFailure(player, step, actionPos);
			if (failure == null) {
				clue.completeStep(stack, root, player, objective, clue.stage(root));
				// Pushes the rewritten or shrunk stack and any casket to the client at once.
				player.containerMenu.broadcastChanges();
				return ActionOutcome.COMPLETED;
			}
			// Only the first scroll's failure is reported, giving the player one message even with
			// many matching scrolls.
			if (feedback == null) {
				feedback = failure;
			}
		}
		if (feedback != null) {
			player.sendSystemMessage(Component.literal(feedback).withStyle(ChatFormatting.RED));
			return ActionOutcome.INCOMPLETE;
		}
		// IGNORED means no scroll had a matching step, so no message is sent.
		return ActionOutcome.IGNORED;
	}

	/**
	 * Lets callers tell an unrelated action (IGNORED) from a matching one that failed a check
	 * (INCOMPLETE) or advanced a scroll (COMPLETED).
	 */
	public enum ActionOutcome {
		IGNORED,
		INCOMPLETE,
		COMPLETED
	}

	/**
	 * Rolls a random objective for this tier when none is stored or the stored id is unknown,
	 * writing it into the given copy only; callers must save it.
	 */
	private Objective objective(CompoundTag root, ServerPlayer player) {
		Objective objective = Objective.byId(root.getString(OBJECTIVE));
		if (objective == null) {
			// Never empty: the eight condition objectives pass isAvailableFor for every tier.
			List<Objective> available = Objective.availableFor(tier);
			objective = available.get(player.getRandom().nextInt(available.size()));
			root.putString(OBJECTIVE, objective.id());
		}
		return objective;
	}

	private static Objective nextObjective(ServerPlayer player, Objective previous, ClueTier tier) {
		List<Objective> available = Objective.availableFor(tier);
		Objective next = available.get(player.getRandom().nextInt(available.size()));
		// Avoids repeating the objective just solved by stepping to the next index, wrapping; with
		// 3 choices and the previous at index 2, the pick moves to index 0.
		if (next == previous && available.size() > 1) {
			next = available.get((available.indexOf(next) + 1) % available.size());
		}
		return next;
	}

	/**
	 * Clamps the stored stage into 0..steps-1, so a corrupt or oversized value cannot skip to the
	 * reward.
	 */
	private int stage(CompoundTag root) {
		return Math.max(0, Math.min(tier.steps() - 1, root.getInt(STAGE)));
	}

	private void completeStep(ItemStack stack, CompoundTag root, ServerPlayer player, Objective completed, int currentStage) {
		int nextStage = currentStage + 1;
		// Passing null as the player means no listener is excluded, so the player hears the chime
		// too.
		player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.35F);
		// Example with 3 steps: stage 2 gives nextStage 3, so the trail ends here.
		if (nextStage >= tier.steps()) {
			if (player.isCreative()) {
				// In creative the scroll is reset to stage 0 with no objective and kept, so it can
				// be rerun; in survival it is consumed and never saved.
				root.putInt(STAGE, 0);
				root.remove(OBJECTIVE);
				save(stack, root);
			} else {
				stack.shrink(1);
			}
			// A full inventory drops the casket at the player instead of losing it.
			giveOrDrop(player, new ItemStack(ModItems.rewardCasket(tier).get()));
			player.sendSystemMessage(Component.literal(
				tier.displayName() + " Treasure Trail complete! You found a matching reward casket."
			).withStyle(ChatFormatting.GOLD));
			return;
		}

		// The stage and new objective are written together in one save, so the scroll is never
		// left with an advanced stage and the old objective.
		Objective next = nextObjective(player, completed, tier);
		root.putInt(STAGE, nextStage);
		root.putString(OBJECTIVE, next.id());
		save(stack, root);
		player.sendSystemMessage(Component.literal("Clue step solved. Next: " + next.hint())
			.withStyle(ChatFormatting.GREEN));
	}

	private void showClue(ServerPlayer player, int stage, Objective objective) {
		player.sendSystemMessage(Component.literal(
			tier.displayName() + " clue " + (stage + 1) + "/" + tier.steps() + ": " + objective.hint()
		).withStyle(ChatFormatting.YELLOW));

		// Condition objectives have no action step and show only the hint line above.
		objective.actionStep().ifPresent(step -> {
			player.sendSystemMessage(Component.literal(
				"[ ] Location: " + step.location().name()
					+ " - marked " + step.location().diameterTiles() + "x" + step.location().diameterTiles()
					+ " OSRS-tile box"
			).withStyle(ChatFormatting.AQUA));
			switch (step.action()) {
				case EMOTE -> {
					player.sendSystemMessage(Component.literal("[ ] Emote: " + displayEmote(step.emoteId()))
						.withStyle(ChatFormatting.GOLD));
					player.sendSystemMessage(Component.literal("[ ] Wear: " + equipmentNames(step))
						.withStyle(ChatFormatting.GRAY));
				}
				case DIG -> player.sendSystemMessage(Component.literal("[ ] Right-click the ground with any shovel.")
					.withStyle(ChatFormatting.GRAY));
				case SEARCH -> player.sendSystemMessage(Component.literal(
					"[ ] Search the marked " + step.searchTarget().displayName() + " by right-clicking it."
				).withStyle(ChatFormatting.GREEN));
			}
		});
	}

	/**
	 * Tooltip version of the checklist, with one line per required worn item instead of a joined
	 * list.
	 */
	private static void appendActionTooltip(List<Component> tooltip, ClueStepCatalog.Step step) {
		tooltip.add(Component.literal(
			"[ ] Location: " + step.location().name()
				+ " (marked " + step.location().diameterTiles() + "x" + step.location().diameterTiles() + " tile box)"
		).withStyle(ChatFormatting.AQUA));
		switch (step.action()) {
			case EMOTE -> {
				tooltip.add(Component.literal("[ ] Emote: " + displayEmote(step.emoteId())).withStyle(ChatFormatting.GOLD));
				for (ClueStepCatalog.EquipmentRequirement requirement : step.equipment()) {
					tooltip.add(Component.literal("[ ] Wear: " + requirement.displayName()).withStyle(ChatFormatting.DARK_GRAY));
				}
			}
			case DIG -> tooltip.add(Component.literal("[ ] Right-click ground with any shovel").withStyle(ChatFormatting.DARK_GRAY));
			case SEARCH -> tooltip.add(Component.literal("[ ] Search the marked " + step.searchTarget().displayName())
				.withStyle(ChatFormatting.GREEN));
		}
	}

	/**
	 * Checks run in a fixed order, dimension, then location, then equipment, so the message names
	 * the first unmet requirement.
	 */
	private static String actionFailure(ServerPlayer player, ClueStepCatalog.Step step, BlockPos actionPos) {
		if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
			return "This clue action must be performed in the explorable OSRS world.";
		}
		// Without an explicit action position the player's own block is tested.
		BlockPos checkedPos = actionPos == null ? player.blockPosition() : actionPos;
		int osrsX = OsrsMapData.osrsX(checkedPos.getX());
		// The OSRS Y coordinate is derived from the Minecraft Z axis, as the map is laid flat.
		int osrsY = OsrsMapData.osrsY(checkedPos.getZ());
		if (!step.acceptsAction(step.action(), osrsX, osrsY)) {
			return "That is the right action, but move inside the marked clue box at " + step.location().name()
				+ ". The entire " + step.location().diameterTiles() + "x"
				+ step.location().diameterTiles() + " tile area counts.";
		}
		List<String> missing = missingEquipment(player, step);
		return missing.isEmpty() ? null : "Correct place. Equip: " + String.join(", ", missing) + ".";
	}

	/**
	 * Collects the registry id of whatever is worn in each slot the step requires, then maps the
	 * requirements the step reports as missing to their display names.
	 */
	private static List<String> missingEquipment(ServerPlayer player, ClueStepCatalog.Step step) {
		EnumMap<ClueStepCatalog.EquipmentSlot, String> equippedIds = new EnumMap<>(ClueStepCatalog.EquipmentSlot.class);
		for (ClueStepCatalog.EquipmentRequirement requirement : step.equipment()) {
			ItemStack equipped = player.getItemBySlot(equipmentSlot(requirement.slot()));
			// An empty slot still yields the registry key of the empty item, so each required slot
			// gets an entry.
			ResourceLocation equippedId = BuiltInRegistries.ITEM.getKey(equipped.getItem());
			equippedIds.put(requirement.slot(), equippedId.toString());
		}
		return step.missingEquipment(equippedIds).stream()
			.map(ClueStepCatalog.EquipmentRequirement::displayName)
			.toList();
	}

	/**
	 * The switch covers each of the four catalog slots, each mapped to the vanilla armour slot of
	 * the same name.
	 */
	private static EquipmentSlot equipmentSlot(ClueStepCatalog.EquipmentSlot slot) {
		return switch (slot) {
			case HEAD -> EquipmentSlot.HEAD;
			case CHEST -> EquipmentSlot.CHEST;
			case LEGS -> EquipmentSlot.LEGS;
			case FEET -> EquipmentSlot.FEET;
		};
	}

	private static String equipmentNames(ClueStepCatalog.Step step) {
		return String.join(", ", step.equipment().stream()
			.map(ClueStepCatalog.EquipmentRequirement::displayName).toList());
	}

	/**
	 * Turns an underscore id into title-cased words, e.g. "party_dance" becomes "Party Dance";
	 * empty parts from doubled underscores are skipped and the rest of each word keeps its case.
	 */
	private static String displayEmote(String id) {
		String[] words = id.split("_");
		StringBuilder display = new StringBuilder();
		for (String word : words) {
			if (word.isBlank()) {
				continue;
			}
			if (!display.isEmpty()) {
				display.append(' ');
			}
			display.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return display.toString();
	}

	/**
	 * Scans every inventory slot, returning on the first diamond or emerald found.
	 */
	private static boolean ownsGem(Player player) {
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.is(Items.DIAMOND) || stack.is(Items.EMERALD)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works on a copy of the custom data; a missing compound comes back as a new empty tag, so
	 * edits stay detached from the stack until save.
	 */
	private static CompoundTag root(ItemStack stack) {
		CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return custom.getCompound(ROOT);
	}

	/**
	 * Re-reads the current custom data and replaces only this compound, keeping any other keys in
	 * the tag.
	 */
	private static void save(ItemStack stack, CompoundTag root) {
		CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		custom.put(ROOT, root);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
	}

	private static void giveOrDrop(Player player, ItemStack stack) {
		if (!player.getInventory().add(stack)) {
			player.drop(stack, false);
		}
	}

	/**
	 * Condition constants override satisfied(); action constants keep the default of false and
	 * carry a catalog step supplying their id and hint.
	 */
	private enum Objective {
		HIGH_GROUND("high_ground", "Reach the world above Y 110.") {
			@Override
			boolean satisfied(ServerPlayer player) {
				return player.getY() >= 110.0D;
			}
		},
		DEEP_BELOW("deep_below", "Descend to Y 20 or lower.") {
			@Override
			boolean satisfied(ServerPlayer player) {
				return player.getY() <= 20.0D;
			}
		},
		/**
		 * Compares the dimension key against the vanilla Nether key.
		 */
		NETHER_TRIP("nether_trip", "Read this clue while standing in the Nether.") {
			@Override
			boolean satisfied(ServerPlayer player) {
				return player.level().dimension() == Level.NETHER;
			}
		},
		GIELINOR_TRIP("gielinor_trip", "Read this clue inside the explorable OSRS world.") {
			@Override
			boolean satisfied(ServerPlayer player) {
				ResourceLocation id = player.level().dimension().location();
				// Matches the dimension by namespace and path strings rather than by a dimension
				// key.
				return id.getNamespace().equals("anotherscape") && id.getPath().equals("osrs_world");
			}
		},
		TAKE_A_DIP("take_a_dip", "Read this clue while swimming in water.") {
			@Override
			boolean satisfied(ServerPlayer player) {
				return player.isInWater();
			}
		},
		MOONLIGHT("moonlight", "Read this clue outdoors at night.") {
			@Override
			boolean satisfied(ServerPlayer player) {
				// Needs night and open sky at the player's block; standing under any cover fails.
				return player.level().isNight() && player.level().canSeeSky(player.blockPosition());
			}
		},
		FORTUNE("fortune", "Carry at least 5,000 GP in your Coin Pouch.") {
			@Override
			boolean satisfied(ServerPlayer player) {
				// Counts only coins held in the pouch, not loose items.
				return CoinPouchData.carried(player) >= 5_000L;
			}
		},
		PRECIOUS_STONE("precious_stone", "Carry a diamond or emerald in your inventory.") {
			@Override
			boolean satisfied(ServerPlayer player) {
				return ownsGem(player);
			}
		},

		// Action steps backed by the clue step catalog.
		WAVE_LUMBRIDGE_BRONZE(action("wave_lumbridge_bronze")),
		DIG_LUMBRIDGE_CASTLE(action("dig_lumbridge_castle")),
		DIG_DRAYNOR_VILLAGE(action("dig_draynor_village")),
		DIG_AL_KHARID(action("dig_al_kharid")),
		SEARCH_LUMBRIDGE_DRAWERS(action("search_lumbridge_drawers")),
		CHEER_VARROCK_IRON(action("cheer_varrock_iron")),
		DIG_VARROCK_SOUTH(action("dig_varrock_south")),
		DIG_PORT_SARIM(action("dig_port_sarim")),
		DIG_RIMMINGTON(action("dig_rimmington")),
		SEARCH_VARROCK_DRESSER(action("search_varrock_dresser")),
		SALUTE_FALADOR_STEEL(action("salute_falador_steel")),
		DIG_DRAYNOR_MANOR(action("dig_draynor_manor")),
		DIG_CRAFTING_GUILD(action("dig_crafting_guild")),
		DIG_EDGEVILLE_MONASTERY(action("dig_edgeville_monastery")),
		SEARCH_FALADOR_DRAWERS(action("search_falador_drawers")),
		THINK_DRAYNOR_MITHRIL(action("think_draynor_mithril")),
		DIG_CATHERBY_BEACH(action("dig_catherby_beach")),
		DIG_SEERS_VILLAGE(action("dig_seers_village")),
		DIG_YANILLE(action("dig_yanille")),
		SEARCH_DRAYNOR_WARDROBE(action("search_draynor_wardrobe")),
		PARTY_DANCE_ARDOUGNE_ADAMANT(action("party_dance_ardougne_adamant")),
		DIG_MUSA_POINT(action("dig_musa_point")),
		DIG_RELLEKKA(action("dig_rellekka")),
		DIG_CANIFIS(action("dig_canifis")),
		SEARCH_ARDOUGNE_DRESSER(action("search_ardougne_dresser")),
		SMOOTH_DANCE_GRAND_EXCHANGE_RUNE(action("smooth_dance_grand_exchange_rune")),
		DIG_TROLLHEIM(action("dig_trollheim")),
		DIG_KOUREND_CASTLE(action("dig_kourend_castle")),
		DIG_FOSSIL_ISLAND_CAMP(action("dig_fossil_island_camp")),
		SEARCH_GRAND_EXCHANGE_WARDROBE(action("search_grand_exchange_wardrobe"));

		private final String id;
		private final String hint;
		/**
		 * Null for condition objectives; actionStep() wraps it as an Optional.
		 */
		private final ClueStepCatalog.Step actionStep;

		Objective(String id, String hint) {
			this.id = id;
			this.hint = hint;
			this.actionStep = null;
		}

		Objective(ClueStepCatalog.Step actionStep) {
			this.id = actionStep.id();
			this.hint = actionStep.hint();
			this.actionStep = actionStep;
		}

		String id() {
			return id;
		}

		String hint() {
			return hint;
		}

		boolean satisfied(ServerPlayer player) {
			return false;
		}

		Optional<ClueStepCatalog.Step> actionStep() {
			return Optional.ofNullable(actionStep);
		}

		/**
		 * Condition objectives suit every tier; action objectives defer to their step's own tier
		 * check.
		 */
		boolean isAvailableFor(ClueTier tier) {
			return actionStep == null || actionStep.availableFor(tier);
		}

		static List<Objective> availableFor(ClueTier tier) {
			return Arrays.stream(values())
				.filter(objective -> objective.isAvailableFor(tier))
				.toList();
		}

		static Objective byId(String id) {
			if (id == null || id.isBlank()) {
				return null;
			}
			// Ids are matched in lower case, so stored values differing only in case still
			// resolve; null, blank or unknown ids give null.
			String normalized = id.toLowerCase(Locale.ROOT);
			return Arrays.stream(values())
				.filter(value -> value.id.equals(normalized))
				.findFirst()
				.orElse(null);
		}

		/**
		 * Runs while the enum initializes, so any catalog id that cannot be found throws and makes
		 * Objective itself fail to load.
		 */
		private static ClueStepCatalog.Step action(String id) {
			return ClueStepCatalog.byId(id)
				.orElseThrow(() -> new IllegalStateException("Missing action clue " + id));
		}
	}
}
