// Stand-in for xaero.hud.minimap.waypoint's xaero.hud.minimap.waypoint.WaypointPurpose: only what AnotherScape calls.
package xaero.hud.minimap.waypoint;

public class WaypointPurpose {
}
