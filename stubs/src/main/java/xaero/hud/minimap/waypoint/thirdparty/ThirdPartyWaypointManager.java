// Stand-in for xaero.hud.minimap.waypoint.thirdparty's xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypointManager: only what AnotherScape calls.
package xaero.hud.minimap.waypoint.thirdparty;

public class ThirdPartyWaypointManager {
}
