/*
 * Draws a cannonball as a fixed map-asset object through OsrsMapAssetRenderer, animated by the
 * entity's tick time and scaled down to MODEL_SCALE, then lets the base renderer add its shadow
 * and name tag.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.client.map.OsrsMapAssetRenderer;
import com.alsavia.anotherscape.entity.DwarfCannonballEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public final class DwarfCannonballRenderer extends EntityRenderer<DwarfCannonballEntity> {
    /**
     * Shrinks the asset to a small in-world projectile; the 0.1 shadow radius is set to match.
     */
    private static final float MODEL_SCALE = 0.14f;

    public DwarfCannonballRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.1f;
    }

    @Override
    public void render(DwarfCannonballEntity cannonball, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        OsrsMapAssetRenderer.renderStandaloneObject(
                5964,
                10,
                cannonball.tickCount + partialTick,
                yaw,
                MODEL_SCALE,
                true,
                pose,
                buffers,
                light);
        super.render(cannonball, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(DwarfCannonballEntity cannonball) {
        // Points at the block atlas, as the asset renderer draws the model geometry itself rather
        // than using an entity skin.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
