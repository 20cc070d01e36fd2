// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks: only what AnotherScape calls.
package net.neoforged.neoforge.common;

public class CommonHooks {
}
