/*
 * Game tests that check the enlarged stack limits: 10,000 for runes and 999,000 for rune essence,
 * with ordinary items unchanged. They cover save and network codecs, player inventory merging and
 * splitting, chest quick-moves, NeoForge item handlers, the rune pouch, bank presets, and merging
 * and pickup of dropped items. Each test sets up its own fake player, containers and stacks, and
 * each checks counts exactly at or next to the cap. TestPlayer opens menus in place, so the tests
 * can click slots without a client.
 */
package com.alsavia.anotherscape.economy;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.item.PortableStorageItem;
import com.alsavia.anotherscape.magic.RuneType;

import io.netty.buffer.Unpooled;

import java.util.EnumMap;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Tests are grouped under their own namespace, and the "pvm_empty" template is used by that exact
 * name.
 */
@GameTestHolder("anotherscape_rune_stacks")
@PrefixGameTestTemplate(false)
public final class RuneStackGameTests {

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void allRunesSaveAndSyncAtTenThousand(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);

        // Every rune type gets the same checks: the stack limit, a save and parse round trip,
        // strict validation at the cap and one past it, the save codec's upper bound, and a
        // validated network round trip.
        for (RuneType rune : RuneType.values()) {
            ItemStack stack = new ItemStack(rune.item(), 10_000);
            helper.assertValueEqual(stack.getMaxStackSize(), 10_000,
                    rune + " stack limit");

            ItemStack loaded = ItemStack.parse(registries, stack.save(registries)).orElseThrow();
            helper.assertTrue(ItemStack.matches(stack, loaded),
                    rune + " saved count and components");
            helper.assertTrue(ItemStack.STRICT_CODEC.encodeStart(ops, stack).isSuccess(),
                    rune + " strict validation");
            // The strict codec checks the count against the item's own maximum, so 10,001 runes
            // must be rejected even though the count itself is valid.
            helper.assertTrue(ItemStack.STRICT_CODEC.encodeStart(ops, stack.copyWithCount(10_001))
                            .isError(),
                    "Oversized carried rune stacks fail strict validation");
            // The save codec bounds counts on its own; 999,001 is one more than the 999,000
            // essence limit asserted at the end of this test.
            helper.assertTrue(ItemStack.CODEC.encodeStart(ops, stack.copyWithCount(999_001))
                            .isError(),
                    "Counts beyond the bank limit are rejected by the save codec");

            // The buffer is released in finally, so it is freed even when an assertion inside the
            // block throws.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
            try {
                // ItemStack's validating wrapper is put around the plain stream codec, so the
                // round trip also checks the stack's validity.
                StreamCodec<RegistryFriendlyByteBuf, ItemStack> networkCodec =
                        ItemStack.validatedStreamCodec(ItemStack.STREAM_CODEC);
                networkCodec.encode(buffer, stack);
                helper.assertTrue(ItemStack.matches(stack, networkCodec.decode(buffer)),
                        rune + " validated network round trip");
            } finally {
                buffer.release();
            }
        }

        // An explicit max-stack-size component holding 10,000 must both encode and parse, not only
        // the item's built-in limit.
        Codec<Integer> componentCodec = DataComponents.MAX_STACK_SIZE.codec();
        Tag componentTag = componentCodec
                .encodeStart(NbtOps.INSTANCE, 10_000)
                .getOrThrow();
        helper.assertValueEqual(
                componentCodec.parse(NbtOps.INSTANCE, componentTag).getOrThrow(), 10_000,
                "Explicit max-stack components also serialize");

        // Control cases: these items must keep the limits asserted here, so the larger rune and
        // essence limits don't spill onto other items.
        helper.assertValueEqual(new ItemStack(Items.COBBLESTONE).getMaxStackSize(), 64,
                "Ordinary blocks stay at 64");
        helper.assertValueEqual(new ItemStack(Items.CAKE).getMaxStackSize(), 64,
                "Cakes stack to 64");
        helper.assertValueEqual(new ItemStack(Items.ENDER_PEARL).getMaxStackSize(), 16,
                "Pearls stay at 16");
        helper.assertValueEqual(new ItemStack(Items.DIAMOND_SWORD).getMaxStackSize(), 1,
                "Equipment stays unstackable");
        helper.assertValueEqual(new ItemStack(ModItems.RUNE_ESSENCE.get()).getMaxStackSize(),
                999_000, "Essence uses its separate bulk supply limit");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void inventoryMergesAndSplitsAtTheCap(GameTestHelper helper) {
        TestPlayer player = new TestPlayer(helper.getLevel());
        Inventory inventory = player.getInventory();
        // Slot 0 starts one short of the cap, so adding 2 puts 1 into it (9,999 + 1 = 10,000) and
        // the remaining 1 into the next empty slot, slot 1.
        inventory.setItem(0, new ItemStack(ModItems.AIR_RUNE.get(), 9_999));
        ItemStack pickup = new ItemStack(ModItems.AIR_RUNE.get(), 2);
        helper.assertTrue(inventory.add(pickup), "Pickup fits across two slots");
        helper.assertTrue(pickup.isEmpty(), "Both picked-up runes transferred");
        helper.assertValueEqual(inventory.getItem(0).getCount(), 10_000,
                "Existing stack stops at 10,000");
        helper.assertValueEqual(inventory.getItem(1).getCount(), 1,
                "Overflow occupies a new slot");

        // In the player inventory menu, slot 36 is hotbar slot 0; a right-click pickup takes half
        // of 10,000, which is 5,000, and leaves 5,000.
        player.inventoryMenu.clicked(36, 1, ClickType.PICKUP, player);
        helper.assertValueEqual(player.inventoryMenu.getCarried().getCount(), 5_000,
                "Right-click splits the large stack in half");
        helper.assertValueEqual(inventory.getItem(0).getCount(), 5_000,
                "Other half remains");
        // A left click puts the carried 5,000 back onto the 5,000 in the slot, merging them to
        // exactly the 10,000 cap.
        player.inventoryMenu.clicked(36, 0, ClickType.PICKUP, player);
        helper.assertValueEqual(inventory.getItem(0).getCount(), 10_000,
                "Click merges both halves again");

        // Save, clear and load must keep both slots, 10,000 + 1 = 10,001, so counts above vanilla
        // limits survive the inventory's save format.
        ListTag saved = inventory.save(new ListTag());
        inventory.clearContent();
        inventory.load(saved);
        helper.assertValueEqual(inventory.countItem(ModItems.AIR_RUNE.get()), 10_001,
                "Inventory reload preserves overflow");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void chestTransfersRespectEachItemLimit(GameTestHelper helper) {
        TestPlayer player = new TestPlayer(helper.getLevel());
        SimpleContainer chest = new SimpleContainer(27);
        // In a three-row chest menu, slots 0 to 26 are the chest and slots 27 to 53 are the
        // player's main inventory, so menu slot 27 is inventory slot 9.
        ChestMenu menu = ChestMenu.threeRows(7, player.getInventory(), chest);

        player.getInventory().setItem(9, new ItemStack(ModItems.LAW_RUNE.get(), 10_000));
        menu.clicked(27, 0, ClickType.QUICK_MOVE, player);
        helper.assertValueEqual(chest.getItem(0).getCount(), 10_000,
                "Shift-click deposits the full rune stack");
        helper.assertTrue(player.getInventory().getItem(9).isEmpty(),
                "Deposit leaves no duplicate");

        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        helper.assertValueEqual(player.getInventory().countItem(ModItems.LAW_RUNE.get()), 10_000,
                "Shift-click withdrawal preserves all runes");
        helper.assertTrue(chest.getItem(0).isEmpty(), "Withdrawal clears the chest slot");

        // 65 cobblestone is one more than its limit, so placing it into the empty chest slot
        // stores 64 and leaves 1 carried.
        menu.setCarried(new ItemStack(Items.COBBLESTONE, 65));
        menu.clicked(0, 0, ClickType.PICKUP, player);
        helper.assertValueEqual(chest.getItem(0).getCount(), 64,
                "Ordinary blocks remain limited to 64");
        helper.assertValueEqual(menu.getCarried().getCount(), 1,
                "Normal item overflow is preserved");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void itemHandlersPreserveLargeStacks(GameTestHelper helper) {
        // A two-slot handler; the inserts pass false for simulate, so they really change its
        // contents.
        ItemStackHandler handler = new ItemStackHandler(2);
        helper.assertTrue(handler.insertItem(0, new ItemStack(ModItems.BLOOD_RUNE.get(), 10_000),
                        false).isEmpty(),
                "NeoForge storage accepts the full stack");
        // One more rune into the full slot is handed back whole, so the handler's limit is the
        // rune's 10,000.
        helper.assertValueEqual(handler.insertItem(0, new ItemStack(ModItems.BLOOD_RUNE.get()), false)
                        .getCount(),
                1, "Full rune slot returns overflow");

        // Created with the default size; the insert into slot 1 below relies on deserializeNBT
        // bringing back the saved two-slot size.
        ItemStackHandler loaded = new ItemStackHandler();
        loaded.deserializeNBT(helper.getLevel().registryAccess(),
                handler.serializeNBT(helper.getLevel().registryAccess()));
        helper.assertValueEqual(loaded.getStackInSlot(0).getCount(), 10_000,
                "Handler NBT preserves the count");
        helper.assertValueEqual(
                loaded.insertItem(1, new ItemStack(Items.COBBLESTONE, 65), false).getCount(), 1,
                "Other items retain their own limit in handlers");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void runePouchSavesAndConsumesLargeStacks(GameTestHelper helper) {
        TestPlayer player = new TestPlayer(helper.getLevel());
        ItemStack pouch = new ItemStack(ModItems.RUNE_POUCH.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, pouch);
        player.getInventory().setItem(9, new ItemStack(ModItems.FIRE_RUNE.get(), 10_000));

        // Using the pouch opens its menu through TestPlayer.openMenu; the quick-move from menu
        // slot 4 must send the 10,000 fire runes into pouch slot 0.
        pouch.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        player.containerMenu.clicked(4, 0, ClickType.QUICK_MOVE, player);
        helper.assertValueEqual(player.containerMenu.getSlot(0).getItem().getCount(), 10_000,
                "Pouch accepts 10,000 runes per slot");
        // The menu is closed before the pouch is saved, and the reload check below depends on the
        // pouch stack holding the deposit by then.
        player.containerMenu.removed(player);

        // The pouch goes through a save and parse, and the loaded copy replaces it in hand, so
        // every later read comes from the reloaded stack.
        ItemStack loaded = ItemStack.parse(player.registryAccess(), pouch.save(player.registryAccess()))
                .orElseThrow();
        player.setItemInHand(InteractionHand.MAIN_HAND, loaded);
        EnumMap<RuneType, Integer> counts = new EnumMap<>(RuneType.class);
        PortableStorageItem.addRuneCounts(player, counts);
        helper.assertValueEqual(counts.get(RuneType.FIRE), 10_000,
                "Spell cost planner sees every stored rune after reload");

        EnumMap<RuneType, Integer> costs = new EnumMap<>(RuneType.class);
        costs.put(RuneType.FIRE, 1_234);
        // consumeRunes lowers each entry of the cost map as it pays, so 0 means the whole 1,234
        // came from the pouch, leaving 10,000 − 1,234 = 8,766.
        PortableStorageItem.consumeRunes(player, costs);
        helper.assertValueEqual(costs.get(RuneType.FIRE), 0,
                "Cost is fully paid from the pouch");

        loaded.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertValueEqual(player.containerMenu.getSlot(0).getItem().getCount(), 8_766,
                "Reopening preserves the consumed balance");
        // A quick-move out of pouch slot 0 must move all 8,766 runes into the player inventory in
        // one step.
        player.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        helper.assertValueEqual(player.getInventory().countItem(ModItems.FIRE_RUNE.get()), 8_766,
                "Pouch withdrawal preserves balance");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void bankPresetsUseLargeRuneStacks(GameTestHelper helper) {
        TestPlayer player = new TestPlayer(helper.getLevel());
        player.getInventory().setItem(9, new ItemStack(ModItems.AIR_RUNE.get(), 6_000));
        // Saves preset 0 while the inventory holds only 6,000 air runes in slot 9, then clears the
        // inventory so loading has to rebuild it.
        BankPresets.save(player, 0);
        player.getInventory().clearContent();

        SimpleContainer bank = new SimpleContainer(2);
        bank.setItem(0, new ItemStack(ModItems.AIR_RUNE.get(), 10_000));
        player.getInventory().setItem(10, new ItemStack(ModItems.FIRE_RUNE.get(), 8_000));
        // Loading takes 6,000 of the bank's 10,000 air runes, leaving 4,000, and deposits the
        // carried 8,000 fire runes into bank slot 1 as one stack, which fits only because runes
        // stack past vanilla limits.
        helper.assertTrue(BankPresets.load(player, bank, 2, 0).startsWith("Loaded preset"),
                "Preset loads and deposits the carried stack into one free bank slot");

        helper.assertValueEqual(player.getInventory().getItem(9).getCount(), 6_000,
                "Preset restores the saved rune amount");
        helper.assertValueEqual(bank.getItem(0).getCount(), 4_000,
                "Bank keeps unneeded air runes");
        helper.assertValueEqual(bank.getItem(1).getCount(), 8_000,
                "Bank keeps deposited fire runes in one slot");
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void droppedRunesMergeAndCanBePickedUp(GameTestHelper helper) {
        Vec3 absolute = helper.absoluteVec(new Vec3(1.5, 2.0, 1.5));
        ItemEntity first = new ItemEntity(helper.getLevel(), absolute.x, absolute.y, absolute.z,
                new ItemStack(ModItems.AIR_RUNE.get(), 6_000));
        ItemEntity second = new ItemEntity(helper.getLevel(), absolute.x, absolute.y, absolute.z,
                new ItemStack(ModItems.AIR_RUNE.get(), 4_000));
        // No gravity, no motion and no pickup delay keep both entities at the same point and ready
        // to be merged or picked up straight away.
        for (ItemEntity item : new ItemEntity[]{first, second}) {
            item.setNoGravity(true);
            item.setDeltaMovement(Vec3.ZERO);
            item.setNoPickUpDelay();
            helper.getLevel().addFreshEntity(item);
        }

        // After 45 ticks exactly one of the two must be removed; 6,000 + 4,000 = 10,000 merges to
        // exactly the cap.
        helper.runAfterDelay(45L, () -> {
            helper.assertTrue(first.isRemoved() != second.isRemoved(),
                    "Two dropped rune stacks merge into one entity");
            ItemEntity merged = first.isRemoved() ? second : first;
            helper.assertValueEqual(merged.getItem().getCount(), 10_000,
                    "Dropped merge conserves all 10,000 runes");

            TestPlayer picker = new TestPlayer(helper.getLevel());
            // playerTouch is called directly instead of waiting for a collision; the new player's
            // empty inventory must take all 10,000, and the entity must then be gone.
            merged.playerTouch(picker);
            helper.assertValueEqual(picker.getInventory().countItem(ModItems.AIR_RUNE.get()), 10_000,
                    "Pickup transfers the full merged stack");
            helper.assertTrue(merged.isRemoved(), "Picked-up entity is removed");
            helper.succeed();
        });
    }

    /**
     * Fake player that opens menus in place with the fixed container id 7, so using the pouch
     * gives a menu that can be clicked directly.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "RuneStackTest"));
        }

        @Override
        public OptionalInt openMenu(MenuProvider provider) {
            containerMenu = provider.createMenu(7, getInventory(), this);
            return OptionalInt.of(7);
        }
    }
}
