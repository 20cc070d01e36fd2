// Stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData: a built mesh, its vertex bytes and vertex count.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final int vertexCount;
    private final VertexFormat.Mode mode;
    public MeshData(ByteBuffer vertexBuffer, int vertexCount, VertexFormat.Mode mode) { this.vertexBuffer = vertexBuffer; this.vertexCount = vertexCount; this.mode = mode; }
    public ByteBuffer vertexBuffer() { return vertexBuffer; }
    public int vertexCount() { return vertexCount; }
    public VertexFormat.Mode mode() { return mode; }
    /**
     * Empty here, while Minecraft's frees the mesh's native buffers.
     */
    @Override public void close() { }
}
