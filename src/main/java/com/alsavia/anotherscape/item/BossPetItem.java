/*
 * Turns a pet item into a following pet entity and back again, on the server side. Summoning first
 * dismisses the player's unhoused pets. It then spawns the item's pet type, or a form saved on the
 * stack, stores a one-count copy of the item in the pet's persistent data, and shrinks the held
 * stack. Picking up either returns that stored copy with the current form written in, or writes
 * the form into a matching stack already in the inventory. A static map shared by all instances,
 * filled lazily, links an entity type back to its item, and pet stacks get SOUL_BOUND once,
 * guarded by a custom data flag.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.pet.GertrudesCatCompanion;
import com.alsavia.anotherscape.pet.OsrsDogCompanion;
import com.alsavia.anotherscape.pet.PetHouseCompanion;
import com.alsavia.anotherscape.pet.SkillingPetRewards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class BossPetItem extends Item {
    /**
     * Custom data flag set once the soulbound enchantment is applied, so it is added at most once
     * per stack even though inventoryTick calls the initializer every tick.
     */
    private static final String SOULBOUND_INITIALIZED_TAG = "anotherscapePetSoulboundInitialized";
    /**
     * Key in the pet's persistent data that holds the item stack it was summoned from; whether it
     * is present decides which pickup path pickUpPet takes.
     */
    private static final String SUMMONED_ITEM_TAG = "AnotherScapeSummonedPetItem";
    /**
     * Custom data key holding the entity type id of the pet's last form, which createPet reads
     * back to respawn that form.
     */
    private static final String PET_FORM_TAG = "anotherscapePetForm";
    /**
     * Static cache from pet entity type to its item, shared by every instance; only
     * resolvedPetType writes to it, through putIfAbsent, so the first item to resolve a type keeps
     * it.
     */
    private static final Map<EntityType<?>, Item> PET_ITEMS_BY_TYPE = new ConcurrentHashMap<>();
    /**
     * Read through resolvedPetType, which also registers this item in the cache.
     */
    private final Supplier<? extends EntityType<? extends OsrsNpcEntity>> petType;
    /**
     * An empty list marks a skilling pet in the tooltip; List.copyOf keeps later changes to the
     * caller's list from showing here.
     */
    private final List<String> dropRateLines;

    public BossPetItem(Supplier<? extends EntityType<? extends OsrsNpcEntity>> petType, List<String> dropRateLines, Properties properties) {
        super(properties);
        this.petType = petType;
        this.dropRateLines = List.copyOf(dropRateLines);
    }

    /**
     * Builds a single pet item and runs the soulbound setup on it; if the enchantment is not in
     * the registry, the stack comes back without it and without the flag.
     */
    public static ItemStack createReward(Item petItem, RegistryAccess registries) {
        ItemStack stack = new ItemStack(petItem);
        initializeSoulbound(stack, registries);
        return stack;
    }

    /**
     * Skips stacks that are not pet items or are already flagged. The flag is written only inside
     * ifPresent, so when SOUL_BOUND cannot be found nothing is marked and the next call tries
     * again.
     */
    private static void initializeSoulbound(ItemStack stack, RegistryAccess registries) {
        if (!(stack.getItem() instanceof BossPetItem)
            || stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).contains(SOULBOUND_INITIALIZED_TAG)) {
            return;
        }

        registries.registryOrThrow(Registries.ENCHANTMENT).getHolder(AccessoryEffects.SOUL_BOUND).ifPresent(enchantment -> {
            stack.enchant(enchantment, 1);
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(SOULBOUND_INITIALIZED_TAG, true));
        });
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs only on the server and only for players, so the per-tick retry of the soulbound
        // setup happens there.
        if (entity instanceof ServerPlayer && !level.isClientSide()) {
            initializeSoulbound(stack, level.registryAccess());
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Consume on success and fail otherwise; a failed summon leaves the stack untouched.
            return summonPet(serverPlayer, stack) ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    /**
     * Order matters: the housed check runs before dismissal, dismissal before spawning, and the
     * stack shrinks only after addFreshEntity succeeds, so a failed spawn costs no item.
     */
    public static boolean summonPet(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BossPetItem petItem)) {
            return false;
        }

        // Refuses to summon a pet of this item while one it represents is housed.
        for (OsrsNpcEntity ownedPet : findOwnedPets(player)) {
            if (PetHouseCompanion.isHoused(ownedPet) && petItem.represents(stack, ownedPet)) {
                player.sendSystemMessage(Component.literal("That pet is stored in your POH pet house.").withStyle(ChatFormatting.GRAY));
                return false;
            }
        }
        dismissOwnedPets(player);
        // Dismissal can leave pets behind, for example when pickUpPet finds no inventory room; any
        // unhoused pet still present then blocks the summon, so the new pet never joins an
        // existing follower.
        if (findOwnedPets(player).stream().anyMatch(owned -> !PetHouseCompanion.isHoused(owned))) {
            player.sendSystemMessage(Component.literal("Make room to pick up your current pet first.").withStyle(ChatFormatting.GRAY));
            return false;
        }

        OsrsNpcEntity pet = petItem.createPet(player.serverLevel(), player, stack);
        if (pet == null) {
            return false;
        }
        // Applies soulbound here as well, so the stored copy carries it even if the held stack
        // never ticked in an inventory.
        initializeSoulbound(stack, player.registryAccess());
        // Saves a count-1 copy before the stack shrinks; this copy is what pickUpPet and
        // takeSummonedItem later rebuild.
        pet.getPersistentData().put(SUMMONED_ITEM_TAG, stack.copyWithCount(1).save(player.registryAccess()));
        pet.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
        // If the level rejects the entity, return before shrinking so the player keeps the item.
        if (!player.serverLevel().addFreshEntity(pet)) {
            return false;
        }

        stack.shrink(1);
        player.getInventory().setChanged();
        return true;
    }

    /**
     * Cat and dog items take their type from their companions. Any other item uses petType, unless
     * the stack carries a saved form id that names a registered type mapping back to this same
     * item, so a form saved for another item's pet is ignored. Returns null when the chosen type
     * cannot create an entity.
     */
    public OsrsNpcEntity createPet(ServerLevel level, ServerPlayer owner, ItemStack stack) {
        boolean gertrudesCatItem = GertrudesCatCompanion.isCatItem(stack);
        boolean dogItem = OsrsDogCompanion.isDogItem(stack);
        EntityType<? extends OsrsNpcEntity> spawnType = gertrudesCatItem
            ? GertrudesCatCompanion.typeForItem(stack)
            : dogItem ? OsrsDogCompanion.typeForItem(stack) : resolvedPetType();
        if (!gertrudesCatItem && !dogItem) {
            // tryParse yields null for text it cannot parse, and the null and registry checks
            // below then keep the default type.
            ResourceLocation savedForm = ResourceLocation.tryParse(
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(PET_FORM_TAG)
            );
            if (savedForm != null && BuiltInRegistries.ENTITY_TYPE.containsKey(savedForm)) {
                EntityType<?> savedType = BuiltInRegistries.ENTITY_TYPE.get(savedForm);
                if (petItemFor(savedType) == this) {
                    @SuppressWarnings("unchecked")
                    EntityType<? extends OsrsNpcEntity> form = (EntityType<? extends OsrsNpcEntity>) savedType;
                    spawnType = form;
                }
            }
        }
        OsrsNpcEntity pet = spawnType.create(level);
        if (pet == null) {
            return null;
        }
        pet.setPetOwner(owner);
        GertrudesCatCompanion.restoreFromItem(pet, stack);
        OsrsDogCompanion.restoreFromItem(pet, stack);
        pet.clearPetName();
        // Marks the pet as needing persistence, so it is kept rather than despawned like an
        // ordinary mob.
        pet.setPersistenceRequired();
        return pet;
    }

    /**
     * Cat and dog items match by their companions' own rules; any other item matches when the
     * pet's type maps back to this item through petItemFor.
     */
    public boolean represents(ItemStack stack, OsrsNpcEntity pet) {
        if (GertrudesCatCompanion.isCatItem(stack)) {
            return GertrudesCatCompanion.isGertrudesCat(pet);
        }
        if (OsrsDogCompanion.isDogItem(stack)) {
            return OsrsDogCompanion.matchesItem(pet, stack);
        }
        return petItemFor(pet.getType()) == this;
    }

    /**
     * Returns the first owned, unhoused pet this item represents, or null if there is none.
     */
    public OsrsNpcEntity matchingActivePet(ServerPlayer player, ItemStack stack) {
        for (OsrsNpcEntity pet : findOwnedPets(player)) {
            if (!PetHouseCompanion.isHoused(pet) && represents(stack, pet)) {
                return pet;
            }
        }
        return null;
    }

    /**
     * Two paths. A summoned pet gives back its stored item with the current form saved in it. A
     * pet with no stored item writes its state into a matching stack already in the inventory.
     * Returns false, leaving the pet in place, when the ownership, removal or housed checks fail
     * or when the item cannot be placed.
     */
    public static boolean pickUpPet(ServerPlayer player, OsrsNpcEntity pet) {
        if (!pet.isOwnedBy(player) || pet.isRemoved() || PetHouseCompanion.isHoused(pet)) {
            return false;
        }

        if (hasSummonedItem(pet)) {
            ItemStack returned = summonedItem(pet);
            // Room is checked before anything changes, so the pet is never discarded while its
            // item has nowhere to go.
            if (returned.isEmpty() || !hasInventoryRoom(player, returned)) {
                player.sendSystemMessage(Component.literal("Make room in your inventory to pick up your pet.").withStyle(ChatFormatting.GRAY));
                return false;
            }
            if (!player.getInventory().add(returned)) {
                return false;
            }
            // The stored item is cleared and the pet removed only after the inventory has accepted
            // the item.
            pet.getPersistentData().remove(SUMMONED_ITEM_TAG);
            pet.discard();
            player.getInventory().setChanged();
            // Sends the changed inventory to the client's open container.
            player.containerMenu.broadcastChanges();
            return true;
        }

        Item petItem = petItemFor(pet.getType());
        if (petItem == null) {
            return false;
        }
        // Takes the first stack of that item in any slot and edits it in place; nothing new is
        // added to the inventory.
        ItemStack existingStack = findOwnedPetStack(player, petItem);
        if (existingStack.isEmpty()) {
            player.sendSystemMessage(Component.literal("Bring your pet item back into your inventory before picking up this follower.").withStyle(ChatFormatting.GRAY));
            return false;
        }

        savePetToStack(pet, existingStack);
        pet.discard();
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return true;
    }

    /**
     * True only when a compound is stored under the key; a tag of any other type counts as absent.
     */
    public static boolean hasSummonedItem(OsrsNpcEntity pet) {
        return pet.getPersistentData().contains(SUMMONED_ITEM_TAG, Tag.TAG_COMPOUND);
    }

    /**
     * Rebuilds the stored item, forces its count to 1 and saves the pet's current form into it.
     * Returns EMPTY if parsing fails or the item is no longer a pet item. The pet's own data is
     * left as it is.
     */
    private static ItemStack summonedItem(OsrsNpcEntity pet) {
        ItemStack stack = ItemStack.parse(pet.registryAccess(), pet.getPersistentData().getCompound(SUMMONED_ITEM_TAG)).orElse(ItemStack.EMPTY);
        if (!(stack.getItem() instanceof BossPetItem)) {
            return ItemStack.EMPTY;
        }
        stack.setCount(1);
        savePetToStack(pet, stack);
        return stack;
    }

    /**
     * Works like pickUpPet's summoned path but hands the stack to the caller instead of the
     * inventory; the pet is removed only when a non-empty stack comes back.
     */
    public static ItemStack takeSummonedItem(ServerPlayer owner, OsrsNpcEntity pet) {
        if (!pet.isOwnedBy(owner) || pet.isRemoved() || PetHouseCompanion.isHoused(pet) || !hasSummonedItem(pet)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = summonedItem(pet);
        if (!stack.isEmpty()) {
            pet.getPersistentData().remove(SUMMONED_ITEM_TAG);
            pet.discard();
        }
        return stack;
    }

    /**
     * Copies the stored item tag onto the target, so the target can later be picked up the same
     * way; does nothing if the source has no stored item.
     */
    public static void copySummonedItem(OsrsNpcEntity source, OsrsNpcEntity target) {
        if (hasSummonedItem(source)) {
            target.getPersistentData().put(SUMMONED_ITEM_TAG, source.getPersistentData().getCompound(SUMMONED_ITEM_TAG).copy());
        }
    }

    /**
     * A free slot is enough. Otherwise it looks through the main item slots for a stack with the
     * same item and components that is below its max size.
     */
    public static boolean hasInventoryRoom(ServerPlayer player, ItemStack stack) {
        if (player.getInventory().getFreeSlot() >= 0) {
            return true;
        }
        for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
            ItemStack existing = player.getInventory().getItem(slot);
            if (ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < existing.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cycles an ordinary pet to its next generated form; cats, dogs and phoenix forms are refused.
     * Returns false when there is no next form or it equals the current type, and the advancement
     * is recorded only after the replacement succeeds.
     */
    public static boolean transmogrifyPet(ServerPlayer player, OsrsNpcEntity pet) {
        if (GertrudesCatCompanion.isGertrudesCat(pet) || OsrsDogCompanion.isDog(pet)) {
            return false;
        }

        ResourceLocation currentForm = BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType());
        if (FirelighterItem.isPhoenixForm(currentForm)) {
            return false;
        }

        EntityType<? extends OsrsNpcEntity> nextForm = OsrsGeneratedContent.nextPetTransmogForm(currentForm);
        if (nextForm == null || nextForm == pet.getType()) {
            return false;
        }

        boolean transformed = pet.replaceWithPetForm(nextForm);
        if (transformed) {
            AnotherScapeAdvancements.recordPetTransmog(player, BuiltInRegistries.ENTITY_TYPE.getKey(nextForm));
        }
        return transformed;
    }

    /**
     * Removes each unhoused pet the player owns and counts the removals. Summoned pets go through
     * pickUpPet, so one whose item cannot fit stays in place and is not counted. Other pets have
     * their state saved to a matching inventory stack if one exists, and are discarded either way.
     */
    public static int dismissOwnedPets(ServerPlayer player) {
        List<OsrsNpcEntity> ownedPets = findOwnedPets(player);
        int dismissed = 0;
        for (OsrsNpcEntity ownedPet : ownedPets) {
            if (PetHouseCompanion.isHoused(ownedPet)) {
                continue;
            }
            if (hasSummonedItem(ownedPet)) {
                if (pickUpPet(player, ownedPet)) {
                    dismissed++;
                }
                continue;
            }
            savePetState(player, ownedPet);
            ownedPet.discard();
            dismissed++;
        }
        return dismissed;
    }

    /**
     * Each call registers this item for its type; putIfAbsent keeps the first item if two items
     * share a type.
     */
    private EntityType<? extends OsrsNpcEntity> resolvedPetType() {
        EntityType<? extends OsrsNpcEntity> type = petType.get();
        PET_ITEMS_BY_TYPE.putIfAbsent(type, this);
        return type;
    }

    /**
     * Looks up the cache first, then the generated content mapping for the type's id, then scans
     * all registered items. The scan calls resolvedPetType on each pet item, which fills the cache
     * as it goes, but a generated result is not cached here. Returns null if no item matches.
     */
    private static Item petItemFor(EntityType<?> petType) {
        Item item = PET_ITEMS_BY_TYPE.get(petType);
        if (item != null) {
            return item;
        }

        Item generatedItem = OsrsGeneratedContent.bossPetItemForForm(BuiltInRegistries.ENTITY_TYPE.getKey(petType));
        if (generatedItem != null) {
            return generatedItem;
        }

        for (Item candidate : BuiltInRegistries.ITEM) {
            if (candidate instanceof BossPetItem bossPetItem && bossPetItem.resolvedPetType() == petType) {
                return bossPetItem;
            }
        }
        return null;
    }

    /**
     * Scans every entity in every level, so the cost grows with entity count; returns an empty
     * list when the player has no server.
     */
    public static List<OsrsNpcEntity> findOwnedPets(ServerPlayer player) {
        List<OsrsNpcEntity> pets = new ArrayList<>();
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return pets;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof OsrsNpcEntity pet && !pet.isRemoved() && pet.isOwnedBy(player)) {
                    pets.add(pet);
                }
            }
        }
        return pets;
    }

    /**
     * Scans every container slot, armour and offhand included, and returns the live stack rather
     * than a copy, so callers edit the inventory directly.
     */
    private static ItemStack findOwnedPetStack(ServerPlayer player, Item petItem) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(petItem)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Saves state only when an item maps to the pet's type and the player holds that item;
     * otherwise the state is lost when the caller discards the pet.
     */
    private static void savePetState(ServerPlayer player, OsrsNpcEntity pet) {
        Item petItem = petItemFor(pet.getType());
        if (petItem == null) {
            return;
        }
        ItemStack stack = findOwnedPetStack(player, petItem);
        if (!stack.isEmpty()) {
            savePetToStack(pet, stack);
        }
    }

    /**
     * Writes the cat and dog data and the current form id into the stack's custom data; createPet
     * reads the form back on the next summon.
     */
    public static void savePetToStack(OsrsNpcEntity pet, ItemStack stack) {
        GertrudesCatCompanion.saveToItem(pet, stack);
        OsrsDogCompanion.saveToItem(pet, stack);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(
            PET_FORM_TAG,
            BuiltInRegistries.ENTITY_TYPE.getKey(pet.getType()).toString()
        ));
    }

    /**
     * Cat and dog items use their own tooltips. An empty drop rate list means a skilling pet: it
     * shows acquisition and rate lines, then a hint that depends on whether its type is a phoenix
     * form or has a next transmog form. Any other item lists each drop rate line.
     */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (GertrudesCatCompanion.isCatItem(stack)) {
            GertrudesCatCompanion.appendTooltip(stack, tooltip);
            return;
        }
        if (OsrsDogCompanion.isDogItem(stack)) {
            OsrsDogCompanion.appendTooltip(stack, tooltip);
            return;
        }
        if (dropRateLines.isEmpty()) {
            tooltip.add(Component.literal("Skilling pet").withStyle(ChatFormatting.GRAY));
            if (itemId != null) {
                String acquisition = SkillingPetRewards.acquisitionLine(itemId.getPath());
                String rate = SkillingPetRewards.rateLine(itemId.getPath());
                if (acquisition != null) {
                    tooltip.add(Component.literal(acquisition).withStyle(ChatFormatting.AQUA));
                }
                if (rate != null) {
                    tooltip.add(Component.literal(rate).withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            // Calling resolvedPetType here also registers this item in the cache when the tooltip
            // is drawn.
            ResourceLocation petTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(resolvedPetType());
            if (FirelighterItem.isPhoenixForm(petTypeId)) {
                tooltip.add(Component.literal("Use 200 matching firelighters to recolour").withStyle(ChatFormatting.DARK_GRAY));
            } else if (OsrsGeneratedContent.nextPetTransmogForm(petTypeId) != null) {
                tooltip.add(Component.literal("Right-click follower to cycle default mogs").withStyle(ChatFormatting.DARK_GRAY));
            }
            tooltip.add(Component.literal("Shift-right-click follower to pick it up").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        tooltip.add(Component.literal("Pet drop rate").withStyle(ChatFormatting.GRAY));
        for (String line : dropRateLines) {
            tooltip.add(Component.literal(line).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
