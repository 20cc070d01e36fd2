/*
 * Keeps the client's music catalog current across resource reloads. A reload listener registered
 * on the mod bus opens the anotherscape music/catalog.json resource as UTF-8, parses it with
 * OsrsMusicCatalog.read and publishes the result in a static field that catalog() hands out. A
 * failed load leaves that field null, so every reader must treat null as having no catalog.
 */
package com.alsavia.anotherscape.client.music;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(
        modid = "anotherscape",
        bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public final class OsrsMusicResources {
    /**
     * Volatile so a catalog written by the reload listener is seen by reads of catalog() on any
     * thread.
     */
    private static volatile OsrsMusicCatalog catalog;

    private OsrsMusicResources() {
    }

    /**
     * Returns null until the first successful reload and after any failed one.
     */
    public static OsrsMusicCatalog catalog() {
        return catalog;
    }

    @SubscribeEvent
    public static void registerReloadListener(final RegisterClientReloadListenersEvent event) {
        // The cast selects the ResourceManagerReloadListener form, whose single method receives
        // the resource manager on each reload.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            try (InputStream stream = resources.open(ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", "music/catalog.json"
            ));
                 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                OsrsMusicCatalog loaded = OsrsMusicCatalog.read(reader);
                // Assigned only after read returns, so readers never see a partly built catalog.
                catalog = loaded;
                LogUtils.getLogger().info(
                        "Loaded {} OSRS music tracks and {} music areas",
                        loaded.tracks().size(),
                        loaded.areas().size()
                );
            } catch (Exception error) {
                // Clears the previous catalog rather than keeping it, so a bad resource leaves no
                // stale areas behind; the log notes that background music is used instead.
                catalog = null;
                LogUtils.getLogger().error("Could not load OSRS music areas; using background music", error);
            }
        });
    }
}
