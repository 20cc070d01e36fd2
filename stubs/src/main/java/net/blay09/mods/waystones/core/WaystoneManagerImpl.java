// Stand-in for Waystones' net.blay09.mods.waystones.core.WaystoneManagerImpl: the per-server waystone records, kept in memory.
package net.blay09.mods.waystones.core;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.blay09.mods.waystones.api.Waystone;
import net.minecraft.server.MinecraftServer;
public final class WaystoneManagerImpl {
    /**
     * Records live only in memory, one manager per server object, and are gone once that server is
     * dropped, while Waystones keeps them in the world's saved data.
     */
    private static final Map<MinecraftServer, WaystoneManagerImpl> MANAGERS = new WeakHashMap<>();
    private final Map<UUID, WaystoneImpl> waystones = new LinkedHashMap<>();
    private final Map<UUID, Set<UUID>> activated = new LinkedHashMap<>();
    public static synchronized WaystoneManagerImpl get(MinecraftServer server) {
        return MANAGERS.computeIfAbsent(server, ignored -> new WaystoneManagerImpl());
    }
    // Stores the record; only records made by this manager's side are accepted.
    public synchronized void updateWaystone(Waystone waystone) {
        waystones.put(waystone.getWaystoneUid(), (WaystoneImpl) waystone);
    }
    public synchronized void removeWaystone(Waystone waystone) {
        waystones.remove(waystone.getWaystoneUid());
        activated.values().forEach(set -> set.remove(waystone.getWaystoneUid()));
    }
    public synchronized List<Waystone> all() {
        return new ArrayList<>(waystones.values());
    }
    public synchronized void setActivated(UUID player, Waystone waystone, boolean active) {
        Set<UUID> set = activated.computeIfAbsent(player, ignored -> new HashSet<>());
        if (active) set.add(waystone.getWaystoneUid());
        else set.remove(waystone.getWaystoneUid());
    }
}
