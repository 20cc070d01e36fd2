/*
 * Keeps boss pets in a house's pet house: the stored item stacks live in PlayerOwnedHouseSavedData
 * keyed by owner and house position, and each stored pet is also spawned as a live entity that
 * PetHouseCompanion tags with its storage id and house. Using a pet item on the house stores it;
 * using anything else first reconciles the live entities with the saved list, then opens a paged
 * chest menu whose clicks withdraw pets. Withdrawing, from the menu or through withdrawPet, copies
 * the live entity's state back into the stack, removes the record, discards the entity and gives
 * the stack to the player.
 */
package com.alsavia.anotherscape.poh;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.pet.PetHouseCompanion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.phys.Vec3;

public final class PohPetHouseStorage {
    private static final int MENU_ROWS = 6;
    private static final int MENU_SIZE = MENU_ROWS * 9;
    /**
     * The top five rows (45 slots) hold one page of pets; the bottom row holds the previous arrow
     * (45), the info sign (49) and the next arrow (53).
     */
    private static final int PAGE_SIZE = MENU_SIZE - 9;
    private static final int PREVIOUS_PAGE_SLOT = PAGE_SIZE;
    private static final int INFO_SLOT = PAGE_SIZE + 4;
    private static final int NEXT_PAGE_SLOT = PAGE_SIZE + 8;

    private PohPetHouseStorage() {
    }

    /**
     * A held boss pet item is always stored and never opens the menu; otherwise reconciling first
     * makes the roaming entities match the list the menu shows.
     */
    static void interact(ServerPlayer player, InteractionHand hand, BlockPos house, PohFurnitureCatalog.Entry entry) {
        ItemStack held = player.getItemInHand(hand);
        if (held.getItem() instanceof BossPetItem petItem) {
            storeHeldPet(player, held, petItem, house, entry.petCapacity(), entry.name());
            return;
        }
        reconcile(player, house);
        player.openMenu(new SimpleMenuProvider(
                (windowId, inventory, ignored) -> new Menu(windowId, inventory, player, house, entry),
                Component.literal(entry.name())));
    }

    static boolean hasPetsAt(ServerPlayer player, BlockPos house) {
        return !data(player).petsAt(player.getUUID(), house).isEmpty();
    }

    /**
     * Acts only on an entity that has both a storage id and a house tag and is owned by this
     * player; the entity is passed on so withdraw need not search for it.
     */
    public static boolean withdrawPet(ServerPlayer player, OsrsNpcEntity pet) {
        UUID petId = PetHouseCompanion.petId(pet);
        BlockPos house = PetHouseCompanion.house(pet);
        if (petId == null || house == null || !pet.isOwnedBy(player)) {
            return false;
        }
        return withdraw(player, petId, house, pet);
    }

    private static void storeHeldPet(ServerPlayer player, ItemStack held, BossPetItem petItem,
                                     BlockPos house, int capacity, String houseName) {
        PlayerOwnedHouseSavedData storage = data(player);
        List<PlayerOwnedHouseSavedData.StoredPet> pets = storage.petsAt(player.getUUID(), house);
        // A capacity of 0 or less rejects every pet; this count is reused for the spawn spot and
        // the success message.
        if (capacity <= 0 || pets.size() >= capacity) {
            player.displayClientMessage(Component.literal(houseName + " is full ("
                    + pets.size() + "/" + capacity + ").").withStyle(ChatFormatting.RED), true);
            return;
        }

        // Stores one pet per use, whatever the held count.
        ItemStack storedStack = held.copyWithCount(1);
        // If the same pet is out with the player, its live state is written into the stored copy;
        // when hasSummonedItem is true for it, it is neither copied nor discarded.
        OsrsNpcEntity activePet = petItem.matchingActivePet(player, storedStack);
        if (activePet != null && BossPetItem.hasSummonedItem(activePet)) {
            activePet = null;
        }
        if (activePet != null) {
            BossPetItem.savePetToStack(activePet, storedStack);
        }

        // A random id, not taken from the item, links the saved record to the entity.
        UUID petId = UUID.randomUUID();
        ServerLevel level = player.serverLevel();
        OsrsNpcEntity housedPet = petItem.createPet(level, player, storedStack);
        if (housedPet == null) {
            player.displayClientMessage(Component.literal("That pet could not enter the menagerie.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Index pets.size() is the next position in the spread around the house.
        moveToHouse(housedPet, house, pets.size());
        PetHouseCompanion.house(housedPet, petId, house);
        // The entity is spawned before the record is saved; if spawning fails, nothing is saved or
        // taken.
        if (!level.addFreshEntity(housedPet)) {
            player.displayClientMessage(Component.literal("That pet could not enter the menagerie.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        PlayerOwnedHouseSavedData.StoredPet storedPet = new PlayerOwnedHouseSavedData.StoredPet(
                petId, storedStack, house);
        // storePet gets the capacity too and may still refuse; the spawned entity is then
        // discarded so no unrecorded pet roams the house.
        if (!storage.storePet(player.getUUID(), storedPet, capacity)) {
            housedPet.discard();
            return;
        }
        // The old active pet and one held item are removed only after the record is saved, so each
        // earlier failure leaves them unchanged.
        if (activePet != null) {
            activePet.discard();
        }
        if (!player.isCreative()) {
            held.shrink(1);
        }
        player.getInventory().setChanged();
        player.playNotifySound(SoundEvents.WOLF_AMBIENT, SoundSource.PLAYERS, 0.8F, 1.15F);
        player.sendSystemMessage(Component.literal("Your pet settles into " + houseName
                + " (" + (pets.size() + 1) + "/" + capacity + ").")
                .withStyle(ChatFormatting.GREEN));
    }

    /**
     * Looks the record up by id at this house only; an id stored at another house returns false.
     */
    private static boolean withdraw(ServerPlayer player, UUID petId, BlockPos house,
                                    OsrsNpcEntity knownPet) {
        PlayerOwnedHouseSavedData storage = data(player);
        PlayerOwnedHouseSavedData.StoredPet stored = storage.petsAt(player.getUUID(), house).stream()
                .filter(pet -> pet.id().equals(petId))
                .findFirst()
                .orElse(null);
        if (stored == null) {
            return false;
        }
        // With no entity given, searches the player's owned pets by id; if none is found, the
        // stack is returned as last saved.
        OsrsNpcEntity livePet = knownPet != null ? knownPet : findLivePet(player, petId);
        ItemStack returned = stored.stack().copy();
        // Saving the live state into the record before removal makes the stack from removePet
        // carry it.
        if (livePet != null) {
            BossPetItem.savePetToStack(livePet, returned);
            storage.updatePet(player.getUUID(), petId, returned);
        }
        returned = storage.removePet(player.getUUID(), petId);
        // An empty stack means removal failed; the entity is kept and nothing is given.
        if (returned.isEmpty()) {
            return false;
        }
        if (livePet != null) {
            livePet.discard();
        }
        // Inventory.add shrinks the stack by what fits, and any remainder is dropped at the
        // player.
        if (!player.getInventory().add(returned) && !returned.isEmpty()) {
            player.drop(returned, false);
        }
        player.getInventory().setChanged();
        player.playNotifySound(SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8F, 1.1F);
        player.sendSystemMessage(Component.literal("You take your pet out of its POH pet house.")
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /**
     * Makes live entities at this house match the saved list one to one: an entity with no id, an
     * id not in storage, or a second entity for the same id is discarded, and each stored pet with
     * no live entity is respawned.
     */
    private static void reconcile(ServerPlayer player, BlockPos house) {
        List<PlayerOwnedHouseSavedData.StoredPet> storedPets = data(player).petsAt(player.getUUID(), house);
        Map<UUID, PlayerOwnedHouseSavedData.StoredPet> expected = new HashMap<>();
        for (PlayerOwnedHouseSavedData.StoredPet pet : storedPets) {
            expected.put(pet.id(), pet);
        }
        Set<UUID> found = new HashSet<>();
        for (OsrsNpcEntity pet : BossPetItem.findOwnedPets(player)) {
            if (!house.equals(PetHouseCompanion.house(pet))) {
                continue;
            }
            UUID petId = PetHouseCompanion.petId(pet);
            // found.add returns false for a repeated id, so only the first entity seen per id
            // survives.
            if (petId == null || !expected.containsKey(petId) || !found.add(petId)) {
                pet.discard();
            }
        }
        // index counts every stored pet, respawned or not, so each pet's spot depends on its place
        // in the saved list.
        int index = 0;
        for (PlayerOwnedHouseSavedData.StoredPet stored : storedPets) {
            if (!found.contains(stored.id()) && stored.stack().getItem() instanceof BossPetItem item) {
                OsrsNpcEntity pet = item.createPet(player.serverLevel(), player, stored.stack());
                if (pet != null) {
                    moveToHouse(pet, house, index);
                    PetHouseCompanion.house(pet, stored.id(), house);
                    player.serverLevel().addFreshEntity(pet);
                }
            }
            index++;
        }
    }

    /**
     * Matches on id alone across all owned pets, without checking the house.
     */
    private static OsrsNpcEntity findLivePet(ServerPlayer player, UUID petId) {
        for (OsrsNpcEntity pet : BossPetItem.findOwnedPets(player)) {
            if (petId.equals(PetHouseCompanion.petId(pet))) {
                return pet;
            }
        }
        return null;
    }

    /**
     * Places pets around the house's bottom centre: each index turns a further 2.399963...
     * radians, and the radius cycles 2.5, 3.5, 4.5, 5.5 every four indices. Index 0 lands 2.5
     * blocks along +x; index 1 at radius 3.5 lands near x -2.58, z +2.36, facing about 137.5
     * degrees.
     */
    private static void moveToHouse(OsrsNpcEntity pet, BlockPos house, int index) {
        double angle = index * 2.399963229728653D;
        double radius = 2.5D + Math.floorMod(index, 4);
        Vec3 center = Vec3.atBottomCenterOf(house);
        pet.moveTo(center.x + Math.cos(angle) * radius,
                center.y,
                center.z + Math.sin(angle) * radius,
                (float) Math.toDegrees(angle),
                0.0F);
    }

    /**
     * Storage belongs to the server and is fetched on each call, not kept in a field.
     */
    private static PlayerOwnedHouseSavedData data(ServerPlayer player) {
        return PlayerOwnedHouseSavedData.get(player.server);
    }

    private static final class Menu extends ChestMenu {
        private final ServerPlayer owner;
        private final BlockPos house;
        private final PohFurnitureCatalog.Entry entry;
        private final SimpleContainer display;
        /**
         * Id of the pet in each slot of the current page, with list index equal to slot, so a
         * click withdraws by the id that was shown.
         */
        private final List<UUID> visiblePetIds = new ArrayList<>();
        /**
         * Zero-based; refresh clamps it when withdrawals shrink the list.
         */
        private int page;

        private Menu(int windowId, Inventory inventory, ServerPlayer owner, BlockPos house,
                     PohFurnitureCatalog.Entry entry) {
            this(windowId, inventory, owner, house, entry, new SimpleContainer(MENU_SIZE));
        }

        private Menu(int windowId, Inventory inventory, ServerPlayer owner, BlockPos house,
                     PohFurnitureCatalog.Entry entry, SimpleContainer display) {
            super(MenuType.GENERIC_9x6, windowId, inventory, display, MENU_ROWS);
            this.owner = owner;
            // Keeps an immutable copy so a mutable position passed in cannot move the menu's
            // target.
            this.house = house.immutable();
            this.entry = entry;
            this.display = display;
            refresh();
        }

        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            if (slotId < 0 || slotId >= display.getContainerSize()) {
                super.clicked(slotId, button, clickType, player);
                return;
            }
            // Any click kind on a pet slot withdraws it; slots past the page's pets fall through
            // to the arrow checks, and other slots do nothing.
            if (slotId < visiblePetIds.size()) {
                withdraw(owner, visiblePetIds.get(slotId), house, null);
                refresh();
            } else if (slotId == PREVIOUS_PAGE_SLOT && page > 0) {
                page--;
                refresh();
            } else if (slotId == NEXT_PAGE_SLOT && page + 1 < pageCount()) {
                page++;
                refresh();
            }
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            // Shift-clicking a pet slot also withdraws; shift-clicks in the player inventory
            // arrive with ids of 54 or more and do nothing.
            if (slot >= 0 && slot < visiblePetIds.size()) {
                withdraw(owner, visiblePetIds.get(slot), house, null);
                refresh();
            }
            return ItemStack.EMPTY;
        }

        @Override
        public boolean canTakeItemForPickAll(ItemStack itemStack, Slot targetSlot) {
            return targetSlot.container != display && super.canTakeItemForPickAll(itemStack, targetSlot);
        }

        private void refresh() {
            List<PlayerOwnedHouseSavedData.StoredPet> pets = data(owner).petsAt(owner.getUUID(), house);
            // Rounds up to whole pages, with at least one: 0 pets give 1 page, 45 give 1, 46 give
            // 2. Withdrawing the only pet on page index 1 of 46 clamps page back to 0.
            int pages = Math.max(1, (pets.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            page = Math.min(page, pages - 1);
            visiblePetIds.clear();
            // Clears every slot first so previews of withdrawn pets vanish.
            for (int slot = 0; slot < MENU_SIZE; slot++) {
                display.setItem(slot, ItemStack.EMPTY);
            }

            int start = page * PAGE_SIZE;
            int end = Math.min(pets.size(), start + PAGE_SIZE);
            for (int index = start; index < end; index++) {
                PlayerOwnedHouseSavedData.StoredPet pet = pets.get(index);
                // Works on a copy so the added lore never reaches the saved stack.
                ItemStack preview = pet.stack().copy();
                preview.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("Click to take this pet out")
                                .withStyle(ChatFormatting.GREEN))));
                display.setItem(index - start, preview);
                visiblePetIds.add(pet.id());
            }

            // Panes fill the bottom row and arrows replace them only when a neighbouring page
            // exists.
            ItemStack filler = named(Items.GRAY_STAINED_GLASS_PANE, " ");
            for (int slot = PAGE_SIZE; slot < MENU_SIZE; slot++) {
                display.setItem(slot, filler.copy());
            }
            if (page > 0) {
                display.setItem(PREVIOUS_PAGE_SLOT, named(Items.ARROW, "Previous page"));
            }
            ItemStack info = named(Items.OAK_SIGN, entry.name() + ": " + pets.size()
                    + "/" + entry.petCapacity());
            info.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("Use a pet item on the house to store it")
                            .withStyle(ChatFormatting.GRAY),
                    Component.literal("Stored pets roam around this house")
                            .withStyle(ChatFormatting.GRAY))));
            display.setItem(INFO_SLOT, info);
            if (page + 1 < pages) {
                display.setItem(NEXT_PAGE_SLOT, named(Items.ARROW, "Next page"));
            }
            broadcastChanges();
        }

        /**
         * Re-reads storage when clicked, with the same rounding as refresh.
         */
        private int pageCount() {
            int count = data(owner).petsAt(owner.getUUID(), house).size();
            return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
        }

        private static ItemStack named(Item item, String name) {
            ItemStack stack = new ItemStack(item);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(name).withStyle(ChatFormatting.GOLD));
            return stack;
        }
    }
}
