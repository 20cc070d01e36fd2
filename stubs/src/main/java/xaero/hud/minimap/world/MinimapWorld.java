// Stand-in for xaero.hud.minimap.world's xaero.hud.minimap.world.MinimapWorld: only what AnotherScape calls.
package xaero.hud.minimap.world;

public class MinimapWorld {
}
