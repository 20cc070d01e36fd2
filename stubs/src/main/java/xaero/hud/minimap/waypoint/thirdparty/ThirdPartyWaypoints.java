// Stand-in for Xaero's Minimap xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypoints: one group of waypoints by id.
package xaero.hud.minimap.waypoint.thirdparty;
import java.util.LinkedHashMap;
import java.util.Map;
import xaero.common.minimap.waypoints.Waypoint;
public class ThirdPartyWaypoints {
    private final Map<String, Waypoint> waypoints = new LinkedHashMap<>();
    public Iterable<String> getIds() {
        return waypoints.keySet();
    }
    public Waypoint get(String id) {
        return waypoints.get(id);
    }
    public void add(String id, Waypoint waypoint) {
        waypoints.put(id, waypoint);
    }
    public void remove(String id) {
        waypoints.remove(id);
    }
}
