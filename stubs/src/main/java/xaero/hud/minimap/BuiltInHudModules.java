// Stand-in for Xaero's Minimap xaero.hud.minimap.BuiltInHudModules: only what AnotherScape calls; no minimap runs, so there is no session.
package xaero.hud.minimap;
import xaero.hud.minimap.module.MinimapSession;
public final class BuiltInHudModules {
    public static final Module MINIMAP = new Module();
    private BuiltInHudModules() {
    }
    public static final class Module {
        public MinimapSession getCurrentSession() {
            return null;
        }
    }
}
