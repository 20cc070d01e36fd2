package com.alsavia.anotherscape.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import org.junit.jupiter.api.Test;

class OsrsMusicResourcesTest {
	@Test
	void theShippedCatalogLoadsOnAResourceReload() {
		RegisterClientReloadListenersEvent event = new RegisterClientReloadListenersEvent();
		OsrsMusicResources.registerReloadListener(event);
		event.getListeners().forEach(listener -> listener.onResourceManagerReload(ResourceManager.classpath("assets")));
		OsrsMusicCatalog catalog = OsrsMusicResources.catalog();
		assertNotNull(catalog, "the catalog failed to load");
		assertEquals("sailing", catalog.findTrack("Sailing").orElseThrow().id());
		// The boat's area music plays this playlist directly.
		assertEquals(List.of("sailing"), catalog.playlists().get("music.area.sailing"));
	}
}
