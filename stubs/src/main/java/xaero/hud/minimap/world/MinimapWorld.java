// Stand-in for Xaero's Minimap xaero.hud.minimap.world.MinimapWorld: only what AnotherScape calls.
package xaero.hud.minimap.world;
import xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypointManager;
public class MinimapWorld {
    private final Container container = new Container();
    public Container getContainer() {
        return container;
    }
    public static class Container {
        private final ThirdPartyWaypointManager thirdPartyWaypointManager = new ThirdPartyWaypointManager();
        public ThirdPartyWaypointManager getThirdPartyWaypointManager() {
            return thirdPartyWaypointManager;
        }
    }
}
