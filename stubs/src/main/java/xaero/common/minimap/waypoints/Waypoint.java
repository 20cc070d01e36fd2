// Stand-in for xaero.common.minimap.waypoints's xaero.common.minimap.waypoints.Waypoint: only what AnotherScape calls.
package xaero.common.minimap.waypoints;

public class Waypoint {
}
