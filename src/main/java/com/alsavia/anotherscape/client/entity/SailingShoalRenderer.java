/*
 * Renders a fishing shoal as two expanding light-blue rings flat on the water, plus five fish
 * items circling above them. The rings are rebuilt each frame from the entity age, as quads in the
 * lightning render type. The fish species is taken from the entity's object id, which picks one of
 * six raw fish items. Both effects run in the entity's untouched pose, and each fish is wrapped in
 * its own push and pop.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.entity.SailingShoalEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class SailingShoalRenderer extends EntityRenderer<SailingShoalEntity> {
    public SailingShoalRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(SailingShoalEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // Age includes partialTick, so the ring growth and the fish orbit move smoothly between
        // ticks.
        float age = entity.tickCount + partialTick;
        VertexConsumer lines = buffer.getBuffer(RenderType.lightning());
        Matrix4f transform = pose.last().pose();
        for (int ring = 0; ring < 2; ring++) {
            // Each ring cycles every 45 ticks, and the second ring is half a cycle behind; at age
            // 9 the progress values are 0.2 and 0.7, giving radii 1.7 and 2.95.
            float progress = (age / 45.0F + ring * 0.5F) % 1.0F;
            float radius = 1.2F + progress * 2.5F;
            // 48 segments of pi/24 (7.5 degrees) close the full circle; each one is a quad 0.1
            // wide, lifted 0.03 above the entity origin.
            for (int segment = 0; segment < 48; segment++) {
                double a = segment * Math.PI / 24.0;
                double b = (segment + 1) * Math.PI / 24.0;
                double[][] points = {{a, radius}, {b, radius}, {b, radius + 0.1}, {a, radius + 0.1}};
                for (double[] point : points) {
                    float x = (float) (Math.cos(point[0]) * point[1]);
                    float z = (float) (Math.sin(point[0]) * point[1]);
                    lines.addVertex(transform, x, 0.03F, z).setColor(0.65F, 0.90F, 1.0F, 0.55F);
                }
            }
        }
        // The index is clamped to 0..5 so it always fits the names array; an id two above the base
        // gives index 2, yellowfin.
        int species = Math.max(0, Math.min(5, entity.objectId() - 59734));
        String[] names = {"giant_krill", "haddock", "yellowfin", "halibut", "bluefin", "marlin"};
        // The item id is built as "anotherscape:raw_" plus the species name.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM
                .get(ResourceLocation.parse("anotherscape:raw_" + names[species])));
        for (int fish = 0; fish < 5; fish++) {
            pose.pushPose();
            // The five fish are spaced 72 degrees apart on a radius of 1.4 and orbit at 0.012
            // radians per tick, while each bobs by 0.03 with a phase set by its index.
            double angle = age * 0.012 + fish * Math.PI * 2.0 / 5.0;
            pose.translate(Math.cos(angle) * 1.4, 0.07 + Math.sin(age * 0.08 + fish) * 0.03, Math.sin(angle) * 1.4);
            // Yawing by the negative orbit angle lines each fish up with its path, and the
            // 90-degree pitch lays it flat on the water.
            pose.mulPose(Axis.YP.rotation((float) -angle));
            pose.mulPose(Axis.XP.rotationDegrees(90.0F));
            pose.scale(0.8F, 0.8F, 0.8F);
            Minecraft.getInstance().getItemRenderer().renderStatic(stack,
                    ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                    pose, buffer, entity.level(), entity.getId() + fish);
            pose.popPose();
        }
        super.render(entity, yaw, partialTick, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(SailingShoalEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
