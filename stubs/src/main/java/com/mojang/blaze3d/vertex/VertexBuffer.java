// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexBuffer: keeps the uploaded vertex count; no GPU buffer.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }
    private final Usage usage;
    private int vertexCount;
    private boolean closed;
    public VertexBuffer(Usage usage) { this.usage = usage; }
    public void bind() { }
    public static void unbind() { }
    public void upload(MeshData data) { vertexCount = data.vertexCount(); data.close(); }
    public int vertexCount() { return vertexCount; }
    /**
     * Draws nothing here, while Minecraft's binds the shader and issues a GL draw.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { }
    @Override public void close() { closed = true; }
}
