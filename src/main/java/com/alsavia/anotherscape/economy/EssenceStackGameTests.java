/*
 * Runs in-game tests that check the three essence items can hold 999,000 per stack and keep that
 * count through saving, network encoding, inventory merging and splitting, chest shift-clicks and
 * NeoForge item handlers. Each test loops over the list from essences() and repeats the same
 * checks for every item. The two tests that click through menus use a throwaway FakePlayer from
 * player() and discard it in a finally block, so a failed assertion still removes it. Runes and
 * cobblestone serve as controls to show the raised cap applies only to essence.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModItems;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

@GameTestHolder("anotherscape_mining_payments")
@PrefixGameTestTemplate(false)
public final class EssenceStackGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void essenceCapsSaveSyncAndUpgradeOldStacks(GameTestHelper h) {
        var access = h.getLevel().registryAccess();
        RegistryOps<Tag> ops = access.createSerializationContext(NbtOps.INSTANCE);
        for (Item essence : essences()) {
            // The test expects each essence item's own max stack size to be exactly 999,000, the
            // count every later check relies on.
            ItemStack full = new ItemStack(essence, 999_000);
            h.assertValueEqual(full.getMaxStackSize(), 999_000, "All essence supplies stack to 999k");

            // Round-trips the full stack through the item save format; any count clamping or
            // dropped component would make ItemStack.matches fail.
            ItemStack saved = (ItemStack) ItemStack.parse(access, full.save(access)).orElseThrow();
            h.assertTrue(ItemStack.matches(full, saved), "A full essence stack survives saving");
            h.assertTrue(ItemStack.STRICT_CODEC.encodeStart(ops, full).isSuccess(),
                    "The maximum essence stack passes strict validation");
            // 999,001 is one above the cap, so both the strict codec and the ordinary save codec
            // are expected to return an error result rather than store it.
            ItemStack corruptState = full.copyWithCount(999_001);
            h.assertTrue(ItemStack.STRICT_CODEC.encodeStart(ops, corruptState).isError()
                            && ItemStack.CODEC.encodeStart(ops, corruptState).isError(),
                    "Save and strict codecs reject essence above the intended cap");
            // The Netty buffer is released in the finally block so a failed decode assertion does
            // not leak it.
            var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
            try {
                var codec = ItemStack.validatedStreamCodec(ItemStack.STREAM_CODEC);
                codec.encode(buffer, full);
                h.assertTrue(ItemStack.matches(full, codec.decode(buffer)),
                        "A full essence stack survives validated network synchronization");
            } finally {
                buffer.release();
            }

            // Builds a saved stack by hand with only an id and a count of 64 and no components,
            // then checks that parsing keeps all 64 and that the stack takes its cap from the item
            // default.
            CompoundTag oldStack = new CompoundTag();
            oldStack.putString("id", BuiltInRegistries.ITEM.getKey(essence).toString());
            oldStack.putInt("count", 64);
            ItemStack migrated = (ItemStack) ItemStack.parse(access, oldStack).orElseThrow();
            h.assertValueEqual(migrated.getCount(), 64, "An old default essence stack retains every item");
            h.assertValueEqual(migrated.getMaxStackSize(), 999_000,
                    "Old stacks inherit the new item default without rewriting their components");
        }

        // Encodes and parses the raw max-stack-size component value on its own, without any item,
        // to show 999,000 is a legal component value.
        var maxStackCodec = DataComponents.MAX_STACK_SIZE.codec();
        Tag encoded = maxStackCodec.encodeStart(NbtOps.INSTANCE, 999_000).getOrThrow();
        h.assertValueEqual(maxStackCodec.parse(NbtOps.INSTANCE, encoded).getOrThrow(), 999_000,
                "The essence max-stack component itself remains serializable");
        h.assertValueEqual(new ItemStack(ModItems.AIR_RUNE.get()).getMaxStackSize(), 10_000,
                "Spell runes retain their existing limit");
        h.assertValueEqual(new ItemStack(Items.COBBLESTONE).getMaxStackSize(), 64,
                "Ordinary materials retain their limit");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void threeEssencePickupsMergeSplitAndPreserveOverflow(GameTestHelper h) {
        // The player is created before the try so the finally block can always discard it.
        FakePlayer player = player(h);
        try {
            Inventory inventory = player.getInventory();
            for (Item essence : essences()) {
                inventory.clearContent();
                // 998,998 leaves room for exactly two more, so three incoming essence must split:
                // two merge into slot 0 to reach 999,000 and one goes to the next empty slot, slot
                // 1.
                inventory.setItem(0, new ItemStack(essence, 998_998));
                ItemStack pickup = new ItemStack(essence, 3);
                inventory.add(pickup);
                h.assertTrue(pickup.isEmpty(), "All three harvested essence fit across available slots");
                h.assertValueEqual(inventory.getItem(0).getCount(), 999_000, "Merging stops at 999k");
                h.assertValueEqual(inventory.getItem(1).getCount(), 1, "The third essence occupies the next slot");

                // In the player inventory menu, slot 36 is the first hotbar slot, which is
                // inventory slot 0. Right-click picks up half, rounded up: 999,000 splits into
                // 499,500 carried and 499,500 left behind.
                player.inventoryMenu.clicked(36, 1, ClickType.PICKUP, player);
                h.assertValueEqual(player.inventoryMenu.getCarried().getCount(), 499_500,
                        "Right-click splits a full essence stack without truncation");
                h.assertValueEqual(inventory.getItem(0).getCount(), 499_500, "The other half stays in inventory");
                // Left-click puts the carried half back; 499,500 plus 499,500 is exactly 999,000,
                // so nothing stays on the cursor.
                player.inventoryMenu.clicked(36, 0, ClickType.PICKUP, player);
                h.assertTrue(player.inventoryMenu.getCarried().isEmpty(), "Both halves merge completely");

                ListTag saved = inventory.save(new ListTag());
                inventory.clearContent();
                inventory.load(saved);
                // After the reload the count should be 999,000 in slot 0 plus the 1 in slot 1.
                h.assertValueEqual(inventory.countItem(essence), 999_001,
                        "Inventory reload preserves cap and overflow");

                // Filling every main slot with full cobblestone stacks leaves no empty slot, so
                // the only room for essence is the two missing from slot 0.
                for (int slot = 0; slot < inventory.items.size(); slot++) {
                    inventory.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
                }
                inventory.setItem(0, new ItemStack(essence, 998_998));
                ItemStack atCapacity = new ItemStack(essence, 3);
                inventory.add(atCapacity);
                h.assertValueEqual(inventory.getItem(0).getCount(), 999_000,
                        "A nearly full inventory accepts only the two available essence places");
                // Inventory.add shrinks the stack it is given, so the one essence that did not fit
                // must still be in atCapacity.
                h.assertTrue(atCapacity.is(essence) && atCapacity.getCount() == 1,
                        "Unstored essence remains available to the caller instead of being lost");
            }
        } finally {
            // Clears the cursor before discarding so a test that fails mid-split does not leave a
            // stack held by the menu.
            player.inventoryMenu.setCarried(ItemStack.EMPTY);
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void essenceChestAndHandlerTransfersPreserveFullStacks(GameTestHelper h) {
        FakePlayer player = player(h);
        try {
            for (Item essence : essences()) {
                player.getInventory().clearContent();
                SimpleContainer chest = new SimpleContainer(27);
                // In a three-row chest menu, slots 0 to 26 are the chest and slot 27 is the first
                // main inventory slot, inventory index 9, which is filled on the next line.
                var menu = ChestMenu.threeRows(7, player.getInventory(), chest);
                player.getInventory().setItem(9, new ItemStack(essence, 999_000));
                menu.clicked(27, 0, ClickType.QUICK_MOVE, player);
                h.assertValueEqual(chest.getItem(0).getCount(), 999_000,
                        "Shift-click deposits a complete essence stack");
                h.assertTrue(player.getInventory().getItem(9).isEmpty(), "Deposit leaves no inventory duplicate");

                // The withdrawal is checked by counting across the whole inventory, since the test
                // does not depend on which slot the stack lands in.
                menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
                h.assertValueEqual(player.getInventory().countItem(essence), 999_000,
                        "Shift-click withdrawal retains every essence");
                h.assertTrue(chest.getItem(0).isEmpty(), "Withdrawal clears the source chest slot");

                ItemStackHandler storage = new ItemStackHandler(1);
                h.assertTrue(storage.insertItem(0, new ItemStack(essence, 999_000), false).isEmpty(),
                        "NeoForge storage accepts the full essence stack");
                // With the single slot already at 999,000, none of the three can be inserted, so
                // the whole stack of 3 comes back.
                h.assertValueEqual(storage.insertItem(0, new ItemStack(essence, 3), false).getCount(), 3,
                        "A full handler returns all three incoming essence");
                // Loads the serialized form into a separately constructed handler to check the
                // count and components survive the handler's own save format.
                ItemStackHandler loaded = new ItemStackHandler();
                loaded.deserializeNBT(h.getLevel().registryAccess(), storage.serializeNBT(h.getLevel().registryAccess()));
                h.assertTrue(ItemStack.matches(storage.getStackInSlot(0), loaded.getStackInSlot(0)),
                        "Handler storage reload preserves essence count and components");
            }
        } finally {
            player.discard();
        }
        h.succeed();
    }

    private static List<Item> essences() {
        // The three items every test loops over; adding an essence here puts it under all of these
        // checks.
        return List.of(ModItems.RUNE_ESSENCE.get(), ModItems.PURE_ESSENCE.get(), ModItems.DARK_ESSENCE_FRAGMENTS.get());
    }

    private static FakePlayer player(GameTestHelper h) {
        // A random UUID gives each test run its own player identity; survival mode means menu
        // clicks follow normal player inventory rules.
        var player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "EssenceStackTest"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }
}
