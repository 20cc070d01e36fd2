/*
 * Game tests that push bulk item stacks to their caps and check that each count is conserved. Each
 * test builds a fresh survival fake player through player, and where needed opens a private bank
 * menu through menu. It then drives clicks, shift-moves, swaps, drops, presets, ground merges and
 * pickups, and asserts the exact counts that result. Bulk stacks are passed to roundTrip to
 * confirm that both NBT saving and the validated network codec keep the count and components.
 * Ground-merge tests defer their checks with runAfterDelay, so the entities get ticks to merge
 * first.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.StackCountFormat;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies item behavior at bulk stack cap edges:
 * supply inventory merges, overflow, cursor splitting, identity,
 * persistence, packet validation, and the separate fixed equipment default.
 */
@GameTestHolder("anotherscape_rune_stacks")
@PrefixGameTestTemplate(false)
public final class BulkStackGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void suppliesSaveSyncAndSplitAtTheirLimits(GameTestHelper h) {
        var player = player(h);
        for (var item : new Item[] {Items.ARROW, Items.TIPPED_ARROW, Items.SPECTRAL_ARROW,
                Items.FEATHER, Items.EGG, OsrsGeneratedContent.FISHING_BAIT.get()}) {
            // Per-item inventory caps this test expects: feathers 999_000, eggs 16, and the arrows
            // and bait 10_000. With a cap of 10_000, slot 0 starts at 9_999 and two more are
            // added. One fills slot 0 to 10_000, the other spills into slot 1, and the total is
            // 10_001, which is limit + 1.
            int limit = item == Items.FEATHER ? 999_000 : item == Items.EGG ? 16 : 10_000;
            var inventory = player.getInventory();
            // Clearing at the start of each pass keeps the previous item's stacks and overflow
            // from affecting this item's counts.
            inventory.clearContent();
            inventory.setItem(0, new ItemStack(item, limit - 1));
            ItemStack incoming = new ItemStack(item, 2);
            inventory.add(incoming);
            h.assertTrue(incoming.isEmpty(), "Supply pickup fits");
            h.assertValueEqual(inventory.getItem(0).getMaxStackSize(), limit, "Supply stack limit");
            h.assertValueEqual(inventory.getItem(0).getCount(), limit, "Supply merge stops at cap");
            h.assertValueEqual(inventory.getItem(1).getCount(), 1, "Overflow preserved");
            // Saving to a ListTag, clearing, and loading back proves that a count above vanilla's
            // 64 survives inventory persistence, including the overflow slot.
            ListTag saved = inventory.save(new ListTag());
            inventory.clearContent();
            inventory.load(saved);
            h.assertValueEqual(inventory.countItem(item), limit + 1, "Supply inventory reload");
            // In the player inventory menu, slot 36 is the first hotbar slot, which is inventory
            // slot 0. Button 1 is a right-click, which lifts half the stack: 10_000 gives 5_000,
            // 16 gives 8, and 999_000 gives 499_500. The caps are even, so limit / 2 is exact.
            player.inventoryMenu.clicked(36, 1, ClickType.PICKUP, player);
            h.assertValueEqual(player.inventoryMenu.getCarried().getCount(), limit / 2, "Right-click split");
            // A left-click puts the carried half back, restoring the full stack in slot 0 before
            // it is round-tripped.
            player.inventoryMenu.clicked(36, 0, ClickType.PICKUP, player);
            roundTrip(h, inventory.getItem(0));
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void everyBankItemStacksWithoutChangingComponents(GameTestHelper h) {
        var player = player(h);
        var menu = menu(player);
        // The first menu slot's container is the bank itself, so the test can seed and inspect
        // bank slots directly.
        var bank = menu.slots.getFirst().container;

        var sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.setDamageValue(17);
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Bank sword"));
        // The bank holds one below 999_000 of this exact damaged, named sword. The menu's slot 54
        // shows inventory slot 9, so shift-clicking slot 54 deposits the copy and brings the bank
        // stack to exactly 999_000.
        bank.setItem(0, sword.copyWithCount(998_999));
        player.getInventory().setItem(9, sword.copy());
        menu.clicked(54, 0, ClickType.QUICK_MOVE, player);
        h.assertValueEqual(bank.getItem(0).getCount(), 999_000, "Matching damaged equipment stacks in bank");
        // The bank stack holds 999_000 swords while getMaxStackSize still reports 1. The bank's
        // cap is therefore separate from the item's own inventory limit.
        h.assertValueEqual(bank.getItem(0).getMaxStackSize(), 1, "Inventory equipment limit stays one");

        player.getInventory().setItem(9, sword.copy());
        // Slot 0 is now at the 999_000 bank cap, so this identical sword must land in bank slot 1
        // rather than exceed the cap.
        menu.clicked(54, 0, ClickType.QUICK_MOVE, player);
        h.assertValueEqual(bank.getItem(1).getCount(), 1, "Bank overflow uses another slot");

        // Each variant differs from the banked stack by one component, damage here and the missing
        // name below. Each one must open a new slot (2, then 3) instead of merging.
        var changed = sword.copy();
        changed.setDamageValue(18);
        player.getInventory().setItem(9, changed);
        menu.clicked(54, 0, ClickType.QUICK_MOVE, player);
        h.assertValueEqual(bank.getItem(2).getDamageValue(), 18, "Distinct damage stays separate");

        player.getInventory().setItem(9, new ItemStack(Items.DIAMOND_SWORD));
        menu.clicked(54, 0, ClickType.QUICK_MOVE, player);
        h.assertTrue(!bank.getItem(3).has(DataComponents.CUSTOM_NAME), "Names stay separate");

        roundTrip(h, bank.getItem(0));
        // Closing the menu comes before reopening storage; the reload then checks that the large
        // count and the components of slot 0 survive.
        menu.removed(player);
        var reopened = PrivateBankStorage.open(player);
        h.assertValueEqual(reopened.getItem(0).getCount(), 999_000, "Private bank saves large equipment counts");
        h.assertTrue(ItemStack.isSameItemSameComponents(reopened.getItem(0), sword), "Components survive reload");

        var client = h.makeMockPlayer(GameType.SURVIVAL);
        // A mock client player's menu receives the synced stack via setItem(slot 0, state id 1).
        // The assertion expects the slot to keep all 999_000 rather than clamp them to the sword's
        // limit of 1.
        var clientMenu = new PrivateBankMenu(7, client.getInventory(), client);
        clientMenu.setItem(0, 1, reopened.getItem(0).copy());
        h.assertValueEqual(clientMenu.getSlot(0).getItem().getCount(), 999_000,
                "Client bank does not clamp synchronized counts");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void bankWithdrawalsNeverEscapeInventoryLimits(GameTestHelper h) {
        var player = player(h);
        var menu = menu(player);
        var bank = menu.slots.getFirst().container;
        bank.setItem(0, new ItemStack(Items.IRON_SWORD, 999_000));

        // A left-click on bank slot 0 lifts the whole 999_000 stack onto the cursor, and a second
        // left-click drops it back.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        h.assertValueEqual(menu.getCarried().getCount(), 999_000,
                "Left-click moves the entire bank stack onto the cursor");
        menu.clicked(0, 0, ClickType.PICKUP, player);
        h.assertValueEqual(bank.getItem(0).getCount(), 999_000, "Click deposits sword into large bank stack");

        // A right-click takes half of 999_000, which is 499_500. The following left-click returns
        // that half to the bank.
        menu.clicked(0, 1, ClickType.PICKUP, player);
        h.assertValueEqual(menu.getCarried().getCount(), 499_500, "Right-click carries half the bank stack");
        menu.clicked(0, 0, ClickType.PICKUP, player);

        // SWAP with button 0 targets hotbar slot 0. Only one sword, the sword's limit, may leave
        // the bank that way, and a second swap sends it back. Button 40 does the same with the
        // offhand slot.
        menu.clicked(0, 0, ClickType.SWAP, player);
        h.assertValueEqual(player.getInventory().getItem(0).getCount(), 1, "Number key withdrawal stays legal");
        menu.clicked(0, 0, ClickType.SWAP, player);
        h.assertTrue(player.getInventory().getItem(0).isEmpty(), "Number key deposits matching item");

        menu.clicked(0, 40, ClickType.SWAP, player);
        h.assertValueEqual(player.getInventory().getItem(40).getCount(), 1,
                "Offhand withdrawal stays legal");
        menu.clicked(0, 40, ClickType.SWAP, player);

        // Clicking with a diamond on the cursor exchanges the two stacks. The diamond goes into
        // bank slot 0 and the full 999_000 swords come onto the cursor, so nothing is split or
        // lost.
        menu.setCarried(new ItemStack(Items.DIAMOND));
        menu.clicked(0, 0, ClickType.PICKUP, player);
        h.assertValueEqual(menu.getCarried().getCount(), 999_000, "Bank swaps carry the complete displaced stack");
        h.assertTrue(bank.getItem(0).is(Items.DIAMOND), "Bank swap deposits the previous cursor item");

        // This click swaps the swords back into the bank and the diamond onto the cursor. The
        // cursor is then cleared, so the shift-click starts with an empty cursor.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        menu.setCarried(ItemStack.EMPTY);
        // Shift-clicking equipment fills each of the 36 main inventory slots with a single sword.
        // That leaves 999_000 - 36 = 998_964 in the bank.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        h.assertValueEqual(player.getInventory().countItem(Items.IRON_SWORD), 36, "Shift-click fills available inventory slots");
        h.assertValueEqual(bank.getItem(0).getCount(), 998_964, "Excess equipment stays banked");
        for (int i = 0; i < 36; i++) h.assertValueEqual(player.getInventory().getItem(i).getCount(), 1, "One sword per slot");

        // With every inventory slot already holding a sword at its limit of 1, a second
        // shift-click must move nothing.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        h.assertValueEqual(bank.getItem(0).getCount(), 998_964, "Full inventory leaves bank unchanged");

        // THROW with button 1 takes one item-limit stack out of the bank: one sword, so 998_964
        // becomes 998_963.
        menu.clicked(0, 1, ClickType.THROW, player);
        h.assertValueEqual(bank.getItem(0).getCount(), 998_963, "Drop shortcut removes one legal stack");
        bank.setItem(1, new ItemStack(Items.COBBLESTONE, 999_000));
        menu.clicked(1, 0, ClickType.PICKUP, player);
        h.assertValueEqual(menu.getCarried().getCount(), 999_000, "Ordinary bank stacks move intact on the cursor");
        menu.clicked(1, 0, ClickType.PICKUP, player);
        h.assertValueEqual(bank.getItem(1).getCount(), 999_000, "Ordinary stack deposit merges to the bank limit");

        // Eggs hold only 16 in inventories, yet a 999_000 egg bank stack must still move whole
        // onto the cursor and back.
        bank.setItem(2, new ItemStack(Items.EGG, 999_000));
        menu.clicked(2, 0, ClickType.PICKUP, player);
        h.assertValueEqual(menu.getCarried().getCount(), 999_000, "Egg bank stacks move intact on the cursor");
        menu.clicked(2, 0, ClickType.PICKUP, player);
        h.assertValueEqual(bank.getItem(2).getCount(), 999_000, "Egg redeposit restores every banked egg");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void sharedBankAndPresetsPreserveBulkEquipment(GameTestHelper h) {
        // Loading from an empty CompoundTag gives a blank group-bank store, which holds one
        // group's bank under a random UUID.
        var data = GroupBankStorage.load(new CompoundTag(), h.getLevel().registryAccess());
        UUID group = UUID.randomUUID();
        var bank = data.open(group, 1);
        bank.setItem(0, new ItemStack(Items.IRON_SWORD, 998_999));
        bank.setItem(1, new ItemStack(Items.COBBLESTONE, 999_000));

        var player = player(h);
        // The preset is saved while the new player's inventory is empty. Loading it later must
        // therefore deposit whatever the player is holding into the bank.
        BankPresets.save(player, 0);
        player.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
        // The single sword merges with the 998_999 in bank slot 0 to reach 999_000. A load result
        // starting with "Loaded" signals success.
        h.assertTrue(BankPresets.load(player, bank, 2, 0).startsWith("Loaded"),
                "Preset deposits equipment into full bank's matching stack");
        h.assertValueEqual(bank.getItem(0).getCount(), 999_000, "Preset merges bank equipment");

        player.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
        // Slot 0 is now full and slot 1 holds cobblestone, so the same deposit fails with "Not
        // enough". The sword must remain in the inventory, which means nothing was partly applied.
        h.assertTrue(BankPresets.load(player, bank, 2, 0).startsWith("Not enough"),
                "Full bulk bank rejects preset atomically");
        h.assertValueEqual(player.getInventory().getItem(0).getCount(), 1, "Rejected preset preserves inventory");

        // Saving and reloading the whole store, then reopening the same group, checks that the
        // bulk count persists in shared banks.
        data = GroupBankStorage.load(data.save(new CompoundTag(), h.getLevel().registryAccess()),
                h.getLevel().registryAccess());
        h.assertValueEqual(data.open(group, 1).getItem(0).getCount(), 999_000, "Shared bank bulk counts persist");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void bankFeatherStacksWithdrawAndOverflowWithoutLoss(GameTestHelper h) {
        var player = player(h);
        var menu = menu(player);
        var bank = menu.slots.getFirst().container;
        bank.setItem(0, new ItemStack(Items.FEATHER, 999_000));

        // Button 0 withdraws the full 999_000 and button 1 withdraws half, 499_500. After each,
        // the bank must hold the exact remainder, and the left-click deposit must restore 999_000.
        for (int button : new int[] {0, 1}) {
            int withdrawn = button == 0 ? 999_000 : 499_500;
            menu.clicked(0, button, ClickType.PICKUP, player);
            h.assertValueEqual(menu.getCarried().getCount(), withdrawn,
                    "Feather cursor withdrawal respects full and half stack amounts");
            h.assertValueEqual(bank.getItem(0).getCount(), 999_000 - withdrawn,
                    "Feather withdrawal conserves bank remainder");
            menu.clicked(0, 0, ClickType.PICKUP, player);
            h.assertValueEqual(bank.getItem(0).getCount(), 999_000, "Feather cursor deposit restores the full bank stack");
        }

        // Feathers cap at 999_000 in inventories, so a hotbar swap can take the whole bank stack,
        // unlike the one-sword limit above.
        menu.clicked(0, 0, ClickType.SWAP, player);
        h.assertValueEqual(player.getInventory().getItem(0).getCount(), 999_000,
                "Feather hotbar withdrawal respects its inventory cap");
        menu.clicked(0, 0, ClickType.SWAP, player);

        // After the swap back, shift-withdrawing must move all 999_000 feathers into the inventory
        // and empty bank slot 0, with no slot above the cap.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        h.assertValueEqual(player.getInventory().countItem(Items.FEATHER), 999_000, "Shift withdrawal retains every feather");
        h.assertTrue(bank.getItem(0).isEmpty(), "Shift withdrawal drains the bank when inventory has enough space");
        for (int slot = 0; slot < 36; slot++) {
            h.assertTrue(player.getInventory().getItem(slot).getCount() <= 999_000,
                    "Shift withdrawal uses legal feather stacks");
        }

        // Shift-moving every player slot of the menu, from 54 to the end, gathers the feathers
        // back into bank slot 0 and leaves none behind.
        for (int slot = 54; slot < menu.slots.size(); slot++) {
            menu.quickMoveStack(player, slot);
        }
        h.assertValueEqual(bank.getItem(0).getCount(), 999_000, "Shift deposits reassemble the bank stack");
        h.assertValueEqual(player.getInventory().countItem(Items.FEATHER), 0, "Shift deposits leave no duplicate feathers");

        // Bank slot 0 is full again, so 100 extra feathers shifted from menu slot 54 (inventory
        // slot 9) must go to bank slot 1.
        player.getInventory().setItem(9, new ItemStack(Items.FEATHER, 100));
        menu.quickMoveStack(player, 54);
        h.assertValueEqual(bank.getItem(0).getCount(), 999_000, "Deposits never exceed the bank stack cap");
        h.assertValueEqual(bank.getItem(1).getCount(), 100, "A full feather bank stack sends overflow to another slot");

        roundTrip(h, bank.getItem(0));
        menu.removed(player);
        var reopened = PrivateBankStorage.open(player);
        h.assertValueEqual(reopened.getItem(0).getCount(), 999_000, "Full feather bank stack survives saving");
        h.assertValueEqual(reopened.getItem(1).getCount(), 100, "Feather bank overflow survives saving");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void oldBankStacksConsolidateWithinTheirPages(GameTestHelper h) {
        var player = player(h);
        var bank = PrivateBankStorage.open(player);
        // Slots 0 and 1 hold matching 64 stacks, and slot 54 holds another. Reopening storage
        // merges 0 and 1 into 128 but must leave slot 54 alone, because the test treats it as a
        // different page.
        bank.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        bank.setItem(1, new ItemStack(Items.COBBLESTONE, 64));
        bank.setItem(54, new ItemStack(Items.COBBLESTONE, 64));
        bank = PrivateBankStorage.open(player);
        h.assertValueEqual(bank.getItem(0).getCount(), 128, "Existing stacks combine on open");
        h.assertTrue(bank.getItem(1).isEmpty(), "Combined slot becomes available");
        h.assertValueEqual(bank.getItem(54).getCount(), 64, "Page organization remains intact");

        // Here 990_000 + 10_000 = 1_000_000 exceeds the 999_000 bank cap. After reopening, slot 0
        // is capped at 999_000 and slot 1 keeps the remaining 1_000.
        bank.setItem(0, new ItemStack(Items.COBBLESTONE, 990_000));
        bank.setItem(1, new ItemStack(Items.COBBLESTONE, 10_000));
        bank = PrivateBankStorage.open(player);
        h.assertValueEqual(bank.getItem(0).getCount(), 999_000, "Reload consolidation stops at the bank stack cap");
        h.assertValueEqual(bank.getItem(1).getCount(), 1_000, "Reload consolidation preserves overflow");
        h.assertValueEqual(bank.getItem(54).getCount(), 64, "Cap consolidation preserves page organization");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void arrowsMergeOnTheGroundAndCompactCountsStayHonest(GameTestHelper h) {
        // Expected compact labels: counts below 1000 print plainly. Thousands keep one decimal
        // that is cut, not rounded, so 1999 gives 1.9k, and 1001 drops to 1k. From 10000 up the
        // label is whole thousands.
        for (String[] pair : new String[][] {{"999", "999"}, {"1000", "1k"}, {"1001", "1k"},
                {"1200", "1.2k"}, {"1999", "1.9k"}, {"9999", "9.9k"}, {"10000", "10k"},
                {"999000", "999k"}}) {
            h.assertValueEqual(StackCountFormat.compact(Integer.parseInt(pair[0])), pair[1],
                    "Compact count " + pair[0]);
        }

        var pos = h.absoluteVec(new Vec3(1.5, 2, 1.5));
        // The two stacks add up to 6_000 + 4_000 = 10_000, exactly the arrow cap, so one merged
        // entity can hold them all.
        var first = new ItemEntity(h.getLevel(), pos.x, pos.y, pos.z, new ItemStack(Items.ARROW, 6_000));
        var second = new ItemEntity(h.getLevel(), pos.x, pos.y, pos.z, new ItemStack(Items.ARROW, 4_000));
        for (var entity : new ItemEntity[] {first, second}) {
            // With no gravity, no motion and no pickup delay, both entities stay at the same point
            // so they can merge. They are also ready to be picked up by the touch below.
            entity.setNoGravity(true);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.setNoPickUpDelay();
            h.getLevel().addFreshEntity(entity);
        }
        // After 45 ticks exactly one entity should be removed, having merged into the other; the
        // survivor is the one checked.
        h.runAfterDelay(45, () -> {
            h.assertTrue(first.isRemoved() != second.isRemoved(), "Dropped arrows merge");
            var merged = first.isRemoved() ? second : first;
            h.assertValueEqual(merged.getItem().getCount(), 10_000, "Drop merge conserves arrows");
            // A fresh player is created here, so the inventory count reflects only this pickup.
            var player = player(h);
            merged.playerTouch(player);
            h.assertValueEqual(player.getInventory().countItem(Items.ARROW), 10_000, "Arrow pickup conserves bulk count");
            h.succeed();
        });
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void feathersMergeOnTheGroundAndFillTheirInventoryCap(GameTestHelper h) {
        var pos = h.absoluteVec(new Vec3(1.5, 2, 1.5));
        // The two stacks add up to 600_000 + 399_000 = 999_000, the feather cap. They must merge
        // into one entity and then fit in a single inventory slot.
        var first = new ItemEntity(h.getLevel(), pos.x, pos.y, pos.z, new ItemStack(Items.FEATHER, 600_000));
        var second = new ItemEntity(h.getLevel(), pos.x, pos.y, pos.z, new ItemStack(Items.FEATHER, 399_000));
        for (var entity : new ItemEntity[] {first, second}) {
            entity.setNoGravity(true);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.setNoPickUpDelay();
            h.getLevel().addFreshEntity(entity);
        }
        h.runAfterDelay(45, () -> {
            h.assertTrue(first.isRemoved() != second.isRemoved(), "Dropped feathers merge at their larger cap");
            var merged = first.isRemoved() ? second : first;
            h.assertValueEqual(merged.getItem().getCount(), 999_000, "Drop merge conserves every feather");
            var player = player(h);
            merged.playerTouch(player);
            h.assertValueEqual(player.getInventory().getItem(0).getCount(), 999_000,
                    "Feather pickup fills one inventory slot up to its cap");
            // The whole stack fits, so picking it up must remove the ground entity instead of
            // leaving a copy.
            h.assertTrue(merged.isRemoved(), "Feather pickup leaves no duplicate ground stack");
            h.succeed();
        });
    }

    private static FakePlayer player(GameTestHelper h) {
        // Each call builds a new fake player with a random UUID, so players made in different
        // tests or calls do not share a profile.
        var player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "BulkStackTest"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    private static PrivateBankMenu menu(FakePlayer player) {
        var menu = new PrivateBankMenu(7, player.getInventory(), player);
        // Setting containerMenu makes this bank menu the player's open menu, which is what the
        // click handlers act on.
        player.containerMenu = menu;
        return menu;
    }

    private static void roundTrip(GameTestHelper h, ItemStack stack) {
        var registries = h.getLevel().registryAccess();
        // Saving to NBT with the level's registries and parsing back must give a stack that
        // matches on item, count and components.
        var saved = ItemStack.parse(registries, stack.save(registries)).orElseThrow();
        h.assertTrue(ItemStack.matches(stack, saved), "Save preserves bulk count and components");
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            // The validated stream codec encodes and decodes through a registry-aware buffer. The
            // finally block releases the buffer even when an assertion throws.
            var codec = ItemStack.validatedStreamCodec(ItemStack.STREAM_CODEC);
            codec.encode(buffer, stack);
            h.assertTrue(ItemStack.matches(stack, codec.decode(buffer)), "Network preserves bulk count and components");
        } finally {
            buffer.release();
        }
    }
}
