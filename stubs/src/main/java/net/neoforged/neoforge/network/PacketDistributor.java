// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: only what AnotherScape calls.
package net.neoforged.neoforge.network;

public class PacketDistributor {
}
