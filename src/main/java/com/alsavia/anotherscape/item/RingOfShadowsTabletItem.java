/*
 * Consumable tablet that lowers the damage value of a Ring of Shadows by up to ten, where the
 * damage value counts charges used. It works three ways. Right-clicking in the air picks the
 * most-used ring from the main inventory or a Curios slot. Right-clicking the tablet onto a ring,
 * or the ring onto the tablet, in a container targets that exact ring. Every path ends in
 * restoreCharges, which lowers the damage, takes one tablet outside creative mode, awards the use
 * stat, plays a sound and reports the new count on the action bar.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.world.osrs.TeleportJewelry;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class RingOfShadowsTabletItem extends Item {
    /**
     * Charges restored per tablet; restoreCharges caps it at the charges the ring has actually
     * used.
     */
    public static final int RECHARGE_AMOUNT = 10;

    public RingOfShadowsTabletItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack tablet = player.getItemInHand(hand);
        // The client only reports success so the hand animation plays; the ring search and the
        // change run on the server.
        if (level.isClientSide()) return InteractionResultHolder.success(tablet);

        ItemStack ring = findMostDepletedRing(player);
        if (ring.isEmpty()) {
            player.displayClientMessage(
                    Component.literal("You need a Ring of Shadows in your inventory.").withStyle(ChatFormatting.RED),
                    true);
            return InteractionResultHolder.fail(tablet);
        }
        // A ring already at full charge gets a message and a fail result, and the tablet is kept.
        if (restoreCharges(ring, tablet, player) == 0) return InteractionResultHolder.fail(tablet);
        return InteractionResultHolder.consume(tablet);
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack tablet, Slot slot, ClickAction action, Player player) {
        // Handles a carried tablet right-clicked onto a slot holding a ring; any other click,
        // locked slot or item falls through to normal stacking.
        if (action != ClickAction.SECONDARY || !slot.allowModification(player) || !isRingOfShadows(slot.getItem())) return false;
        if (!player.level().isClientSide()) restoreCharges(slot.getItem(), tablet, player);
        // Returns true on both sides so the client does not swap or stack the two items, while
        // only the server changes the ring.
        return true;
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack tablet, ItemStack ring, Slot slot, ClickAction action,
            Player player, SlotAccess carried) {
        // Mirror case: a carried ring right-clicked onto the tablet's slot, so the modification
        // check here is on the tablet's slot.
        if (action != ClickAction.SECONDARY || !slot.allowModification(player) || !isRingOfShadows(ring)) return false;
        if (!player.level().isClientSide()) restoreCharges(ring, tablet, player);
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Restores 10 charges to a Ring of Shadows (maximum 40).")
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.literal("Right-click to use, or right-click it directly onto the ring.")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Keeps the inventory ring with the highest damage value; the strict comparison sends ties to
     * the lowest slot. A Curios ring replaces it only when strictly more used, and EMPTY comes
     * back when no ring is found anywhere.
     */
    private static ItemStack findMostDepletedRing(Player player) {
        ItemStack bestRing = ItemStack.EMPTY;
        int mostUsedCharges = -1;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isRingOfShadows(stack) && stack.getDamageValue() > mostUsedCharges) {
                bestRing = stack;
                mostUsedCharges = stack.getDamageValue();
            }
        }
        ItemStack equippedRing = findMostDepletedCuriosRing(player);
        if (!equippedRing.isEmpty() && equippedRing.getDamageValue() > mostUsedCharges) bestRing = equippedRing;
        return bestRing;
    }

    /**
     * Reaches Curios through reflection, so nothing here needs it at compile time. Asks the curios
     * handler for stacks matching isRingOfShadows, re-checks each result's stack and keeps the
     * highest damage value. Any reflective, cast or linkage failure ends the search and returns
     * what was found so far, EMPTY at worst.
     */
    private static ItemStack findMostDepletedCuriosRing(Player player) {
        ItemStack bestRing = ItemStack.EMPTY;
        int mostUsedCharges = -1;
        try {
            Class<?> apiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getInventory = apiClass.getMethod("getCuriosInventory", LivingEntity.class);
            Object optionalHandler = getInventory.invoke(null, player);
            if (!(optionalHandler instanceof Optional<?> optional) || optional.isEmpty()) return bestRing;

            Object itemHandler = optional.get();
            Method findCurios = itemHandler.getClass().getMethod("findCurios", Predicate.class);
            Predicate<ItemStack> ringPredicate = RingOfShadowsTabletItem::isRingOfShadows;
            Object slotResults = findCurios.invoke(itemHandler, ringPredicate);
            if (!(slotResults instanceof Iterable<?> iterable)) return bestRing;

            for (Object slotResult : iterable) {
                Object stack = slotResult.getClass().getMethod("stack").invoke(slotResult);
                if (!(stack instanceof ItemStack ring) || !isRingOfShadows(ring)) continue;
                if (ring.getDamageValue() > mostUsedCharges) {
                    bestRing = ring;
                    mostUsedCharges = ring.getDamageValue();
                }
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            // Standalone Anotherscape has no Curios. Keep inventory-only lookup working there.
        }
        return bestRing;
    }

    private static boolean isRingOfShadows(ItemStack stack) {
        return !stack.isEmpty()
                && stack.getItem() instanceof TeleportJewelryItem jewelry
                && jewelry.jewelry() == TeleportJewelry.RING_OF_SHADOWS;
    }

    private static int restoreCharges(ItemStack ring, ItemStack tablet, Player player) {
        // Clamped so a negative damage value counts as fully charged.
        int used = Math.max(0, ring.getDamageValue());
        if (used == 0) {
            player.displayClientMessage(Component.literal("That Ring of Shadows is already fully charged.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return 0;
        }

        // Never restores more than was used: damage 27 becomes 17 with restored 10, and damage 4
        // becomes 0 with restored 4.
        int restored = Math.min(RECHARGE_AMOUNT, used);
        ring.setDamageValue(used - restored);
        // Read before shrink, because a stack shrunk to zero is empty and reports air as its item,
        // which would credit the stat to the wrong item.
        Item tabletItem = tablet.getItem();
        if (!player.isCreative()) tablet.shrink(1);
        player.awardStat(Stats.ITEM_USED.get(tabletItem));
        // A null player argument sends the sound to everyone nearby, including the user.
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 0.8F, 1.25F);

        int remaining = TeleportJewelry.RING_OF_SHADOWS.maxCharges() - ring.getDamageValue();
        player.displayClientMessage(Component.literal("The tablet restores " + restored
                        + " charges. Ring of Shadows: " + remaining + " / "
                        + TeleportJewelry.RING_OF_SHADOWS.maxCharges() + ".")
                .withStyle(ChatFormatting.GREEN), true);
        // Always above zero on this path, which use turns into a consume result.
        return restored;
    }
}
