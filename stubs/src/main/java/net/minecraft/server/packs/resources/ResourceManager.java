// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: finds resource files; the stand-in reads them from the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);
    default InputStream open(ResourceLocation location) throws IOException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString())).open();
    }
    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }
    /**
     * Has no Minecraft counterpart: it looks up root/namespace/path through the context class
     * loader and gives every resource the pack id "mod".
     */
    static ResourceManager classpath(String root) {
        return location -> {
            String path = root + "/" + location.getNamespace() + "/" + location.getPath();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            URL url = (loader != null ? loader : ResourceManager.class.getClassLoader()).getResource(path);
            return url == null ? Optional.empty() : Optional.of(new Resource("mod", url::openStream));
        };
    }
}
