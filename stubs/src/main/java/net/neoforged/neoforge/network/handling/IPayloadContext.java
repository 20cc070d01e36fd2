// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what AnotherScape calls.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
