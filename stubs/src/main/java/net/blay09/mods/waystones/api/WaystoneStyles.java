// Stand-in for net.blay09.mods.waystones.api's net.blay09.mods.waystones.api.WaystoneStyles: only what AnotherScape calls.
package net.blay09.mods.waystones.api;

public class WaystoneStyles {
}
