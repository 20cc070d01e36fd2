// Stand-in for Xaero's Minimap xaero.hud.minimap.waypoint.WaypointPurpose: only what AnotherScape uses.
package xaero.hud.minimap.waypoint;
public enum WaypointPurpose {
    NORMAL
}
