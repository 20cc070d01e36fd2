// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat: a named vertex layout with its byte size.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
    private final String name;
    private final int vertexSize;
    public VertexFormat(String name, int vertexSize) { this.name = name; this.vertexSize = vertexSize; }
    public int getVertexSize() { return vertexSize; }
    @Override public String toString() { return name; }
}
