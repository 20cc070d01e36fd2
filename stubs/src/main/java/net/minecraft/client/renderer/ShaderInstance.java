// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a named shader with its uniforms; nothing
// is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();
    public ShaderInstance(ResourceManager resources, ResourceLocation id, VertexFormat format) throws IOException { this(id.toString(), format); }
    public ShaderInstance(String name, VertexFormat format) { this.name = name; this.format = format; }
    public String getName() { return name; }
    public AbstractUniform safeGetUniform(String uniform) { return uniforms.computeIfAbsent(uniform, u -> new AbstractUniform()); }
    @Override public void close() { }
}
