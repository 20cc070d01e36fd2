/*
 * Game tests for moving BossPetItem pets between item form and follower form through summoning,
 * bank menus and pickup. Each test gives a fake player a pet reward stack and keeps a copy as its
 * identity, because summoning consumes the original. It then finds the follower with
 * matchingActivePet and calls pickUpPet, checking item counts in the inventory and in
 * PrivateBankStorage. The rules checked are that pickup succeeds at most once per follower and
 * needs a free slot. A follower made directly with createPet hands back its item only once that
 * item is out of the bank. player() builds a positioned fake player and count() totals matching
 * items in any container.
 */
package com.alsavia.anotherscape.pet;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.economy.PrivateBankMenu;
import com.alsavia.anotherscape.economy.PrivateBankStorage;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.BossPetItem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies that a pet can exist as a summoned companion or as an item, never simultaneously. */
@GameTestHolder("anotherscape_pet_soulbound")
@PrefixGameTestTemplate(false)
public final class PetBankingGameTests {
    @GameTest(template = "pvm_empty")
    public static void bankDepositThenFollowerPickupCannotDuplicatePets(GameTestHelper h) {
        // Each of the four passes uses a fresh player and a different bank action: quick-move on
        // slot 81, swap into slot 0, pick up from 81 and place on 0, and menu button 5 after
        // moving slot 0 to slot 9.
        for (int depositMode = 0; depositMode < 4; depositMode++) {
            FakePlayer player = player(h);
            BossPetItem item = (BossPetItem) OsrsGeneratedContent.BEAVER_PET_ITEM.get();
            ItemStack token = BossPetItem.createReward(item, player.registryAccess());
            // The copy keeps the stack's data after use() empties token, so matchingActivePet can
            // still find the follower made from it.
            ItemStack identity = token.copy();
            player.getInventory().setItem(0, token);

            item.use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            OsrsNpcEntity pet = item.matchingActivePet(player, identity);
            h.assertTrue(pet != null, "Using the pet item summons a follower");
            h.assertTrue(token.isEmpty(), "Summoning consumes the original item");
            h.assertValueEqual(count(player.getInventory(), item), 0, "A summoned pet has no item to bank");

            // The menu is set as the player's open container before clicking and is replaced by
            // inventoryMenu after removed(), like a normal open and close.
            PrivateBankMenu menu = new PrivateBankMenu(7, player.getInventory(), player);
            player.containerMenu = menu;
            // The bank container is read from the menu's first slot, so the check looks at what
            // the menu itself writes to.
            Container bank = ((Slot) menu.slots.getFirst()).container;
            switch (depositMode) {
                case 0 -> menu.clicked(81, 0, ClickType.QUICK_MOVE, player);
                case 1 -> menu.clicked(0, 0, ClickType.SWAP, player);
                case 2 -> {
                    menu.clicked(81, 0, ClickType.PICKUP, player);
                    menu.clicked(0, 0, ClickType.PICKUP, player);
                }
                case 3 -> {
                    player.getInventory().setItem(9, player.getInventory().removeItemNoUpdate(0));
                    menu.clickMenuButton(player, 5);
                }
                default -> {}
            }
            h.assertValueEqual(count(bank, item), 0, "Bank controls cannot deposit a summoned pet");

            menu.removed(player);
            player.containerMenu = player.inventoryMenu;
            // Shift is held and the pet is interacted with three times; only the first may give
            // back the item, so the count after the loop must still be 1.
            player.setShiftKeyDown(true);
            for (int attempt = 0; attempt < 3; attempt++) {
                pet.interact(player, InteractionHand.MAIN_HAND);
            }
            h.assertTrue(pet.isRemoved(), "Pickup removes the follower");
            h.assertValueEqual(count(player.getInventory(), item), 1, "Repeated pickup returns exactly one item");
            // The bank is reopened through PrivateBankStorage rather than the closed menu, so this
            // checks stored contents.
            h.assertValueEqual(count(PrivateBankStorage.open(player), item), 0, "No duplicate is banked");

            // The returned item is quick-moved into a new menu, which banks it; a later pickUpPet
            // on the already removed follower must then fail and create nothing.
            PrivateBankMenu reopened = new PrivateBankMenu(8, player.getInventory(), player);
            player.containerMenu = reopened;
            reopened.clicked(81, 0, ClickType.QUICK_MOVE, player);
            reopened.removed(player);
            player.containerMenu = player.inventoryMenu;
            h.assertFalse(BossPetItem.pickUpPet(player, pet), "Banking the returned item cannot revive stale pickup");
            h.assertValueEqual(count(player.getInventory(), item), 0, "No second pet item is created");
            h.assertValueEqual(count(PrivateBankStorage.open(player), item), 1,
                    "Only the original item can be banked");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void everyPetTransfersItsOriginalItemExactlyOnce(GameTestHelper h) {
        var player = player(h);
        int checked = 0;
        // Every registered item is scanned and only BossPetItem entries are tested, so newly
        // registered pets are covered without listing them.
        for (var entry : BuiltInRegistries.ITEM) {
            if (!(entry instanceof BossPetItem petItem)) {
                continue;
            }
            ItemStack token = BossPetItem.createReward(entry, player.registryAccess());
            // A custom name marks the stack, so after pickup the test can tell the original stack
            // came back and not a freshly created reward.
            token.set(DataComponents.CUSTOM_NAME, Component.literal("My original pet"));
            ItemStack identity = token.copy();
            player.getInventory().setItem(0, token);
            petItem.use(h.getLevel(), player, InteractionHand.MAIN_HAND);

            OsrsNpcEntity pet = petItem.matchingActivePet(player, identity);
            h.assertTrue(pet != null, "Registered pet creates a companion");
            h.assertTrue(player.getInventory().isEmpty(), "The item disappears while the pet is out");
            h.assertTrue(BossPetItem.pickUpPet(player, pet), "The follower returns the original item");
            h.assertValueEqual(count(player.getInventory(), entry), 1, "Pickup returns exactly one item");
            h.assertTrue(player.getInventory().getItem(0).getHoverName().getString().equals("My original pet"),
                    "The original item's name is preserved");
            h.assertFalse(BossPetItem.pickUpPet(player, pet), "A second pickup cannot return the same item again");
            // Clearing the inventory and discarding the follower resets state, so the next pet
            // again starts in an empty slot 0.
            player.getInventory().clearContent();
            pet.discard();
            checked++;
        }
        // The threshold proves the scan found pets at all; with no BossPetItem entries, checked
        // would stay 0 and the test would fail.
        h.assertTrue(checked > 40, "Includes boss, skilling, cat, and dog pets");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void fullInventoryKeepsThePetOutUntilThereIsRoom(GameTestHelper h) {
        FakePlayer player = player(h);
        BossPetItem item = (BossPetItem) OsrsGeneratedContent.BEAVER_PET_ITEM.get();
        ItemStack token = BossPetItem.createReward(item, player.registryAccess());
        ItemStack identity = token.copy();
        // summonPet is called directly with a stack that was never put in the inventory, so the
        // slots can then be filled with cobblestone.
        h.assertTrue(BossPetItem.summonPet(player, token), "Pet is summoned");
        OsrsNpcEntity pet = item.matchingActivePet(player, identity);
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }

        // With all 36 slots full, pickup has to fail and keep the follower, rather than dropping
        // the item on the ground or destroying it.
        h.assertFalse(BossPetItem.pickUpPet(player, pet), "A full inventory cannot trigger a replacement drop");
        h.assertFalse(pet.isRemoved(), "The pet stays out until there is room");
        h.assertValueEqual(count(player.getInventory(), item), 0, "No duplicate enters the inventory");
        h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8.0),
                entity -> entity.getItem().is(item)).isEmpty(), "No duplicate is dropped on the ground");

        // Only slot 8 is freed, so the returned pet must land in exactly that slot.
        player.getInventory().setItem(8, ItemStack.EMPTY);
        h.assertTrue(BossPetItem.pickUpPet(player, pet), "Making room allows pickup");
        h.assertTrue(player.getInventory().getItem(8).is(item), "The original pet item fills the free slot");
        h.assertFalse(BossPetItem.pickUpPet(player, pet), "Pickup is still exactly once");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void legacyFollowersCannotDuplicateBankedItems(GameTestHelper h) {
        FakePlayer player = player(h);
        BossPetItem item = (BossPetItem) OsrsGeneratedContent.BEAVER_PET_ITEM.get();
        ItemStack token = BossPetItem.createReward(item, player.registryAccess());
        // createPet spawns a follower without consuming token, so the same stack can then be
        // banked while its follower is still out.
        OsrsNpcEntity legacy = item.createPet(h.getLevel(), player, token);

        PrivateBankStorage.Bank bank = PrivateBankStorage.open(player);
        bank.setItem(0, token);
        // While the stack sits in the bank, pickup must not make a second copy in the inventory.
        h.assertFalse(BossPetItem.pickUpPet(player, legacy), "Legacy followers cannot mint a banked item");
        h.assertTrue(player.getInventory().isEmpty(), "No duplicate appears");
        player.getInventory().setItem(0, bank.removeItemNoUpdate(0));
        // removeItemNoUpdate does not mark the bank changed, so setChanged is called by hand after
        // the stack is taken out.
        bank.setChanged();
        // Once the stack is back in the inventory, pickup succeeds and the count of 1 shows the
        // existing item was reused rather than a new one added.
        h.assertTrue(BossPetItem.pickUpPet(player, legacy), "Legacy followers reuse their existing item");
        h.assertValueEqual(count(player.getInventory(), item), 1, "Migration preserves exactly one item");
        h.succeed();
    }

    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "PetBankTest"));
        var pos = h.absolutePos(new BlockPos(2, 2, 2));
        // Adding 0.5 to x and z centres the player on the block at relative (2, 2, 2) inside the
        // test structure.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0f, 0.0f);
        return player;
    }

    /**
     * count() adds up stack sizes, not occupied slots, so one stack of 2 counts as 2.
     */
    private static int count(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }
}
