// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one resource file that can be opened.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds no metadata, unlike Minecraft's Resource, which also reads metadata.
 */
public class Resource {
    public interface IoSupplier<T> { T get() throws IOException; }
    private final String sourcePackId;
    private final IoSupplier<InputStream> streamSupplier;
    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) { this.sourcePackId = sourcePackId; this.streamSupplier = streamSupplier; }
    public String sourcePackId() { return sourcePackId; }
    public InputStream open() throws IOException { return streamSupplier.get(); }
}
