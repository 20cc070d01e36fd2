/*
 * Runs a two-player trade from opening to completion or cancellation. `open` checks account
 * compatibility, that neither player is already trading, and that both are in the spawn hub. It
 * then registers one session under both players' UUIDs in the static `ACTIVE` map and opens a
 * `PlayerTradeMenu` for each. Each side has a 12-slot offer container and a coin amount, and any
 * change to either resets both acceptances. When both accept, `complete` re-checks everything
 * before moving coins and items; `cancel` instead returns each offer to its owner. The `closing`
 * flag makes cancel and completion happen at most once.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.player.AccountModeCommands;
import com.alsavia.anotherscape.player.GroupIronmanSystem;
import com.alsavia.anotherscape.skill.SkillCapeAccessEvents;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

final class PlayerTradeSession {
    static final int OFFER_SLOTS = 12;
    private static final String ACCOUNT_TRADE_RESTRICTION =
            "Main Accounts may trade with other mains. Group Ironmen may trade only with their own teammates.";
    /**
     * Maps each participant's UUID to their shared session, so a player is trading exactly when
     * their UUID is present. The map is static and shared by all sessions.
     */
    private static final Map<UUID, PlayerTradeSession> ACTIVE = new HashMap<>();

    private final ServerPlayer first;
    private final ServerPlayer second;
    private final SimpleContainer firstOffer = new SimpleContainer(OFFER_SLOTS);
    private final SimpleContainer secondOffer = new SimpleContainer(OFFER_SLOTS);
    private long firstCoins;
    private long secondCoins;
    private boolean firstAccepted;
    private boolean secondAccepted;
    /**
     * Set once, by `cancel` or by a completion that passed every check. After that, offer
     * listeners, toggles, `menuClosed` and further cancels do nothing.
     */
    private boolean closing;

    private PlayerTradeSession(ServerPlayer first, ServerPlayer second) {
        this.first = first;
        this.second = second;
        // Any slot change in either offer withdraws both acceptances, so a player cannot accept
        // and then see the other side change.
        firstOffer.addListener(ignored -> offersChanged());
        secondOffer.addListener(ignored -> offersChanged());
    }

    static void open(ServerPlayer first, ServerPlayer second) {
        // Each failed check messages only the player who started the trade.
        if (!canTradeAccounts(first, second)) {
            first.sendSystemMessage(Component.literal(ACCOUNT_TRADE_RESTRICTION)
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Trading with oneself is reported with the same "already trading" message.
        if (first == second || ACTIVE.containsKey(first.getUUID()) || ACTIVE.containsKey(second.getUUID())) {
            first.sendSystemMessage(Component.literal("One of you is already trading.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!WorldSpawnPvpProtection.isInsideSpawnHub(first) || !WorldSpawnPvpProtection.isInsideSpawnHub(second)) {
            first.sendSystemMessage(Component.literal("Player trading is only available inside World Spawn.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        PlayerTradeSession session = new PlayerTradeSession(first, second);
        // The session is registered before the menus open, so `stillValid`, which goes through
        // `canRemainOpen` and the `ACTIVE` lookup, holds from the start.
        ACTIVE.put(first.getUUID(), session);
        ACTIVE.put(second.getUUID(), session);
        // Each menu is built for its own viewer, so the local and other lookups resolve to that
        // player's side.
        first.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) ->
                new PlayerTradeMenu(containerId, inventory, session, first),
                Component.literal("Trade with " + second.getGameProfile().getName())));
        second.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) ->
                new PlayerTradeMenu(containerId, inventory, session, second),
                Component.literal("Trade with " + first.getGameProfile().getName())));
        first.sendSystemMessage(Component.literal("Trade opened with " + second.getGameProfile()
                .getName() + ".").withStyle(ChatFormatting.GOLD), true);
        second.sendSystemMessage(Component.literal("Trade opened with " + first.getGameProfile()
                .getName() + ".").withStyle(ChatFormatting.GOLD), true);
    }

    static void disconnect(ServerPlayer player) {
        PlayerTradeSession session = ACTIVE.get(player.getUUID());
        if (session != null) {
            // Cancelling returns both offers before the session is removed.
            session.cancel(player, "Trade cancelled because a player disconnected.");
        }
    }

    static boolean isTrading(ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.getUUID());
    }

    static boolean canTradeAccounts(ServerPlayer first, ServerPlayer second) {
        return GroupIronmanSystem.sameGroup(first, second)
                || AccountModeCommands.isMainAccount(first) && AccountModeCommands.isMainAccount(second);
    }

    SimpleContainer localOffer(ServerPlayer viewer) {
        // Any viewer that is not `first` is treated as `second`, so callers must already know the
        // viewer is a participant.
        return viewer == first ? firstOffer : secondOffer;
    }

    SimpleContainer otherOffer(ServerPlayer viewer) {
        return viewer == first ? secondOffer : firstOffer;
    }

    long localCoins(ServerPlayer viewer) {
        return viewer == first ? firstCoins : secondCoins;
    }

    long otherCoins(ServerPlayer viewer) {
        return viewer == first ? secondCoins : firstCoins;
    }

    /**
     * Only records the amount. No GP is withdrawn until `complete`, which re-reads both balances.
     */
    boolean setCoinOffer(ServerPlayer viewer, long amount) {
        if (viewer != first && viewer != second || !canRemainOpen(viewer)) {
            return false;
        }
        // With 500 carried, an offer of 600 or of -1 is refused with a message and the stored
        // amount stays as it was.
        if (amount < 0L || amount > CoinPouchData.carried(viewer)) {
            viewer.sendSystemMessage(Component.literal("Offer a whole GP amount between 0 and your carried balance.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // Re-sending the current amount succeeds without resetting acceptance.
        if (localCoins(viewer) == amount) {
            return true;
        }
        if (viewer == first) {
            firstCoins = amount;
        } else {
            secondCoins = amount;
        }
        offersChanged();
        return true;
    }

    int statusFor(ServerPlayer viewer) {
        boolean local = viewer == first ? firstAccepted : secondAccepted;
        boolean other = viewer == first ? secondAccepted : firstAccepted;
        return (local ? 0b01 : 0) | (other ? 0b10 : 0);
    }

    boolean canRemainOpen(ServerPlayer viewer) {
        // The `ACTIVE` check ties the viewer to this session. The other checks require both
        // players to be alive, connected, in the same level, inside the spawn hub and still
        // allowed to trade.
        return !closing && ACTIVE.get(viewer.getUUID()) == this
                && canTradeAccounts(first, second)
                && first.isAlive() && second.isAlive()
                && first.connection != null && second.connection != null
                && !first.hasDisconnected() && !second.hasDisconnected()
                && first.serverLevel() == second.serverLevel()
                && WorldSpawnPvpProtection.isInsideSpawnHub(first)
                && WorldSpawnPvpProtection.isInsideSpawnHub(second);
    }

    void toggleAccepted(ServerPlayer viewer) {
        if (closing || ACTIVE.get(viewer.getUUID()) != this) {
            return;
        }
        // Account rules are checked again on each click, so a change in account mode or group
        // since opening cancels the trade here.
        if (!canTradeAccounts(first, second)) {
            cancel(viewer, "Trade cancelled: " + ACCOUNT_TRADE_RESTRICTION);
            return;
        }
        // Clicking a second time withdraws acceptance.
        if (viewer == first) {
            firstAccepted = !firstAccepted;
        } else if (viewer == second) {
            secondAccepted = !secondAccepted;
        }
        // Both menus are refreshed before `complete`, because a successful completion closes them.
        broadcastMenus();
        if (firstAccepted && secondAccepted) {
            complete();
        }
    }

    void menuClosed(ServerPlayer viewer) {
        // When `cancel` or `complete` closes the menus, the `removed` call lands here with
        // `closing` set or the map already cleared, and is ignored.
        if (!closing && ACTIVE.get(viewer.getUUID()) == this) {
            cancel(viewer, viewer.getGameProfile().getName() + " closed the trade.");
        }
    }

    void cancel(ServerPlayer actor, String reason) {
        if (closing) {
            return;
        }
        // Set first so that calls made while cancelling, such as menu removal during `closeMenus`,
        // return early.
        closing = true;
        returnOffer(first, firstOffer);
        returnOffer(second, secondOffer);
        // Cleared before the menus close so neither player counts as trading any more.
        clearActive();
        first.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.RED), true);
        second.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.RED), true);
        closeMenus();
    }

    private void offersChanged() {
        if (closing) {
            return;
        }
        firstAccepted = false;
        secondAccepted = false;
        broadcastMenus();
    }

    private void complete() {
        // A failed location or connection check cancels the whole trade. The later failures only
        // reset acceptance and leave the trade open for changes.
        if (!canRemainOpen(first) || !canRemainOpen(second)) {
            cancel(first, "Trade cancelled because both players must remain inside World Spawn.");
            return;
        }
        if (containsNonTransferable(firstOffer) || containsNonTransferable(secondOffer)) {
            firstAccepted = false;
            secondAccepted = false;
            first.sendSystemMessage(Component.literal("Trade not completed: skill capes are non-transferable.")
                    .withStyle(ChatFormatting.RED), true);
            second.sendSystemMessage(Component.literal("Trade not completed: skill capes are non-transferable.")
                    .withStyle(ChatFormatting.RED), true);
            broadcastMenus();
            return;
        }
        if (!canReceive(first.getInventory(), secondOffer) || !canReceive(second.getInventory(), firstOffer)) {
            firstAccepted = false;
            secondAccepted = false;
            first.sendSystemMessage(Component.literal("Trade not completed: one player needs more inventory space.")
                    .withStyle(ChatFormatting.RED), true);
            second.sendSystemMessage(Component.literal("Trade not completed: one player needs more inventory space.")
                    .withStyle(ChatFormatting.RED), true);
            broadcastMenus();
            return;
        }
        long firstBalance = CoinPouchData.carried(first);
        long secondBalance = CoinPouchData.carried(second);
        // Balances are read again because an offer was only checked against the balance at the
        // moment it was set.
        if (firstBalance < firstCoins || secondBalance < secondCoins) {
            rejectCompletion("Trade not completed: one player no longer has enough carried GP.");
            return;
        }
        // Each receiver's balance after paying, plus what they receive, must stay within
        // `Long.MAX_VALUE`. For example, a first balance of `MAX_VALUE` offering 0, with the
        // second offering 1, gives 1 > `MAX_VALUE` - `MAX_VALUE` = 0 and is rejected.
        if (secondCoins > Long.MAX_VALUE - (firstBalance - firstCoins)
                || firstCoins > Long.MAX_VALUE - (secondBalance - secondCoins)) {
            rejectCompletion("Trade not completed: one player's coin pouch cannot hold the offered GP.");
            return;
        }
        if (firstCoins > 0L && !CoinPouchData.spendCarried(first, firstCoins)) {
            rejectCompletion("Trade not completed: one player no longer has enough carried GP.");
            return;
        }
        // If the second payment fails, the first player's already-spent coins are refunded before
        // rejecting.
        if (secondCoins > 0L && !CoinPouchData.spendCarried(second, secondCoins)) {
            CoinPouchData.addCarried(first, firstCoins);
            rejectCompletion("Trade not completed: one player no longer has enough carried GP.");
            return;
        }

        // From here the trade is committed. `closing` makes the `menuClosed` calls caused by
        // `closeMenus` return early.
        closing = true;
        CoinPouchData.addCarried(first, secondCoins);
        CoinPouchData.addCarried(second, firstCoins);
        // Both containers are emptied before either player receives anything.
        List<ItemStack> toFirst = takeAll(secondOffer);
        List<ItemStack> toSecond = takeAll(firstOffer);
        giveAll(first, toFirst);
        giveAll(second, toSecond);
        AnotherScapeAdvancements.recordPlayerTrade(first, second);
        AnotherScapeAdvancements.recordPlayerTrade(second, first);
        clearActive();
        first.sendSystemMessage(Component.literal("Trade completed with " + second.getGameProfile()
                .getName() + ".").withStyle(ChatFormatting.GREEN), true);
        second.sendSystemMessage(Component.literal("Trade completed with " + first.getGameProfile()
                .getName() + ".").withStyle(ChatFormatting.GREEN), true);
        closeMenus();
    }

    /**
     * Unlike `cancel`, keeps the session and both offers, and only resets acceptance.
     */
    private void rejectCompletion(String reason) {
        firstAccepted = false;
        secondAccepted = false;
        first.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.RED), true);
        second.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.RED), true);
        broadcastMenus();
    }

    private void broadcastMenus() {
        // A menu is refreshed only if the player's open menu belongs to this session.
        if (first.containerMenu instanceof PlayerTradeMenu menu && menu.session() == this) {
            menu.broadcastChanges();
        }
        if (second.containerMenu instanceof PlayerTradeMenu menu && menu.session() == this) {
            menu.broadcastChanges();
        }
    }

    private void clearActive() {
        // The two-argument `remove` only deletes an entry that still points to this session.
        ACTIVE.remove(first.getUUID(), this);
        ACTIVE.remove(second.getUUID(), this);
    }

    private void closeMenus() {
        if (first.containerMenu instanceof PlayerTradeMenu menu && menu.session() == this) {
            first.closeContainer();
        }
        if (second.containerMenu instanceof PlayerTradeMenu menu && menu.session() == this) {
            second.closeContainer();
        }
    }

    private static boolean canReceive(Inventory inventory, SimpleContainer offer) {
        // Simulates the transfer on copies of the 36 main inventory slots, leaving the real
        // inventory unchanged. Each incoming stack first tops up matching stacks, then fills empty
        // slots up to its maximum stack size. For example, 10 items against an existing 60 of a
        // 64-max item put 4 on that stack and 6 into an empty slot. Any leftover makes the check
        // fail.
        List<ItemStack> simulated = new ArrayList<>(Inventory.INVENTORY_SIZE);
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            simulated.add(inventory.getItem(slot).copy());
        }
        for (int slot = 0; slot < offer.getContainerSize(); slot++) {
            ItemStack incoming = offer.getItem(slot).copy();
            if (incoming.isEmpty()) {
                continue;
            }
            for (ItemStack existing : simulated) {
                if (incoming.isEmpty() || existing.isEmpty()
                        || !ItemStack.isSameItemSameComponents(existing, incoming)) {
                    continue;
                }
                int moved = Math.min(incoming.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    incoming.shrink(moved);
                }
            }
            for (int index = 0; index < simulated.size() && !incoming.isEmpty(); index++) {
                if (simulated.get(index).isEmpty()) {
                    int moved = Math.min(incoming.getCount(), incoming.getMaxStackSize());
                    simulated.set(index, incoming.copyWithCount(moved));
                    incoming.shrink(moved);
                }
            }
            if (!incoming.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsNonTransferable(SimpleContainer offer) {
        for (int slot = 0; slot < offer.getContainerSize(); slot++) {
            if (!SkillCapeAccessEvents.canTransfer(offer.getItem(slot))) {
                return true;
            }
        }
        return false;
    }

    private static List<ItemStack> takeAll(SimpleContainer offer) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < offer.getContainerSize(); slot++) {
            // Takes each stack out and leaves its slot empty.
            ItemStack stack = offer.removeItemNoUpdate(slot);
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    private static void returnOffer(ServerPlayer player, SimpleContainer offer) {
        giveAll(player, takeAll(offer));
    }

    private static void giveAll(ServerPlayer player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            ItemStack remaining = stack.copy();
            // `Inventory.add` may insert only part of a stack. Whatever does not fit is dropped
            // beside the player.
            if (!player.getInventory().add(remaining) && !remaining.isEmpty()) {
                player.drop(remaining, false);
            }
        }
        player.getInventory().setChanged();
    }
}
