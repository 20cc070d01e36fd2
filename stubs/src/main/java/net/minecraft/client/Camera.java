// Stand-in for Minecraft's net.minecraft.client.Camera: position, rotation, followed entity and the fluid it is in,
// kept in fields.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private Entity entity;
    private boolean detached;
    private FogType fluidInCamera = FogType.NONE;
    private final Quaternionf rotation = new Quaternionf();
    public void setup(Entity entity, Vec3 position, float xRot, float yRot, boolean detached) {
        this.entity = entity; this.position = position; this.xRot = xRot; this.yRot = yRot; this.detached = detached;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
    }
    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
    /**
     * This is always FogType.NONE in this stub, since nothing sets it, while Minecraft works out
     * the fluid at the camera's position.
     */
    public FogType getFluidInCamera() { return fluidInCamera; }
}
