/*
 * Tracks a companion cat's age, hell flag and colour, and picks which registered entity type shows
 * that state as a kitten, adult or overgrown form. The state is kept in three places: the entity's
 * persistent data, the item's custom data under separate keys, and the player's persistent data
 * for the preferred colour. copyState, saveToItem, restoreFromItem and typeForItem move state
 * between entity and item, and typeFor turns stage, hell flag and colour into an entity type. tick
 * advances the age and swaps the form at stage boundaries. The /cats command and the civilian
 * trade change colour or hell state on the player's summoned cat.
 */
package com.alsavia.anotherscape.pet;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class GertrudesCatCompanion {
	/**
	 * Stage thresholds in ticks; at formatTime's 1200 ticks per minute, 216000 is 3 hours to
	 * adulthood and 360000 is 5 hours to overgrown.
	 */
	public static final long ADULT_TICKS = 216_000L;
	public static final long OVERGROWN_TICKS = 360_000L;

	/**
	 * Keys for the live entity's persistent data; the item keys below use different strings, so
	 * entity and item tags must not be mixed.
	 */
	private static final String AGE_TAG = "AnotherScapeGertrudesCatAge";
	private static final String HELL_TAG = "AnotherScapeGertrudesCatHell";
	private static final String COLOUR_TAG = "AnotherScapeGertrudesCatColour";
	private static final String PLAYER_COLOUR_TAG = "AnotherScapePreferredCatColour";

	private static final String ITEM_AGE_TAG = "anotherscapeGertrudesCatAge";
	private static final String ITEM_HELL_TAG = "anotherscapeGertrudesCatHell";
	private static final String ITEM_COLOUR_TAG = "anotherscapeGertrudesCatColour";
	private static final String ITEM_ID = "gertrudes_kitten";

	private static final String DEFAULT_COLOUR = "grey_and_black";
	/**
	 * Canonical colour id to display name, in insertion order; that order drives the list output,
	 * the command suggestions and the numeric aliases 1 to 6 in canonicalColour.
	 */
	private static final Map<String, String> COLOURS = colours();

	private GertrudesCatCompanion() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// /cats and /cats list both list colours; /cats choose takes one word, so multi-word
		// colours need underscores or one of the aliases canonicalColour accepts.
		event.getDispatcher().register(Commands.literal("cats")
			.executes(context -> listColours(context.getSource()))
			.then(Commands.literal("list")
				.executes(context -> listColours(context.getSource())))
			.then(Commands.literal("choose")
				.then(Commands.argument("colour", StringArgumentType.word())
					.suggests((context, builder) -> SharedSuggestionProvider.suggest(COLOURS.keySet(), builder))
					.executes(context -> chooseColour(context.getSource(), StringArgumentType.getString(context, "colour"))))));
	}

	/**
	 * Identity comes from the registered entity type id alone, so every colour and hell variant
	 * counts as the same companion.
	 */
	public static boolean isGertrudesCat(OsrsNpcEntity pet) {
		return isCatForm(BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()));
	}

	public static boolean isCatItem(ItemStack stack) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return id != null && "anotherscape".equals(id.getNamespace()) && ITEM_ID.equals(id.getPath());
	}

	/**
	 * Ages the cat by one tick and swaps it to the next form when it crosses a
	 * stage boundary.
	 */
	public static boolean tick(OsrsNpcEntity pet, ServerPlayer owner) {
		// Age is capped at OVERGROWN_TICKS, so once overgrown the previous and next stages match
		// and no further swaps happen.
		if (!isGertrudesCat(pet)) return false;
		long previousAge = age(pet);
		long nextAge = Math.min(OVERGROWN_TICKS, previousAge + 1L);
		// The advanced age is stored before the stage comparison. For example, 215999 becomes
		// 216000, which moves KITTEN to ADULT and triggers a swap.
		pet.getPersistentData().putLong(AGE_TAG, nextAge);
		boolean hell = isHell(pet);
		Stage previousStage = stage(previousAge);
		Stage nextStage = stage(nextAge);
		if (previousStage == nextStage) return false;
		EntityType<? extends OsrsNpcEntity> target = typeFor(nextStage, hell, colour(pet));
		// Returns true only when the entity was actually replaced and the owner was told.
		if (!pet.replaceWithPetForm(target)) return false;
		String description = displayName(nextStage, hell);
		owner.sendSystemMessage(Component.literal("Your companion has grown into " + article(description) + description + ".")
			.withStyle(ChatFormatting.GOLD));
		return true;
	}

	/**
	 * Carries age, hell flag and resolved colour from one cat entity to another; nothing happens
	 * unless both are cat forms.
	 */
	public static void copyState(OsrsNpcEntity source, OsrsNpcEntity target) {
		if (!isGertrudesCat(source) || !isGertrudesCat(target)) return;
		target.getPersistentData().putLong(AGE_TAG, age(source));
		target.getPersistentData().putBoolean(HELL_TAG, isHell(source));
		target.getPersistentData().putString(COLOUR_TAG, colour(source));
	}

	public static EntityType<? extends OsrsNpcEntity> typeForItem(ItemStack stack) {
		// A stack without custom data reads as age 0, not hell and the default colour, which gives
		// the plain kitten type; negative ages clamp to 0.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		return typeFor(stage(Math.max(0L, tag.getLong(ITEM_AGE_TAG))), tag.getBoolean(ITEM_HELL_TAG), itemColour(tag));
	}

	public static void restoreFromItem(OsrsNpcEntity pet, ItemStack stack) {
		if (!isGertrudesCat(pet) || !isCatItem(stack)) return;
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		pet.getPersistentData().putLong(AGE_TAG, Math.max(0L, tag.getLong(ITEM_AGE_TAG)));
		pet.getPersistentData().putBoolean(HELL_TAG, tag.getBoolean(ITEM_HELL_TAG));
		pet.getPersistentData().putString(COLOUR_TAG, itemColour(tag));
	}

	public static void saveToItem(OsrsNpcEntity pet, ItemStack stack) {
		if (!isGertrudesCat(pet) || !isCatItem(stack)) return;
		// The tag is a copy, so the changes only reach the stack when it is written back with set
		// below; existing custom data keys are kept.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.putLong(ITEM_AGE_TAG, age(pet));
		tag.putBoolean(ITEM_HELL_TAG, isHell(pet));
		tag.putString(ITEM_COLOUR_TAG, colour(pet));
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	public static void prepareReward(ServerPlayer player, ItemStack stack) {
		// An absent or unrecognised stored preference falls back to the default colour.
		String selected = canonicalColour(player.getPersistentData().getString(PLAYER_COLOUR_TAG));
		writeItemColour(stack, selected == null ? DEFAULT_COLOUR : selected);
	}

	public static InteractionResult interact(ServerPlayer player, OsrsNpcEntity pet) {
		if (!isGertrudesCat(pet)) return InteractionResult.PASS;
		long age = age(pet);
		boolean hell = isHell(pet);
		Stage stage = stage(age);
		StringBuilder message = new StringBuilder("Your ").append(displayName(stage, hell));
		// Colour is omitted for hell forms because typeFor ignores colour for them.
		if (!hell) message.append(" (").append(colourName(colour(pet))).append(')');
		message.append(" has spent ").append(formatTime(age)).append(" adventuring with you");
		// Example: at 108000 ticks a kitten reports "1h 30m" spent and "1h 30m" until fully grown;
		// overgrown cats get no remaining-time clause.
		if (stage == Stage.KITTEN) {
			message.append("; ").append(formatTime(ADULT_TICKS - age)).append(" until fully grown");
		} else if (stage == Stage.ADULT) {
			message.append("; ").append(formatTime(OVERGROWN_TICKS - age)).append(" until overgrown");
		}
		message.append('.');
		player.sendSystemMessage(Component.literal(message.toString()).withStyle(ChatFormatting.GRAY));
		// Cats consume the interaction; other pets get PASS so other handling can run.
		return InteractionResult.CONSUME;
	}

	/**
	 * Lets the West Ardougne Civilian turn the player's summoned cat into its
	 * hell form, reverting the flag if the transformation fails.
	 */
	public static boolean tryArdougneTrade(ServerPlayer player, String role, String visibleName) {
		// Matches on either the role or the visible name; returning false lets other dialogue
		// handle the NPC.
		if (!"West Ardougne Civilian".equals(role) && !"West Ardougne Civilian".equals(visibleName)) return false;
		OsrsNpcEntity cat = findOwnedCat(player);
		if (cat == null) {
			civilianLine(player, "Bring out the cat you want to trade, then speak to me again.");
			return true;
		}
		if (isHell(cat)) {
			civilianLine(player, "That creature is already aflame! Keep it away from me!");
			return true;
		}
		// The flag is set before the swap so the stored state matches the hell form. The colour
		// tag stays untouched, so resetting the flag on failure leaves the plain form's colour
		// intact.
		cat.getPersistentData().putBoolean(HELL_TAG, true);
		Stage currentStage = stage(age(cat));
		ServerLevel level = (ServerLevel) cat.level();
		// Flame and smoke are sent at about body height: 28 and 12 particles with small spreads.
		level.sendParticles(ParticleTypes.FLAME, cat.getX(), cat.getY() + 0.4, cat.getZ(), 28, 0.35, 0.3, 0.35, 0.025);
		level.sendParticles(ParticleTypes.LARGE_SMOKE, cat.getX(), cat.getY() + 0.4, cat.getZ(), 12, 0.25, 0.25, 0.25, 0.01);
		civilianLine(player, "A fine cat for our rat problem... wait. You're going to hell!");
		if (!cat.replaceWithPetForm(typeFor(currentStage, true, colour(cat)))) {
			cat.getPersistentData().putBoolean(HELL_TAG, false);
			player.sendSystemMessage(Component.literal("The flames sputter out before the transformation completes.")
				.withStyle(ChatFormatting.GRAY));
			return true;
		}
		player.sendSystemMessage(Component.literal("The attempted trade has transformed your companion into "
			+ article(displayName(currentStage, true)) + displayName(currentStage, true) + "!")
			.withStyle(ChatFormatting.DARK_RED));
		return true;
	}

	public static void appendTooltip(ItemStack stack, List<Component> tooltip) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// The tooltip reflects the item's last saved state, not a live entity.
		long age = Math.max(0L, tag.getLong(ITEM_AGE_TAG));
		boolean hell = tag.getBoolean(ITEM_HELL_TAG);
		String colour = itemColour(tag);
		tooltip.add(Component.literal("Gertrude's Cat quest reward").withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.literal("Form: " + titleCase(displayName(stage(age), hell)))
			.withStyle(hell ? ChatFormatting.DARK_RED : ChatFormatting.AQUA));
		tooltip.add(Component.literal("Colour: " + colourName(colour)).withStyle(ChatFormatting.AQUA));
		tooltip.add(Component.literal("Summoned time: " + formatTime(age)).withStyle(ChatFormatting.DARK_GRAY));
		tooltip.add(Component.literal("Right-click to summon or dismiss").withStyle(ChatFormatting.DARK_GRAY));
		tooltip.add(Component.literal("Shift-right-click follower to pick it up").withStyle(ChatFormatting.DARK_GRAY));
	}

	/**
	 * Walks every entity in every loaded level and returns the first cat owned by the player; the
	 * cost grows with entity count.
	 */
	private static OsrsNpcEntity findOwnedCat(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (server == null) return null;
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof OsrsNpcEntity pet
					&& pet.isOwnedBy(player)
					&& isGertrudesCat(pet)) return pet;
			}
		}
		return null;
	}

	private static long age(OsrsNpcEntity pet) {
		return Math.max(0L, pet.getPersistentData().getLong(AGE_TAG));
	}

	/**
	 * A pet counts as hell if the flag is set or its type path contains "hell", so a hell-form
	 * entity without the flag still counts.
	 */
	private static boolean isHell(OsrsNpcEntity pet) {
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType());
		return pet.getPersistentData().getBoolean(HELL_TAG)
			|| id != null && id.getPath().contains("hell");
	}

	/**
	 * Accepts the three hell paths, or a normal prefix alone or followed by a known non-default
	 * colour. For example, "gertrudes_cat_white" passes, but "gertrudes_cat_grey_and_black" does
	 * not, because the default colour uses the bare prefix.
	 */
	private static boolean isCatForm(ResourceLocation id) {
		if (id == null || !"anotherscape".equals(id.getNamespace())) return false;
		String path = id.getPath();
		if (path.equals("gertrudes_hell_kitten")
			|| path.equals("gertrudes_hellcat")
			|| path.equals("gertrudes_overgrown_hellcat")) return true;
		return normalFormColour(path, "gertrudes_kitten") != null
			|| normalFormColour(path, "gertrudes_cat") != null
			|| normalFormColour(path, "gertrudes_overgrown_cat") != null;
	}

	/**
	 * Boundaries are inclusive: age 216000 is already ADULT.
	 */
	private static Stage stage(long age) {
		if (age >= OVERGROWN_TICKS) return Stage.OVERGROWN;
		if (age >= ADULT_TICKS) return Stage.ADULT;
		return Stage.KITTEN;
	}

	/**
	 * Hell forms have one type per stage; normal forms append the colour except for the default.
	 * For example, ADULT, not hell, "brown" gives "gertrudes_cat_brown". An unregistered id throws
	 * IllegalStateException.
	 */
	private static EntityType<? extends OsrsNpcEntity> typeFor(Stage stage, boolean hell, String colour) {
		String path;
		if (hell) {
			path = switch (stage) {
				case KITTEN -> "gertrudes_hell_kitten";
				case ADULT -> "gertrudes_hellcat";
				case OVERGROWN -> "gertrudes_overgrown_hellcat";
			};
		} else {
			String prefix = switch (stage) {
				case KITTEN -> "gertrudes_kitten";
				case ADULT -> "gertrudes_cat";
				case OVERGROWN -> "gertrudes_overgrown_cat";
			};
			path = DEFAULT_COLOUR.equals(colour) ? prefix : prefix + "_" + colour;
		}
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", path);
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id)
			.orElseThrow(() -> new IllegalStateException("Missing Gertrude cat entity " + id));
		// The unchecked cast assumes every id built here is registered as an OsrsNpcEntity type.
		@SuppressWarnings("unchecked")
		EntityType<? extends OsrsNpcEntity> catType = (EntityType<? extends OsrsNpcEntity>) type;
		return catType;
	}

	private static int listColours(CommandSourceStack source) {
		source.sendSuccess(() -> Component.literal("OSRS cat colours: ").withStyle(ChatFormatting.GOLD)
			.append(Component.literal(String.join(", ", COLOURS.keySet())).withStyle(ChatFormatting.WHITE)), false);
		source.sendSuccess(() -> Component.literal("Use /cats choose <colour>. The choice applies to your current cat and Gertrude's next kitten.")
			.withStyle(ChatFormatting.GRAY), false);
		// The number of colours is used as the command result.
		return COLOURS.size();
	}

	private static int chooseColour(CommandSourceStack source, String requestedColour) {
		ServerPlayer player;
		try {
			// Console and non-player sources are rejected before any state changes.
			player = source.getPlayerOrException();
		} catch (CommandSyntaxException exception) {
			source.sendFailure(Component.literal("Only a player can choose a cat colour."));
			return 0;
		}
		String selected = canonicalColour(requestedColour);
		if (selected == null) {
			source.sendFailure(Component.literal("Unknown cat colour. Use /cats list."));
			return 0;
		}
		OsrsNpcEntity cat = findOwnedCat(player);
		// For a normal cat the colour is written first so the new form carries it. The entity is
		// replaced only when the target type differs from the current one, and a failed
		// replacement restores the old colour and stops before items or the preference change.
		if (cat != null && !isHell(cat)) {
			String previousColour = colour(cat);
			cat.getPersistentData().putString(COLOUR_TAG, selected);
			ResourceLocation currentType = BuiltInRegistries.ENTITY_TYPE.getKey(cat.getType());
			EntityType<? extends OsrsNpcEntity> selectedType = typeFor(stage(age(cat)), false, selected);
			// An unknown current type forces a replacement attempt.
			if ((currentType == null || !BuiltInRegistries.ENTITY_TYPE.getKey(selectedType).equals(currentType))
				&& !cat.replaceWithPetForm(selectedType)) {
				cat.getPersistentData().putString(COLOUR_TAG, previousColour);
				source.sendFailure(Component.literal("The cat colour could not be changed."));
				return 0;
			}
		} else if (cat != null) {
			// A hell cat only records the colour; its form stays the same because hell types have
			// no colour variants.
			cat.getPersistentData().putString(COLOUR_TAG, selected);
		}
		boolean updatedItem = false;
		// Every cat item in every inventory slot is recoloured, not just the first.
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (isCatItem(stack)) {
				writeItemColour(stack, selected);
				updatedItem = true;
			}
		}
		player.getPersistentData().putString(PLAYER_COLOUR_TAG, selected);
		// Pushes the rewritten item stacks to the client's open menu.
		player.containerMenu.broadcastChanges();
		// The wording depends on whether a summoned cat or a cat item was found.
		boolean ownsCat = cat != null || updatedItem;
		String message = ownsCat
			? "Your cat colour is now " + colourName(selected) + "."
			: "Cat colour set to " + colourName(selected) + "; Gertrude's kitten will use it.";
		source.sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.GOLD), false);
		return 1;
	}

	/**
	 * Resolution order: a valid stored tag, then the colour encoded in the type path, then the
	 * default; hell types fall through to the default.
	 */
	private static String colour(OsrsNpcEntity pet) {
		String stored = canonicalColour(pet.getPersistentData().getString(COLOUR_TAG));
		if (stored != null) return stored;
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType());
		if (id != null) {
			for (String prefix : new String[] {"gertrudes_kitten", "gertrudes_cat", "gertrudes_overgrown_cat"}) {
				String fromForm = normalFormColour(id.getPath(), prefix);
				if (fromForm != null) return fromForm;
			}
		}
		return DEFAULT_COLOUR;
	}

	private static String itemColour(CompoundTag tag) {
		String stored = canonicalColour(tag.getString(ITEM_COLOUR_TAG));
		return stored == null ? DEFAULT_COLOUR : stored;
	}

	private static void writeItemColour(ItemStack stack, String colour) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.putString(ITEM_COLOUR_TAG, colour);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	/**
	 * Example: the path "gertrudes_kitten_white" with the prefix "gertrudes_kitten" gives "white";
	 * the bare prefix gives the default; anything else gives null.
	 */
	private static String normalFormColour(String path, String prefix) {
		if (prefix.equals(path)) return DEFAULT_COLOUR;
		String marker = prefix + "_";
		if (!path.startsWith(marker)) return null;
		String suffix = path.substring(marker.length());
		return COLOURS.containsKey(suffix) && !DEFAULT_COLOUR.equals(suffix) ? suffix : null;
	}

	private static String canonicalColour(String raw) {
		if (raw == null) return null;
		// Normalises case, hyphens and spaces; for example, " Grey-Black " becomes "grey_black",
		// which maps to the default colour.
		String value = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
		String result = switch (value) {
			case "1", "grey_black", "gray_black", "gray_and_black" -> DEFAULT_COLOUR;
			case "2" -> "white";
			case "3" -> "brown";
			case "4" -> "black";
			case "5", "grey_brown", "gray_brown", "gray_and_brown" -> "grey_and_brown";
			case "6", "grey_blue", "gray_blue", "gray_and_blue" -> "grey_and_blue";
			default -> COLOURS.containsKey(value) ? value : null;
		};
		return result;
	}

	private static String colourName(String colour) {
		// Unknown ids display as the default colour's name.
		return COLOURS.getOrDefault(colour, COLOURS.get(DEFAULT_COLOUR));
	}

	private static Map<String, String> colours() {
		LinkedHashMap<String, String> colours = new LinkedHashMap<>();
		colours.put("grey_and_black", "Grey and black");
		colours.put("white", "White");
		colours.put("brown", "Brown");
		colours.put("black", "Black");
		colours.put("grey_and_brown", "Grey and brown");
		colours.put("grey_and_blue", "Grey and blue");
		return Collections.unmodifiableMap(colours);
	}

	private static void civilianLine(ServerPlayer player, String line) {
		player.sendSystemMessage(Component.literal("West Ardougne Civilian: ").withStyle(ChatFormatting.GOLD)
			.append(Component.literal(line).withStyle(ChatFormatting.WHITE)));
	}

	private static String displayName(Stage stage, boolean hell) {
		return switch (stage) {
			case KITTEN -> hell ? "hell-kitten" : "kitten";
			case ADULT -> hell ? "full-grown hellcat" : "full-grown cat";
			case OVERGROWN -> hell ? "overgrown hellcat" : "overgrown cat";
		};
	}

	/**
	 * Rounds down to whole minutes at 1200 ticks each. For example, 75000 ticks is 62 minutes,
	 * shown as "1h 2m"; 72000 is "1 hour"; and 1199 is "0 minutes".
	 */
	private static String formatTime(long ticks) {
		long minutes = Math.max(0L, ticks) / 1_200L;
		long hours = minutes / 60L;
		long remainder = minutes % 60L;
		if (hours == 0L) return remainder + (remainder == 1L ? " minute" : " minutes");
		if (remainder == 0L) return hours + (hours == 1L ? " hour" : " hours");
		return hours + "h " + remainder + "m";
	}

	private static String article(String value) {
		// Only names starting with "overgrown" take "an"; every other displayName result starts
		// with a consonant.
		return value.startsWith("overgrown") ? "an " : "a ";
	}

	private static String titleCase(String value) {
		// Upper-cases only the first character; displayName never returns an empty string, so
		// substring is safe here.
		return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
	}

	/**
	 * Declared in the same order as the age thresholds used by stage.
	 */
	private enum Stage {
		KITTEN,
		ADULT,
		OVERGROWN
	}
}
