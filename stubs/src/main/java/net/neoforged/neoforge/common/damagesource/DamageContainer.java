// Stand-in for NeoForge's net.neoforged.neoforge.common.damagesource.DamageContainer: only what AnotherScape calls.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
}
