// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: points of interest and their free tickets kept in a map.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    private static final class Record { final Holder<PoiType> type; int freeTickets; Record(Holder<PoiType> type) { this.type = type; this.freeTickets = type.value().maxTickets(); } }
    private final Map<BlockPos, Record> records = new HashMap<>();
    public void add(BlockPos pos, Holder<PoiType> type) { records.put(pos.immutable(), new Record(type)); }
    public void remove(BlockPos pos) { records.remove(pos); }
    public boolean exists(BlockPos pos, Predicate<Holder<PoiType>> filter) { Record r = records.get(pos); return r != null && filter.test(r.type); }
    public Optional<Holder<PoiType>> getType(BlockPos pos) { Record r = records.get(pos); return r == null ? Optional.empty() : Optional.of(r.type); }
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> typeFilter, BiPredicate<Holder<PoiType>, BlockPos> posFilter, BlockPos center, int distance) {
        BlockPos best = null;
        for (Map.Entry<BlockPos, Record> e : records.entrySet()) {
            Record r = e.getValue();
            if (r.freeTickets <= 0 || !typeFilter.test(r.type) || !posFilter.test(r.type, e.getKey()) || e.getKey().distSqr(center) > (double) distance * distance) continue;
            if (best == null || e.getKey().distSqr(center) < best.distSqr(center)) best = e.getKey();
        }
        if (best != null) records.get(best).freeTickets--;
        return Optional.ofNullable(best);
    }
    /**
     * Unlike Minecraft, which throws, a position with no point gives false here, and tickets can
     * grow past the type's maximum, which Minecraft refuses.
     */
    public boolean release(BlockPos pos) { Record r = records.get(pos); if (r == null) return false; r.freeTickets++; return true; }
}
