/*
 * Draws an NPC as six solid-coloured boxes (two legs, torso, two arms, head) built from raw quads
 * over a white texture, so the vertex colour alone sets each part's colour. render picks a
 * CleanStyle from the entity type's registry path, rotates and scales the pose, and emits each box
 * through emitBox, emitFace and emitVertex. The pose is popped before the base name-tag pass and
 * the fire overlay, so those are drawn at normal scale and without the body rotation.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CleanNpcRenderer extends EntityRenderer<OsrsNpcEntity> {
    /**
     * A white texture lets the per-vertex colour show through unchanged; every vertex samples it
     * at UV 0,0.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("anotherscape",
            "osrs_cache/material/white");

    public CleanNpcRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.7f;
    }

    @Override
    public void render(OsrsNpcEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        CleanStyle style = styleFor(entity);
        poseStack.pushPose();
        // Turns the model to face the entity's yaw; the 180 offset makes the boxes' +Z side the
        // front.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
        // The box coordinates below are in model units and get doubled here, so a 1.0 style puts
        // the head top at 1.72 × 2 = 3.44 blocks and the goblin's 0.78 gives 1.56 × 1.72 ≈ 2.68.
        float visualScale = style.scale * 2.0f;
        poseStack.scale(visualScale, visualScale, visualScale);
        // The no-cull render type draws every face from both sides, so the vertex order inside
        // each face does not hide it.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(WHITE_TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        int light = packedLight;

        // Legs are split by a 0.06 gap around x = 0; the torso starts where the legs end at 0.58,
        // and the head sits on the torso top at 1.30.
        emitBox(consumer, pose, -0.16f, 0.0f, -0.10f, -0.03f, 0.58f, 0.10f, style.legs, light);
        emitBox(consumer, pose, 0.03f, 0.0f, -0.10f, 0.16f, 0.58f, 0.10f, style.legs, light);
        emitBox(consumer, pose, -0.22f, 0.58f, -0.13f, 0.22f, 1.30f, 0.13f, style.body, light);
        emitBox(consumer, pose, -0.36f, 0.62f, -0.09f, -0.22f, 1.26f, 0.09f, style.skin, light);
        emitBox(consumer, pose, 0.22f, 0.62f, -0.09f, 0.36f, 1.26f, 0.09f, style.skin, light);
        emitBox(consumer, pose, -0.20f, 1.30f, -0.18f, 0.20f, 1.72f, 0.18f, style.skin, light);

        // Must be popped before super.render, or the name tag and shadow would inherit the
        // rotation and the doubled scale.
        poseStack.popPose();
        super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
        SmallNpcFireRenderer.render(entity, poseStack, buffer, entityRenderDispatcher.cameraOrientation(), 2.0f);
    }

    @Override
    public ResourceLocation getTextureLocation(OsrsNpcEntity entity) {
        return WHITE_TEXTURE;
    }

    private static CleanStyle styleFor(OsrsNpcEntity entity) {
        // A null key gives an empty path, which falls through to the default style.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String path = id == null ? "" : id.getPath();
        return switch (path) {
            // Arguments are skin, body, legs, scale, in the record's order.
            case "clean_woman" -> new CleanStyle(0xB9855E, 0x4B7A64, 0x342332, 1.0f);
            case "clean_goblin" -> new CleanStyle(0x5E8C3A, 0x6F4A24, 0x2A241B, 0.78f);
            default -> new CleanStyle(0xB9855E, 0x365C87, 0x2E2634, 1.0f);
        };
    }

    /**
     * Emits the six faces of an axis-aligned box (front +Z, back -Z, left -X, right +X, top,
     * bottom), each with its outward normal for lighting.
     */
    private static void emitBox(VertexConsumer consumer, PoseStack.Pose pose, float minX, float minY, float minZ,
            float maxX, float maxY, float maxZ, int color, int packedLight) {
        emitFace(consumer, pose, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, color,
                packedLight, 0.0f, 0.0f, 1.0f);
        emitFace(consumer, pose, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, color,
                packedLight, 0.0f, 0.0f, -1.0f);
        emitFace(consumer, pose, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, color,
                packedLight, -1.0f, 0.0f, 0.0f);
        emitFace(consumer, pose, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, color,
                packedLight, 1.0f, 0.0f, 0.0f);
        emitFace(consumer, pose, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, color,
                packedLight, 0.0f, 1.0f, 0.0f);
        emitFace(consumer, pose, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, color,
                packedLight, 0.0f, -1.0f, 0.0f);
    }

    private static void emitFace(VertexConsumer consumer, PoseStack.Pose pose, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, int color,
            int packedLight, float nx, float ny, float nz) {
        emitVertex(consumer, pose, x1, y1, z1, color, packedLight, nx, ny, nz);
        emitVertex(consumer, pose, x2, y2, z2, color, packedLight, nx, ny, nz);
        emitVertex(consumer, pose, x3, y3, z3, color, packedLight, nx, ny, nz);
        emitVertex(consumer, pose, x4, y4, z4, color, packedLight, nx, ny, nz);
    }

    private static void emitVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, int color,
            int packedLight, float nx, float ny, float nz) {
        // Unpacks 0xRRGGBB into 0..1 floats, e.g. 0xB9855E gives red 185/255 ≈ 0.725; any bits
        // above 24 are dropped and alpha is always 1.
        float red = ((color >> 16) & 0xFF) / 255.0f;
        float green = ((color >> 8) & 0xFF) / 255.0f;
        float blue = (color & 0xFF) / 255.0f;
        consumer.addVertex(pose, x, y, z)
                .setColor(red, green, blue, 1.0f)
                .setUv(0.0f, 0.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Colours are 0xRRGGBB ints; scale multiplies the fixed 2.0 body size.
     */
    private record CleanStyle(int skin, int body, int legs, float scale) {
    }
}
