// Stand-in for net.blay09.mods.waystones.api's net.blay09.mods.waystones.api.WaystonesAPI: only what AnotherScape calls.
package net.blay09.mods.waystones.api;

public class WaystonesAPI {
}
