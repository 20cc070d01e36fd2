// Stand-in for xaero.hud.minimap.waypoint's xaero.hud.minimap.waypoint.WaypointColor: only what AnotherScape calls.
package xaero.hud.minimap.waypoint;

public class WaypointColor {
}
