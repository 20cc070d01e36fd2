// Stand-in for net.blay09.mods.waystones.core's net.blay09.mods.waystones.core.WaystoneManagerImpl: only what AnotherScape calls.
package net.blay09.mods.waystones.core;

public class WaystoneManagerImpl {
}
