// Stand-in for com.mojang.blaze3d.vertex's com.mojang.blaze3d.vertex.VertexFormat: only what AnotherScape calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
