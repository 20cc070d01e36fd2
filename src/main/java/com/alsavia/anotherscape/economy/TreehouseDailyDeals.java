/*
 * Keeps, as saved world data on the overworld, which treehouse shop rows, up to two, are at half
 * price for the current in-game day. Each server tick calls get, which loads or creates the data
 * and runs update. update rerolls when the stored picks no longer fit the current offer list or a
 * day boundary has passed, then records the latest day time. onTimeSet forces a reroll when the
 * time is set to 0, and price applies the discount to a row.
 */
package com.alsavia.anotherscape.economy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class TreehouseDailyDeals extends SavedData {
    private static final String DATA_NAME = "anotherscape_treehouse_daily_deals";
    private static final SavedData.Factory<TreehouseDailyDeals> FACTORY = new SavedData.Factory<>(
            TreehouseDailyDeals::new, TreehouseDailyDeals::load);
    private static final long TICKS_PER_DAY = 24_000L;

    private List<String> discountedRows = List.of();
    /**
     * Long.MIN_VALUE marks that no day time has been seen yet, so the first update is not treated
     * as a rollover.
     */
    private long lastDayTime = Long.MIN_VALUE;

    public static TreehouseDailyDeals get(MinecraftServer server) {
        TreehouseDailyDeals data = stored(server);
        data.update(server.overworld().getDayTime(), OsrsShopTrading.treehouseOfferIds(),
                server.overworld().random);
        return data;
    }

    private static TreehouseDailyDeals stored(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        get(event.getServer());
    }

    /**
     * Setting the time to 0 always rerolls, while any other value relies on update to notice a day
     * change.
     */
    public static void onTimeSet(MinecraftServer server, int time) {
        if (time == 0)
            stored(server)
                    .reroll(server.overworld().getDayTime(), OsrsShopTrading.treehouseOfferIds(),
                            server.overworld().random);
        else get(server);
    }

    void update(long dayTime, List<String> offers, RandomSource random) {
        // floorDiv rounds negative times down, so a move from 23,999 (day 0) to 24,000 (day 1)
        // counts as a rollover, and so does a reset to 0 from any positive time on the same day.
        boolean rolloverPassed = lastDayTime != Long.MIN_VALUE
                && (Math.floorDiv(dayTime, TICKS_PER_DAY) > Math.floorDiv(lastDayTime, TICKS_PER_DAY)
                        || (dayTime == 0L && lastDayTime > 0L));
        // Also rerolls when fewer than min(2, offers) rows are held or a held row is no longer
        // offered.
        if (discountedRows.size() != Math.min(2, offers.size())
                || !offers.containsAll(discountedRows) || rolloverPassed)
            reroll(dayTime, offers, random);
        // Marked dirty only when the time actually changed.
        if (lastDayTime != dayTime) {
            lastDayTime = dayTime;
            setDirty();
        }
    }

    void reroll(long dayTime, List<String> offers, RandomSource random) {
        List<String> candidates = new ArrayList<>(offers);
        List<String> selected = new ArrayList<>(2);
        // Removing each pick gives distinct rows, with one row when only one offer exists and none
        // when there are no offers.
        while (selected.size() < 2 && !candidates.isEmpty())
            selected.add(candidates.remove(random.nextInt(candidates.size())));
        discountedRows = List.copyOf(selected);
        lastDayTime = dayTime;
        setDirty();
    }

    public boolean isDiscounted(String rowId) {
        return discountedRows.contains(rowId);
    }

    List<String> discountedRows() {
        return discountedRows;
    }

    public long price(String rowId, long normalPrice) {
        // Half is rounded up and never drops below 1, so 7 → 4 and 1 → 1, while a normal price of
        // 0 becomes 1.
        return isDiscounted(rowId) ? Math.max(1L, normalPrice / 2L + normalPrice % 2L) : normalPrice;
    }

    static TreehouseDailyDeals load(CompoundTag tag, HolderLookup.Provider registries) {
        TreehouseDailyDeals data = new TreehouseDailyDeals();
        // Only string entries are read, and duplicates are dropped below so a row cannot fill both
        // discount places.
        ListTag rows = tag.getList("DiscountedRows", Tag.TAG_STRING);
        List<String> selected = new ArrayList<>();
        for (int index = 0; index < rows.size(); index++) {
            String row = rows.getString(index);
            if (!selected.contains(row)) selected.add(row);
        }
        data.discountedRows = List.copyOf(selected);
        // Without a stored time, the no-day-yet marker is restored.
        data.lastDayTime = tag.contains("LastDayTime", Tag.TAG_LONG) ? tag.getLong("LastDayTime")
                : Long.MIN_VALUE;
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag rows = new ListTag();
        discountedRows.forEach(row -> rows.add(StringTag.valueOf(row)));
        tag.put("DiscountedRows", rows);
        tag.putLong("LastDayTime", lastDayTime);
        return tag;
    }
}
