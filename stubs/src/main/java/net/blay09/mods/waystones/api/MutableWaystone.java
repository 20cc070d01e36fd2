// Stand-in for net.blay09.mods.waystones.api's net.blay09.mods.waystones.api.MutableWaystone: only what AnotherScape calls.
package net.blay09.mods.waystones.api;

public class MutableWaystone {
}
