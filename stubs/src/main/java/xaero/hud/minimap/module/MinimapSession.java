// Stand-in for Xaero's Minimap xaero.hud.minimap.module.MinimapSession: only what AnotherScape calls.
package xaero.hud.minimap.module;
import xaero.hud.minimap.world.MinimapWorld;
public class MinimapSession {
    private final WorldManager worldManager = new WorldManager();
    public WorldManager getWorldManager() {
        return worldManager;
    }
    public static class WorldManager {
        public MinimapWorld getCurrentWorld() {
            return null;
        }
    }
}
