// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder: counts the vertices added; build() gives a mesh
// of that many vertices (zeroed bytes of the format's size) or null when none were added. No GPU data.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; this.format = format; }
    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    public MeshData build() {
        if (vertices == 0) return null;
        MeshData data = new MeshData(ByteBuffer.allocate(vertices * format.getVertexSize()), vertices, mode);
        vertices = 0;
        return data;
    }
    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }
}
