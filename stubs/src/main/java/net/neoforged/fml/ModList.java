// Stand-in for NeoForge's net.neoforged.fml.ModList: only the game, the loader and this mod are present.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = Set.of("minecraft", "neoforge", "anotherscape");
    public static ModList get() { return INSTANCE; }
    public boolean isLoaded(String modId) { return LOADED.contains(modId); }
}
