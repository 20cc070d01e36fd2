// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: holds the camera rotation
// and the in-hand item renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.ItemInHandRenderer;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    public void prepare(Camera camera) { this.camera = camera; this.cameraOrientation = new Quaternionf(camera.rotation()); }
    public Quaternionf cameraOrientation() { return cameraOrientation; }
    public double distanceToSqr(net.minecraft.world.entity.Entity entity) {
        if (camera == null) return 0.0;
        double dx = entity.getX() - camera.getPosition().x, dy = entity.getY() - camera.getPosition().y, dz = entity.getZ() - camera.getPosition().z;
        return dx * dx + dy * dy + dz * dz;
    }
    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
}
