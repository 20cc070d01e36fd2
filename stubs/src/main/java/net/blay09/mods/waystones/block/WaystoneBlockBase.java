// Stand-in for net.blay09.mods.waystones.block's net.blay09.mods.waystones.block.WaystoneBlockBase: only what AnotherScape calls.
package net.blay09.mods.waystones.block;

public class WaystoneBlockBase {
}
