// Stand-in for xaero.hud.minimap's xaero.hud.minimap.BuiltInHudModules: only what AnotherScape calls.
package xaero.hud.minimap;

public class BuiltInHudModules {
}
