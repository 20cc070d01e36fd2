// Stand-in for Waystones' net.blay09.mods.waystones.api.WaystoneVisibility: only what AnotherScape calls.
package net.blay09.mods.waystones.api;
public enum WaystoneVisibility {
    ACTIVATION
}
