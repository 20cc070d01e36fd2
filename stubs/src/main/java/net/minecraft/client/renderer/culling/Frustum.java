// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: the view volume; with no camera
// projection and no bound set, everything is visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private AABB bounds;
    public boolean isVisible(AABB box) { return bounds == null || bounds.intersects(box); }
}
