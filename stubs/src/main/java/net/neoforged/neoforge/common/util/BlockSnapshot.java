// Stand-in for NeoForge's net.neoforged.neoforge.common.util.BlockSnapshot: only what AnotherScape calls.
package net.neoforged.neoforge.common.util;

public class BlockSnapshot {
}
