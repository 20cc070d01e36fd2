// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader: drawing a mesh only releases it; nothing is drawn.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) { mesh.close(); }
}
