// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForgeMod: only what AnotherScape calls.
package net.neoforged.neoforge.common;

public class NeoForgeMod {
}
