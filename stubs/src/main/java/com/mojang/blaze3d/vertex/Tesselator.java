// Stand-in for com.mojang.blaze3d.vertex's com.mojang.blaze3d.vertex.Tesselator: only what AnotherScape calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
