// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache: profiles of players seen, by name and id.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.*;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new HashMap<>();
    private final Map<UUID, GameProfile> byId = new HashMap<>();
    public synchronized void add(GameProfile profile) { byName.put(profile.getName().toLowerCase(Locale.ROOT), profile); byId.put(profile.getId(), profile); }
    /**
     * An unknown name gives empty here, whereas Minecraft's cache would query the profile service.
     */
    public synchronized Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
    public synchronized Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
}
