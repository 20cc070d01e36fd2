// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: only what AnotherScape calls.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
