// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: holds the camera rotation,
// the in-hand item renderer and the entity renderers built at the client's start (players by skin model), and
// renders an entity through its renderer, as the level renderer asks.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<PlayerSkin.Model, EntityRenderer<?>> playerRenderers = Map.of();
    public void prepare(Camera camera) { this.camera = camera; this.cameraOrientation = new Quaternionf(camera.rotation()); }
    public Quaternionf cameraOrientation() { return cameraOrientation; }
    public double distanceToSqr(net.minecraft.world.entity.Entity entity) {
        if (camera == null) return 0.0;
        double dx = entity.getX() - camera.getPosition().x, dy = entity.getY() - camera.getPosition().y, dz = entity.getZ() - camera.getPosition().z;
        return dx * dx + dy * dy + dz * dz;
    }
    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
    public void setRenderers(Map<EntityType<?>, EntityRenderer<?>> renderers, Map<PlayerSkin.Model, EntityRenderer<?>> playerRenderers) {
        this.renderers = renderers; this.playerRenderers = playerRenderers;
    }
    /** The entity's renderer; null for a type the stand-in built none for (vanilla's own renderers are not built). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) return (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model());
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, cameraX, cameraY, cameraZ);
    }
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
