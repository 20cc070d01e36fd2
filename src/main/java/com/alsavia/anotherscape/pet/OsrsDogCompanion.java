/*
 * Manages dog companions, which are puppies and adult dogs whose entity and item registry paths
 * follow the <breed>_<puppy|dog>_<colour> pattern and which grow only while fed. A /dogs command
 * lists breeds and adopts a puppy item after quest and Crafting checks. Growth state (age and fed
 * ticks) lives in the entity's persistent data, and saveToItem copies it into the item's custom
 * data, which restoreFromItem reads back, so a picked-up pet keeps its progress when summoned
 * again. tick advances growth through OsrsDogCompanionRules and swaps a puppy for its adult entity
 * type once age reaches ADULT_TICKS. The private Identity lookup, parsed from a registry id, is
 * what the pet and item methods use to reject anything that is not a dog.
 */
package com.alsavia.anotherscape.pet;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.SkillProgress;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class OsrsDogCompanion {
    /**
     * Entity-side keys, read by growth and written only through writeGrowth.
     */
    private static final String AGE_TAG = "AnotherScapeDogGrowthAge";
    private static final String FED_TICKS_TAG = "AnotherScapeDogFedTicks";

    /**
     * Item-side custom-data keys, written by saveToItem and read by restoreFromItem, typeForItem
     * and appendTooltip.
     */
    private static final String ITEM_AGE_TAG = "anotherscapeDogGrowthAge";
    private static final String ITEM_FED_TICKS_TAG = "anotherscapeDogFedTicks";
    /**
     * Breed id to display name; the ids are the leading part of registry paths, and identity
     * rejects any path whose breed part is not a key here. Insertion order fixes the order of
     * /dogs list output and suggestions.
     */
    private static final Map<String, String> BREEDS = breeds();

    private OsrsDogCompanion() {}

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // Bare /dogs and /dogs list both list breeds. The breed argument is only suggested from
        // BREEDS, not limited to it, so adopt rejects unknown ids itself; colour is limited to 1–3
        // by the argument type.
        event.getDispatcher().register(Commands.literal("dogs")
                .executes(ctx -> listDogs(ctx.getSource()))
                .then(Commands.literal("list").executes(ctx -> listDogs(ctx.getSource())))
                .then(Commands.literal("adopt")
                        .then(Commands.argument("breed", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(BREEDS.keySet(), builder))
                                .then(Commands.argument("colour", IntegerArgumentType.integer(1, 3))
                                        .executes(ctx -> adopt(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "breed"),
                                                IntegerArgumentType.getInteger(ctx, "colour")))))));
    }

    /**
     * True for any anotherscape entity whose path parses to a known breed, in either puppy or
     * adult form.
     */
    public static boolean isDog(OsrsNpcEntity pet) {
        return identity(BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType())) != null;
    }

    /**
     * Only puppy-form item ids count, so an item path like husky_dog_2 returns false even though
     * identity accepts it.
     */
    public static boolean isDogItem(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return identity(id) != null && OsrsDogCompanionRules.isPuppy(id.getPath());
    }

    /**
     * Both ids reduce to their puppy item path, so a labrador_dog_2 entity matches a
     * labrador_puppy_2 item but not labrador_puppy_1.
     */
    public static boolean matchesItem(OsrsNpcEntity pet, ItemStack stack) {
        Identity petIdentity = identity(BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()));
        Identity itemIdentity = identity(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        return petIdentity != null
                && itemIdentity != null
                && petIdentity.itemPath().equals(itemIdentity.itemPath());
    }

    /**
     * Returns true only on the call that turns a puppy into its adult type; adults and non-dogs
     * return false without touching their data.
     */
    public static boolean tick(OsrsNpcEntity pet, ServerPlayer owner) {
        Identity identity = identity(BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()));
        if (identity == null || identity.adult()) {
            return false;
        }

        OsrsDogCompanionRules.Growth before = growth(pet);
        OsrsDogCompanionRules.Growth after = OsrsDogCompanionRules.tick(before);
        writeGrowth(pet, after);
        // The before/after comparison makes the swap fire only on the tick that crosses the
        // threshold, e.g. fed age 215_999 becomes 216_000.
        if (before.age() < OsrsDogCompanionRules.ADULT_TICKS
                && after.age() >= OsrsDogCompanionRules.ADULT_TICKS) {
            EntityType<? extends OsrsNpcEntity> adultType = typeForPath(identity.adultPath());
            if (!pet.replaceWithPetForm(adultType)) {
                return false;
            }
            owner.sendSystemMessage(Component.literal("Your " + identity.breedName()
                    + " puppy has grown into a full-grown dog!")
                    .withStyle(ChatFormatting.GOLD));
            return true;
        }
        return false;
    }

    /**
     * Copies growth only when both entities share breed and colour, whatever their forms, so a
     * puppy's state carries over to its matching adult.
     */
    public static void copyState(OsrsNpcEntity source, OsrsNpcEntity target) {
        Identity sourceIdentity = identity(BuiltInRegistries.ENTITY_TYPE.getKey(source.getType()));
        Identity targetIdentity = identity(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()));
        if (sourceIdentity != null
                && targetIdentity != null
                && sourceIdentity.itemPath().equals(targetIdentity.itemPath())) {
            writeGrowth(target, growth(source));
        }
    }

    /**
     * Callers must pass a dog item, since anything else throws. A missing age key reads as 0, so
     * an item without stored growth spawns the puppy type; a stored age of at least ADULT_TICKS
     * spawns the adult.
     */
    public static EntityType<? extends OsrsNpcEntity> typeForItem(ItemStack stack) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Identity identity = identity(itemId);
        if (identity == null) {
            throw new IllegalArgumentException("Not an A Ruff Situation dog item: " + itemId);
        }

        // copyTag gives a private copy; items without custom data fall back to an empty tag.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String path = tag.getLong(ITEM_AGE_TAG) >= OsrsDogCompanionRules.ADULT_TICKS
                ? identity.adultPath()
                : identity.itemPath();
        return typeForPath(path);
    }

    /**
     * Missing keys read as 0, so an item with no saved state restores as age 0 and unfed;
     * writeGrowth clamps anything out of range.
     */
    public static void restoreFromItem(OsrsNpcEntity pet, ItemStack stack) {
        if (!isDog(pet) || !matchesItem(pet, stack)) {
            return;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        writeGrowth(pet, new OsrsDogCompanionRules.Growth(
                tag.getLong(ITEM_AGE_TAG),
                tag.getLong(ITEM_FED_TICKS_TAG)));
    }

    public static void saveToItem(OsrsNpcEntity pet, ItemStack stack) {
        if (!isDog(pet) || !matchesItem(pet, stack)) {
            return;
        }
        OsrsDogCompanionRules.Growth growth = growth(pet);
        // Starting from the existing custom data keeps unrelated keys; the tag is a copy, so
        // stack.set is what stores the change.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putLong(ITEM_AGE_TAG, growth.age());
        tag.putLong(ITEM_FED_TICKS_TAG, growth.fedTicks());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Puppies held wolf-tagged food are fed; every other dog interaction reports status. Both
     * branches return CONSUME, while non-dogs get PASS so other handlers can run.
     */
    public static InteractionResult interact(ServerPlayer player, OsrsNpcEntity pet, ItemStack heldStack) {
        Identity identity = identity(BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()));
        if (identity == null) {
            return InteractionResult.PASS;
        }

        OsrsDogCompanionRules.Growth growth = growth(pet);
        if (!identity.adult() && heldStack.is(ItemTags.WOLF_FOOD)) {
            // Example: age 0, fed 0 gives fed 36_000 ticks, reported as "30 minutes". An adult
            // held meat falls through to the status message instead.
            OsrsDogCompanionRules.Growth fed = OsrsDogCompanionRules.feed(growth);
            writeGrowth(pet, fed);
            // Creative players (instabuild) keep their food.
            if (!player.getAbilities().instabuild) {
                heldStack.shrink(1);
            }
            if (pet.level() instanceof ServerLevel level) {
                // Hearts spawn at 70% of the pet's bounding-box height.
                level.sendParticles(ParticleTypes.HEART,
                        pet.getX(), pet.getY() + pet.getBbHeight() * 0.7D, pet.getZ(),
                        7, 0.25D, 0.2D, 0.25D, 0.02D);
            }
            player.sendSystemMessage(Component.literal("Your puppy is fed for another "
                    + formatTime(fed.fedTicks()) + ".")
                    .withStyle(ChatFormatting.GREEN));
            return InteractionResult.CONSUME;
        }

        String form = identity.adult() ? "full-grown dog" : "puppy";
        StringBuilder message = new StringBuilder("Your ")
                .append(identity.breedName())
                .append(" (Colour ")
                .append(identity.colour())
                .append(") is a ")
                .append(form)
                .append('.');
        // Example: age 108_000 leaves 108_000 ticks, shown as "1h 30m".
        if (!identity.adult()) {
            message.append(' ')
                    .append(formatTime(OsrsDogCompanionRules.ADULT_TICKS - growth.age()))
                    .append(" of fed growth remains; ");
            if (growth.fedTicks() > 0L) {
                message.append("currently fed for ")
                        .append(formatTime(growth.fedTicks()))
                        .append('.');
            } else {
                message.append("growth is paused until you feed it meat.");
            }
        }
        player.sendSystemMessage(Component.literal(message.toString()).withStyle(ChatFormatting.GRAY));
        return InteractionResult.CONSUME;
    }

    /**
     * Reacts only when a puppy item is used on one of the four vampyre ids from
     * OsrsDogCompanionRules; the chat line is sent only on the server side.
     */
    public static InteractionResult interactWithVampyre(Player player, OsrsNpcEntity vampyre, ItemStack heldStack) {
        ResourceLocation targetId = BuiltInRegistries.ENTITY_TYPE.getKey(vampyre.getType());
        if (isDogItem(heldStack)
                && targetId != null
                && "anotherscape".equals(targetId.getNamespace())
                && OsrsDogCompanionRules.isHumanoidVampyre(targetId.getPath())) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.sendSystemMessage(Component.literal("You're a monster.")
                        .withStyle(ChatFormatting.GRAY));
            }
            return InteractionResult.sidedSuccess(player.level().isClientSide());
        }
        return InteractionResult.PASS;
    }

    /**
     * Accepts any dog item id, adult paths included. Age is clamped to 0..ADULT_TICKS and fed
     * ticks floored at 0 before display; the fixed "3 hours" label equals ADULT_TICKS at 1200
     * ticks a minute.
     */
    public static void appendTooltip(ItemStack stack, List<Component> tooltip) {
        Identity identity = identity(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (identity == null) {
            return;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        long age = Math.max(0L, Math.min(OsrsDogCompanionRules.ADULT_TICKS, tag.getLong(ITEM_AGE_TAG)));
        long fedTicks = Math.max(0L, tag.getLong(ITEM_FED_TICKS_TAG));

        tooltip.add(Component.literal("A Ruff Situation companion").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal(identity.breedName() + " · Colour " + identity.colour())
                .withStyle(ChatFormatting.AQUA));
        if (age >= OsrsDogCompanionRules.ADULT_TICKS) {
            tooltip.add(Component.literal("Form: Full-grown dog").withStyle(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.literal("Fed growth: " + formatTime(age) + " / 3 hours")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.literal(fedTicks > 0
                            ? "Food remaining: " + formatTime(fedTicks)
                            : "Feed the summoned puppy meat to resume growth")
                    .withStyle(fedTicks > 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
        tooltip.add(Component.literal("Right-click to summon or dismiss")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Shift-right-click follower to pick it up")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Returns the breed count times the three colours, 36 with the current map, as the command
     * result.
     */
    private static int listDogs(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Dog Shelter breeds: ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(String.join(", ", BREEDS.keySet()))
                        .withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("Use /dogs adopt <breed> <colour 1-3>. "
                + "Requires A Ruff Situation and level 15 Crafting.")
                .withStyle(ChatFormatting.GRAY), false);
        return BREEDS.size() * 3;
    }

    /**
     * Checks run in order: player source, known breed, quest, Crafting 15, registered item,
     * colourway not already carried. Each failure returns 0 and success returns 1. The quest is
     * checked on its own first so it gets its own message, which leaves canAdopt failing only on
     * Crafting.
     */
    private static int adopt(CommandSourceStack source, String breedId, int colour) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal("Only a player can adopt a puppy."));
            return 0;
        }

        String breedName = BREEDS.get(breedId);
        if (breedName == null) {
            source.sendFailure(Component.literal("Unknown breed. Use /dogs list."));
            return 0;
        }

        boolean ruffSituationCompleted = QuestData.isCompleted(player, QuestType.A_RUFF_SITUATION);
        if (!ruffSituationCompleted) {
            source.sendFailure(Component.literal("Complete Gertrude's Cat and then A Ruff Situation before adopting a puppy."));
            return 0;
        }
        int craftingLevel = SkillProgress.level(player, "crafting");
        if (!OsrsDogCompanionRules.canAdopt(ruffSituationCompleted, craftingLevel)) {
            source.sendFailure(Component.literal("You need level 15 Crafting to adopt a puppy. "
                    + "Your Crafting level is " + craftingLevel + "."));
            return 0;
        }

        // Example: breed corgi, colour 2 gives anotherscape:corgi_puppy_2.
        ResourceLocation itemId = ResourceLocation.fromNamespaceAndPath(
                "anotherscape",
                breedId + "_puppy_" + colour);
        Item item = BuiltInRegistries.ITEM.get(itemId);
        // An unknown id resolves to air or to an item registered under a different key; either way
        // the puppy is treated as missing.
        if (item == Items.AIR || !itemId.equals(BuiltInRegistries.ITEM.getKey(item))) {
            source.sendFailure(Component.literal("That puppy is not registered in this build."));
            return 0;
        }
        // Only the same breed and colour blocks adoption, so other colours of the same breed are
        // allowed.
        if (hasItem(player, item)) {
            source.sendFailure(Component.literal("You already have that puppy colourway."));
            return 0;
        }

        ItemStack adopted = BossPetItem.createReward(
                item,
                player.registryAccess());
        // A full inventory drops the puppy at the player instead.
        if (!player.getInventory().add(adopted.copy())) {
            player.drop(adopted.copy(), false);
        }
        // Syncs the open container menu so the client sees the new stack.
        player.containerMenu.broadcastChanges();
        source.sendSuccess(() -> Component.literal("You adopt a " + breedName
                + " puppy (Colour " + colour + ").").withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    private static boolean hasItem(ServerPlayer player, Item item) {
        // Scans every slot index of the player's inventory container.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing keys read as 0, so a fresh entity starts at age 0 and unfed.
     */
    private static OsrsDogCompanionRules.Growth growth(OsrsNpcEntity pet) {
        return new OsrsDogCompanionRules.Growth(
                pet.getPersistentData().getLong(AGE_TAG),
                pet.getPersistentData().getLong(FED_TICKS_TAG));
    }

    /**
     * All entity growth writes pass through here, holding age within 0..ADULT_TICKS and fed ticks
     * at 0 or above.
     */
    private static void writeGrowth(OsrsNpcEntity pet, OsrsDogCompanionRules.Growth growth) {
        pet.getPersistentData().putLong(AGE_TAG,
                Math.max(0L, Math.min(OsrsDogCompanionRules.ADULT_TICKS, growth.age())));
        pet.getPersistentData().putLong(FED_TICKS_TAG, Math.max(0L, growth.fedTicks()));
    }

    /**
     * Throws IllegalStateException for an unregistered path; the unchecked cast assumes every dog
     * path is registered as an OsrsNpcEntity type.
     */
    private static EntityType<? extends OsrsNpcEntity> typeForPath(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", path);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .orElseThrow(() -> new IllegalStateException("Missing dog companion entity " + id));
        return (EntityType<? extends OsrsNpcEntity>) type;
    }

    /**
     * Returns null for null ids, other namespaces, paths not matching the form pattern, or unknown
     * breeds. Example: anotherscape:husky_dog_3 gives Husky, colour 3, itemPath husky_puppy_3,
     * adultPath husky_dog_3, adult true.
     */
    private static Identity identity(ResourceLocation id) {
        if (id == null || !"anotherscape".equals(id.getNamespace())) {
            return null;
        }
        String path = id.getPath();
        String breedId = OsrsDogCompanionRules.breedId(path);
        String breedName = BREEDS.get(breedId);
        String itemPath = OsrsDogCompanionRules.companionItemPath(path);
        int colour = OsrsDogCompanionRules.colour(path);
        if (breedName == null || itemPath == null || colour == 0) {
            return null;
        }
        return new Identity(
                breedName,
                colour,
                itemPath,
                OsrsDogCompanionRules.adultPath(itemPath),
                OsrsDogCompanionRules.isAdult(path));
    }

    private static Map<String, String> breeds() {
        Map<String, String> breeds = new LinkedHashMap<>();
        breeds.put("labrador", "Labrador");
        breeds.put("chihuahua", "Chihuahua");
        breeds.put("border_collie", "Border collie");
        breeds.put("corgi", "Corgi");
        breeds.put("greyhound", "Greyhound");
        breeds.put("husky", "Husky");
        breeds.put("pug", "Pug");
        breeds.put("samoyed", "Samoyed");
        breeds.put("bernese_mountain_dog", "Bernese mountain dog");
        breeds.put("shiba", "Shiba");
        breeds.put("spaniel", "Spaniel");
        breeds.put("yorkie", "Yorkie");
        return Collections.unmodifiableMap(breeds);
    }

    /**
     * Negative input counts as 0 and partial minutes are dropped: 1199 ticks gives "0 minutes",
     * 72_000 gives "1 hour", 75_600 (63 minutes) gives "1h 3m".
     */
    private static String formatTime(long ticks) {
        // 1200 ticks make one minute
        long totalMinutes = Math.max(0L, ticks) / 1200L;
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        if (hours == 0L) {
            return minutes + (minutes == 1L ? " minute" : " minutes");
        }
        if (minutes == 0L) {
            return hours + (hours == 1L ? " hour" : " hours");
        }
        return String.format(Locale.ROOT, "%dh %dm", hours, minutes);
    }

    /**
     * Breed display name, colour 1–3, puppy item path, adult entity path, and whether the parsed
     * id was the adult form.
     */
    private record Identity(String breedName, int colour, String itemPath,
                            String adultPath, boolean adult) {}
}
