/*
 * Holds the server-wide Grand Exchange state as saved world data: a list of active offers capped
 * at MAX_ACTIVE_OFFERS, a mailbox of pending item stacks per owner id, and the next offer id
 * counter. load and save translate this state to and from NBT, dropping invalid offers and empty
 * mailboxes on the way in. Mutating methods call setDirty so the data storage writes the change,
 * and offers are handed out as copies so callers cannot alter the stored stacks.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.player.AccountModeCommands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-global Grand Exchange offers. Item stacks are stored untouched so every
 * component, enchantment, and modded attribute survives an offline listing.
 */
public final class GrandExchangeData extends SavedData {
    public static final int MAX_ACTIVE_OFFERS = 512;
    private static final String DATA_NAME = "anotherscape_grand_exchange";
    private static final Factory<GrandExchangeData> FACTORY =
            new Factory<>(GrandExchangeData::new, GrandExchangeData::load);

    private final List<Offer> offers = new ArrayList<>();
    private final Map<String, List<ItemStack>> mailboxes = new LinkedHashMap<>();
    private int nextOfferId = 1;

    /**
     * Always resolves through the overworld's data storage, so every dimension's level gets the
     * same instance.
     */
    public static GrandExchangeData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static GrandExchangeData load(CompoundTag tag, HolderLookup.Provider registries) {
        GrandExchangeData data = new GrandExchangeData();
        // Clamped to at least 1, so a missing or non-positive counter still yields positive ids.
        data.nextOfferId = Math.max(1, tag.getInt("NextOfferId"));

        ListTag offerTags = tag.getList("Offers", Tag.TAG_COMPOUND);
        for (int index = 0; index < offerTags.size(); index++) {
            CompoundTag entry = offerTags.getCompound(index);
            ItemStack offered = ItemStack.parseOptional(registries, entry.getCompound("Offered"));
            ItemStack requested = ItemStack.parseOptional(registries, entry.getCompound("Requested"));
            Offer offer = new Offer(entry.getInt("Id"), entry.getString("SellerId"),
                    entry.getString("SellerName"), offered, requested);
            // Entries with a non-positive id, a blank seller id, or a stack that did not parse
            // into a non-empty item are skipped.
            if (offer.isValid()) data.offers.add(offer);
        }

        ListTag mailboxTags = tag.getList("Mailboxes", Tag.TAG_COMPOUND);
        for (int index = 0; index < mailboxTags.size(); index++) {
            CompoundTag entry = mailboxTags.getCompound(index);
            String owner = entry.getString("Owner");
            // Mailboxes without an owner are skipped, and only non-empty stacks are kept below; an
            // owner left with no stacks gets no entry.
            if (owner.isBlank()) continue;
            List<ItemStack> stacks = new ArrayList<>();
            ListTag stackTags = entry.getList("Stacks", Tag.TAG_COMPOUND);
            for (int stackIndex = 0; stackIndex < stackTags.size(); stackIndex++) {
                ItemStack stack = ItemStack.parseOptional(registries, stackTags.getCompound(stackIndex));
                if (!stack.isEmpty()) stacks.add(stack);
            }
            if (!stacks.isEmpty()) data.mailboxes.put(owner, stacks);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("NextOfferId", nextOfferId);
        ListTag offerTags = new ListTag();
        for (Offer offer : offers) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Id", offer.id());
            entry.putString("SellerId", offer.sellerId());
            entry.putString("SellerName", offer.sellerName());
            entry.put("Offered", offer.offered().save(registries));
            entry.put("Requested", offer.requested().save(registries));
            offerTags.add(entry);
        }
        tag.put("Offers", offerTags);

        ListTag mailboxTags = new ListTag();
        for (Map.Entry<String, List<ItemStack>> mailbox : mailboxes.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Owner", mailbox.getKey());
            ListTag stackTags = new ListTag();
            for (ItemStack stack : mailbox.getValue()) {
                // Empty stacks are omitted, so load never sees them.
                if (!stack.isEmpty()) stackTags.add(stack.save(registries));
            }
            entry.put("Stacks", stackTags);
            mailboxTags.add(entry);
        }
        tag.put("Mailboxes", mailboxTags);
        return tag;
    }

    public boolean hasOfferRoom() { return offers.size() < MAX_ACTIVE_OFFERS; }

    /**
     * Ceiling division, never less than 1: 10 offers with pageSize 4 gives (10 + 3) / 4 = 3 pages,
     * and no offers still gives one page.
     */
    public int totalPages(int pageSize) {
        if (pageSize <= 0 || offers.isEmpty()) return 1;
        return Math.max(1, (offers.size() + pageSize - 1) / pageSize);
    }

    /**
     * Keeps the page within 0 to totalPages - 1; with 3 pages, a request for page 7 becomes 2 and
     * page -1 becomes 0.
     */
    public int clampPage(int page, int pageSize) {
        return Math.max(0, Math.min(page, totalPages(pageSize) - 1));
    }

    public Optional<Offer> getOfferAt(int page, int row, int pageSize) {
        // The page is clamped before indexing, so an out-of-range page shows the nearest real
        // page; a row past the end of the list gives empty.
        int index = clampPage(page, pageSize) * pageSize + row;
        return row >= 0 && index >= 0 && index < offers.size()
                ? Optional.of(offers.get(index).copy()) : Optional.empty();
    }

    /**
     * Returns null with no change when the offer cap is reached, the seller is missing or not a
     * main account, or either stack is empty; otherwise stores the offer under a fresh id with the
     * seller's UUID string and returns a copy.
     */
    public Offer createOffer(ServerPlayer seller, ItemStack offered, ItemStack requested) {
        if (!hasOfferRoom() || seller == null || !AccountModeCommands.isMainAccount(seller)
                || offered.isEmpty() || requested.isEmpty()) return null;
        Offer offer = new Offer(allocateOfferId(), seller.getUUID().toString(),
                seller.getName().getString(), offered, requested);
        offers.add(offer);
        setDirty();
        return offer.copy();
    }

    /**
     * Linear search by id; the removed offer comes back as a copy, or empty when no offer has that
     * id.
     */
    public Optional<Offer> removeOffer(int id) {
        for (int index = 0; index < offers.size(); index++) {
            if (offers.get(index).id() != id) continue;
            Offer removed = offers.remove(index);
            setDirty();
            return Optional.of(removed.copy());
        }
        return Optional.empty();
    }

    /**
     * Merges a copy of the stack into the owner's matching stored stacks up to their max size,
     * then appends the rest as new stacks of at most max size. For example, with 60 of a 64-max
     * item stored, adding 70 fills that stack to 64 and appends stacks of 64 and 2.
     */
    public void addMailboxStack(String ownerId, ItemStack stack) {
        if (ownerId == null || ownerId.isBlank() || stack.isEmpty()) return;
        List<ItemStack> stacks = mailboxes.computeIfAbsent(ownerId, ignored -> new ArrayList<>());
        ItemStack pending = stack.copy();
        for (ItemStack stored : stacks) {
            if (pending.isEmpty()) break;
            if (!ItemStack.isSameItemSameComponents(stored, pending)) continue;
            int transferable = Math.min(stored.getMaxStackSize() - stored.getCount(), pending.getCount());
            if (transferable <= 0) continue;
            stored.grow(transferable);
            pending.shrink(transferable);
        }
        while (!pending.isEmpty()) stacks.add(pending.split(Math.min(pending.getMaxStackSize(), pending.getCount())));
        setDirty();
    }

    /**
     * Removes the whole mailbox and returns copies of its non-empty stacks in an unmodifiable
     * list; an unknown owner gets an empty list and the data is not marked dirty.
     */
    public List<ItemStack> claimMailbox(String ownerId) {
        List<ItemStack> stacks = mailboxes.remove(ownerId);
        if (stacks == null || stacks.isEmpty()) return List.of();
        setDirty();
        return stacks.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
    }

    public int mailboxStackCount(String ownerId) {
        return mailboxes.getOrDefault(ownerId, List.of()).size();
    }

    /**
     * Takes the counter and advances it, resetting to 1 once incrementing wraps to a non-positive
     * value, then keeps drawing until the candidate is not used by a live offer.
     */
    private int allocateOfferId() {
        int candidate = nextOfferId++;
        if (nextOfferId <= 0) nextOfferId = 1;
        while (containsOfferId(candidate)) candidate = nextOfferId++;
        return candidate;
    }

    private boolean containsOfferId(int id) {
        for (Offer offer : offers) if (offer.id() == id) return true;
        return false;
    }

    /**
     * One listing; sellerId holds the seller's UUID string as written by createOffer.
     */
    public record Offer(int id, String sellerId, String sellerName,
                        ItemStack offered, ItemStack requested) {
        /**
         * Replaces null ids and null or blank names with defaults and copies both stacks, so an
         * Offer never shares stacks with its caller.
         */
        public Offer {
            sellerId = sellerId == null ? "" : sellerId;
            sellerName = sellerName == null || sellerName.isBlank() ? "Unknown" : sellerName;
            offered = offered == null ? ItemStack.EMPTY : offered.copy();
            requested = requested == null ? ItemStack.EMPTY : requested.copy();
        }

        public boolean isValid() {
            return id > 0 && !sellerId.isBlank() && !offered.isEmpty() && !requested.isEmpty();
        }

        /**
         * Goes through the compact constructor, which copies the stacks again.
         */
        public Offer copy() { return new Offer(id, sellerId, sellerName, offered, requested); }
    }
}
