// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: only what AnotherScape calls.
package net.neoforged.fml.loading;

public class FMLPaths {
}
