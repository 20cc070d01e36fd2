// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: the game's folders, under the working directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");
    private final String relative;
    FMLPaths(String relative) { this.relative = relative; }
    public Path get() { return Path.of(relative).toAbsolutePath(); }
}
