// Stand-in for FancyModLoader's net.neoforged.fml.loading.FMLEnvironment: the physical side the game runs on, set by host.Launcher.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
