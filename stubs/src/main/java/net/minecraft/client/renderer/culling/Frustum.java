// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: the view volume; with no camera
// projection it is an optional box around the camera (everything visible unless a bound is set).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private AABB bounds;
    public void setBounds(AABB bounds) { this.bounds = bounds; }
    public boolean isVisible(AABB box) { return bounds == null || bounds.intersects(box); }
}
