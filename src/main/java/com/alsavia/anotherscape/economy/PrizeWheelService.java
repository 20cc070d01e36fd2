/*
 * Runs server-side prize wheel spins. spin checks the player, the cooldown, the daily free
 * allowance, carried coins and inventory room for every possible item prize before charging
 * anything. It then draws a prize index, builds the reward stack, spends the cost and delivers
 * coins or items. A paid spin writes persistent-data tags that cooldownRemaining and
 * freeSpinAvailable read back, and onPlayerClone copies them to the replacement player entity.
 * displayStack turns a prize's item path into a stack, and deliveryPlan works out slot writes
 * without touching the inventory, so items are placed only after payment succeeds.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.pet.PetAcquisitionEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class PrizeWheelService {
    /**
     * Keys of the per-player state kept in persistent data; onPlayerClone copies all six of them.
     */
    static final String NEXT_SPIN_TAG = "AnotherscapePrizeWheelNextSpin";
    static final String LAST_PRIZE_TAG = "AnotherscapePrizeWheelLastPrize";
    static final String LAST_PRIZE_DAY_TAG = "AnotherscapePrizeWheelLastPrizeDay";
    static final String LAST_WHEEL_TAG = "AnotherscapePrizeWheelLastWheel";
    static final String SELECTED_WHEEL_TAG = "AnotherscapePrizeWheelSelectedWheel";
    static final String LAST_FREE_SPIN_DAY_TAG = "AnotherscapePrizeWheelLastFreeSpinDay";

    public enum Status {
        READY("%s carried GP per spin. Leave room for the largest potion bundle."),
        PAID("Prize delivered to your pouch or inventory."),
        NO_COINS("You need %s carried GP. Withdraw banked GP with /bank."),
        NO_SPACE("Make inventory room for every possible prize, including the largest potion bundle."),
        COOLDOWN("Wait for the current spin to finish."),
        UNAVAILABLE("You must be alive and playing to spin."),
        POUCH_FULL("Make room in your coin pouch before spinning."),
        INVALID_PRIZE("This prize is unavailable. You have not been charged."),
        FREE_USED("Daily spin used. Resets at 00:00 UTC.");

        private final String message;

        Status(String message) {
            this.message = message;
        }

        /**
         * A free wheel's READY text is fixed; every other message is formatted with the wheel's
         * cost, and messages without a placeholder ignore that argument.
         */
        public String message(PrizeWheelRewards.Wheel wheel) {
            if (this == READY && wheel.isFree()) {
                return "One free spin per day. Resets at 00:00 UTC. Keep one inventory slot free.";
            }
            return message.formatted(wheel.formattedCost());
        }
    }

    /**
     * Failures carry prizeIndex -1 and day 0 (see failure), so only a PAID result has a meaningful
     * index and day.
     */
    public record Result(Status status, int prizeIndex, long day) {
        public boolean paid() {
            return status == Status.PAID;
        }
    }

    private PrizeWheelService() {
    }

    public static Result spin(ServerPlayer player, PrizeWheelRewards.Wheel wheel) {
        return spin(player, wheel, today());
    }

    static Result spin(ServerPlayer player, PrizeWheelRewards.Wheel wheel, long day) {
        // The main draw is a value from 0 to 9999 passed to PrizeWheelRewards.indexForRoll; the
        // pet draw receives the pool size as its bound.
        return spin(player, wheel, () -> player.getRandom().nextInt(10_000), player.getRandom()::nextInt, day);
    }

    static Result spin(ServerPlayer player, PrizeWheelRewards.Wheel wheel, IntSupplier draw) {
        return spin(player, wheel, draw, player.getRandom()::nextInt);
    }

    static Result spin(ServerPlayer player, PrizeWheelRewards.Wheel wheel, IntSupplier draw, IntUnaryOperator petDraw) {
        return spin(player, wheel, draw, petDraw, today());
    }

    /**
     * The checks run in a fixed order and each one returns before the pouch or inventory changes,
     * so a failed spin never charges the player.
     */
    static Result spin(ServerPlayer player, PrizeWheelRewards.Wheel wheel,
            IntSupplier draw, IntUnaryOperator petDraw, long day) {
        if (!player.isAlive() || player.isSpectator() || player.hasDisconnected()) {
            return failure(Status.UNAVAILABLE);
        }
        if (cooldownRemaining(player) > 0) {
            return failure(Status.COOLDOWN);
        }
        if (wheel.isFree() && !freeSpinAvailable(player, day)) {
            return failure(Status.FREE_USED);
        }
        final long balance = CoinPouchData.carried(player);
        if (balance < wheel.cost()) {
            return failure(Status.NO_COINS);
        }
        // getFreeSlot returns a negative value when no slot is empty, so even coin prizes need one
        // empty slot.
        final int freeSlot = player.getInventory().getFreeSlot();
        if (freeSlot < 0) {
            return failure(Status.NO_SPACE);
        }
        // The guard is written as a comparison against Long.MAX_VALUE minus the prize so the sum
        // is never computed; for example, if 10 below the maximum is left after paying and the
        // largest coin prize is 20, the spin is refused.
        if (balance - wheel.cost() > Long.MAX_VALUE - wheel.maxCoinPrize()) {
            return failure(Status.POUCH_FULL);
        }

        final var prizes = wheel.prizes(day);
        // Every possible item prize must fit before the player is charged.
        for (PrizeWheelRewards.Prize possible : prizes) {
            // Coin prizes need no slots, and a random pet cannot be previewed until the pet is
            // drawn, so its space is checked after the draw.
            if (!possible.isCoins() && !possible.isRandomPet()) {
                ItemStack preview = displayStack(possible, player.registryAccess());
                if (preview.isEmpty() || possible.count() <= 0) {
                    return failure(Status.INVALID_PRIZE);
                }
                if (deliveryPlan(player.getInventory(), preview, possible.count()) == null) {
                    return failure(Status.NO_SPACE);
                }
            }
        }

        final int index = PrizeWheelRewards.indexForRoll(wheel, day, draw.getAsInt());
        final PrizeWheelRewards.Prize prize = prizes.get(index);
        final ItemStack item;
        if (prize.isRandomPet()) {
            List<Item> pets = petPool();
            if (pets.isEmpty()) {
                return failure(Status.INVALID_PRIZE);
            }
            // petDraw maps the pool size to an index; the pool is sorted by id, so the same draw
            // always picks the same pet.
            item = BossPetItem.createReward(pets.get(petDraw.applyAsInt(pets.size())), player.registryAccess());
        } else {
            item = displayStack(prize, player.registryAccess());
        }
        if (item.isEmpty()) {
            return failure(Status.INVALID_PRIZE);
        }
        // The plan is recomputed for the actual stack, which covers drawn pets and acts as a last
        // space check before payment.
        final List<SlotReward> delivery = prize.isCoins() ? List.of() : deliveryPlan(player.getInventory(), item, prize.count());
        if (delivery == null) {
            return failure(Status.NO_SPACE);
        }
        // Spending comes after every check, so if it fails no inventory slot or tag has been
        // written yet.
        if (!CoinPouchData.spendCarried(player, wheel.cost())) {
            return failure(Status.NO_COINS);
        }

        if (prize.isCoins()) {
            CoinPouchData.addCarried(player, prize.coins());
        } else {
            for (SlotReward slot : delivery) {
                player.getInventory().setItem(slot.index(), slot.stack());
            }
            player.getInventory().setChanged();
        }

        if (wheel.isFree()) {
            player.getPersistentData().putLong(LAST_FREE_SPIN_DAY_TAG, day);
        }
        // The cooldown ends 80 ticks after the current overworld game time; cooldownRemaining
        // reads this value.
        player.getPersistentData().putLong(NEXT_SPIN_TAG,
                player.server.overworld().getGameTime() + 80L);
        // Stored one-based, so a missing tag, which reads as 0, stays distinct from the first
        // prize.
        player.getPersistentData().putInt(LAST_PRIZE_TAG, index + 1);
        player.getPersistentData().putLong(LAST_PRIZE_DAY_TAG, day);
        player.getPersistentData().putString(LAST_WHEEL_TAG, wheel.id());
        player.getPersistentData().putString(SELECTED_WHEEL_TAG, wheel.id());
        // Sends the inventory slot changes to the client.
        player.inventoryMenu.broadcastChanges();
        if (prize.isRandomPet()) {
            PetAcquisitionEffects.announce(player, item,
                    Component.literal(wheel.label() + " prize wheel"), player.serverLevel(),
                    player.getX(), player.getY(), player.getZ());
        }
        return new Result(Status.PAID, index, day);
    }

    public static int cooldownRemaining(ServerPlayer player) {
        long remaining = player.getPersistentData().getLong(NEXT_SPIN_TAG) - player.server.overworld().getGameTime();
        // A missing tag reads as 0 and gives a negative remainder, which clamps to 0; for example,
        // a stored 1000 with game time 950 gives 50, and the result never exceeds 80.
        return (int) Math.max(0L, Math.min(80L, remaining));
    }

    static long today() {
        // Day number counted in UTC: whole 86,400,000 ms days since the epoch, with floorDiv
        // rounding down.
        return Math.floorDiv(System.currentTimeMillis(), 86_400_000L);
    }

    public static boolean freeSpinAvailable(Player player) {
        return freeSpinAvailable(player, today());
    }

    static boolean freeSpinAvailable(Player player, long day) {
        CompoundTag saved = player.getPersistentData();
        // The free spin is available if it was never used or was last used on an earlier day, so a
        // second spin on the same day is refused.
        return !saved.contains(LAST_FREE_SPIN_DAY_TAG) || saved.getLong(LAST_FREE_SPIN_DAY_TAG) < day;
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clone creates a new player entity (for example on respawn), so these tags are copied to
        // keep the cooldown and the daily limit; copy() stops the two players sharing tag objects.
        CompoundTag original = event.getOriginal().getPersistentData();
        for (String key : List.of(NEXT_SPIN_TAG, LAST_PRIZE_TAG, LAST_PRIZE_DAY_TAG, LAST_WHEEL_TAG,
                SELECTED_WHEEL_TAG, LAST_FREE_SPIN_DAY_TAG)) {
            if (original.contains(key)) {
                event.getEntity().getPersistentData().put(key, original.get(key).copy());
            }
        }
    }

    public static ItemStack displayStack(PrizeWheelRewards.Prize prize, RegistryAccess registries) {
        // A path without a namespace is placed in "anotherscape", so "foo" becomes
        // anotherscape:foo.
        ResourceLocation id = prize.itemPath().contains(":")
                ? ResourceLocation.parse(prize.itemPath())
                : ResourceLocation.fromNamespaceAndPath("anotherscape", prize.itemPath());
        // Potion prizes become Items.POTION stacks carrying the named potion; an unknown potion or
        // item id gives an empty stack, which callers treat as INVALID_PRIZE.
        ItemStack stack = prize.isPotion()
                ? BuiltInRegistries.POTION.getHolder(id).<ItemStack>map(potion ->
                        PotionContents.createItemStack(Items.POTION, potion)).orElse(ItemStack.EMPTY)
                : BuiltInRegistries.ITEM.getOptional(id).<ItemStack>map(ItemStack::new).orElse(ItemStack.EMPTY);
        // These two potions are given a maximum stack size of 64, so they stack in the inventory.
        if (prize.isPotion() && !stack.isEmpty() && id.getNamespace().equals("anotherscape")
                && (id.getPath().equals("super_combat_potion") || id.getPath().equals("super_restore"))) {
            stack.set(DataComponents.MAX_STACK_SIZE, 64);
        }
        if (!stack.isEmpty()) {
            // The returned stack holds at most one full stack; deliveryPlan spreads the prize's
            // full count.
            stack.setCount(Math.min(prize.count(), stack.getMaxStackSize()));
        }
        if (prize.isEnchanted() && !stack.isEmpty()) {
            var enchantments = registries.registryOrThrow(Registries.ENCHANTMENT);
            for (PrizeWheelRewards.Enchantment selected : prize.enchantments()) {
                var enchantment = enchantments.getHolder(ResourceLocation.parse(selected.id()));
                // A single unknown enchantment id empties the whole prize instead of returning a
                // partly enchanted item.
                if (enchantment.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                stack.enchant(enchantment.get(), selected.level());
            }
        }
        return stack;
    }

    private record SlotReward(int index, ItemStack stack) {
    }

    // Returns null when the reward cannot fully fit in the inventory.
    private static List<SlotReward> deliveryPlan(Inventory inventory, ItemStack reward, int count) {
        // There are two passes: first matching stacks are topped up, then empty slots are filled.
        // For example, 100 items with a stack size of 64 and one existing stack of 40 become 24
        // added to that stack, 64 in one empty slot and 12 in another.
        List<SlotReward> slots = new ArrayList<>();
        int remaining = count;
        // Only inventory.items is scanned, so armor and offhand slots never receive prizes.
        for (int index = 0; index < inventory.items.size() && remaining > 0; ++index) {
            ItemStack existing = inventory.getItem(index);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, reward)) {
                int added = Math.min(remaining, Math.max(0, existing.getMaxStackSize() - existing.getCount()));
                if (added > 0) {
                    // Each entry is a new stack with the final count; spin writes these into the
                    // slots only after payment.
                    slots.add(new SlotReward(index, existing.copyWithCount(existing.getCount() + added)));
                    remaining -= added;
                }
            }
        }
        for (int index = 0; index < inventory.items.size() && remaining > 0; ++index) {
            if (inventory.getItem(index).isEmpty()) {
                int added = Math.min(remaining, reward.getMaxStackSize());
                slots.add(new SlotReward(index, reward.copyWithCount(added)));
                remaining -= added;
            }
        }
        // A partial plan is discarded, so a prize is either delivered in full or not at all.
        return remaining == 0 ? slots : null;
    }

    static List<Item> petPool() {
        // The pool holds every BossPetItem in the anotherscape namespace except phoenix, sorted by
        // registry id so that indices stay the same between calls.
        return BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof BossPetItem
                        && BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("anotherscape")
                        && !BuiltInRegistries.ITEM.getKey(item).getPath().equals("phoenix"))
                .sorted(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()))
                .toList();
    }

    /**
     * Shared shape of every failed Result: the given status with no prize index and day 0.
     */
    private static Result failure(Status status) {
        return new Result(status, -1, 0L);
    }
}
