// Stand-in for Xaero's Minimap xaero.hud.minimap.waypoint.WaypointColor: only the colours AnotherScape uses.
package xaero.hud.minimap.waypoint;
public enum WaypointColor {
    RED, AQUA, GOLD, LIME
}
