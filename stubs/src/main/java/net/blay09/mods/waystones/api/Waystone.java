// Stand-in for net.blay09.mods.waystones.api's net.blay09.mods.waystones.api.Waystone: only what AnotherScape calls.
package net.blay09.mods.waystones.api;

public class Waystone {
}
