// Stand-in for com.mojang.blaze3d.platform's com.mojang.blaze3d.platform.GlStateManager: only what AnotherScape calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
}
