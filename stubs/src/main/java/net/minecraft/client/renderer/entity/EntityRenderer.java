// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: the base entity renderer; culls
// against the frustum, posts RenderNameTagEvent and draws the text of the name tag it allows, and nothing else.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;
    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }
    public boolean shouldRender(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum.isVisible(entity.getBoundingBox());
    }
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        RenderNameTagEvent event = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(entity, entity.getDisplayName(), poseStack, buffer, packedLight, partialTick));
        if (event.canRender().isTrue() || event.canRender().isDefault() && shouldShowName(entity)) {
            renderNameTag(entity, event.getContent(), poseStack, buffer, packedLight, partialTick);
        }
    }
    protected boolean shouldShowName(T entity) { return entity.hasCustomName(); }
    /** The tag's text, within 64 blocks of the camera (NeoForge's default name tag distance). */
    protected void renderNameTag(T entity, Component displayName, PoseStack poseStack, MultiBufferSource buffer, int packedLight, float partialTick) {
        if (entityRenderDispatcher.distanceToSqr(entity) > 64.0 * 64.0) return;
        font.drawInBatch(displayName, -font.width(displayName) / 2.0F, 0.0F, -1, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
    }
    public abstract ResourceLocation getTextureLocation(T entity);
    public Font getFont() { return font; }
}
