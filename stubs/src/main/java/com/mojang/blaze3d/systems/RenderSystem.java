// Stand-in for com.mojang.blaze3d.systems's com.mojang.blaze3d.systems.RenderSystem: only what AnotherScape calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
