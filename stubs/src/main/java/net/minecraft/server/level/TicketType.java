// Stand-in for Minecraft's net.minecraft.server.level.TicketType: a named kind of chunk-loading ticket.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;

public class TicketType<T> {
    public static final TicketType<Unit> START = create("start", (a, b) -> 0);
    public static final TicketType<BlockPos> PORTAL = create("portal", BlockPos::compareTo, 300);
    public static final TicketType<ChunkPos> FORCED = create("forced", Comparator.comparingLong(ChunkPos::toLong));
    public static final TicketType<Integer> POST_TELEPORT = create("post_teleport", Integer::compareTo, 5);
    private final String name;
    /**
     * Only the constructor reads this comparator, unlike Minecraft's TicketType, whose
     * getComparator uses it to order tickets of one type.
     */
    private final Comparator<T> comparator;
    private final long timeout;
    protected TicketType(String name, Comparator<T> comparator, long timeout) { this.name = name; this.comparator = comparator; this.timeout = timeout; }
    public static <T> TicketType<T> create(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator, 0L); }
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name, comparator, lifespan); }
    public long timeout() { return timeout; }
    @Override public String toString() { return name; }
}
