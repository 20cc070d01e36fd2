// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer: only what AnotherScape calls.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
