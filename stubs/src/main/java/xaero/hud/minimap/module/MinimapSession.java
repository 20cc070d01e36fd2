// Stand-in for xaero.hud.minimap.module's xaero.hud.minimap.module.MinimapSession: only what AnotherScape calls.
package xaero.hud.minimap.module;

public class MinimapSession {
}
