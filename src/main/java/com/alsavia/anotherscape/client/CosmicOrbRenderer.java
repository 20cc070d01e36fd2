/*
 * Draws the cosmic orb block entity as a bobbing, spinning model. Its size, tilt, phase and spin
 * speed come from bytes of a seed derived from the block position, so each orb looks stable from
 * frame to frame but differs from its neighbours. The scale starts from the block's VARIANT
 * property and gains a small random factor. A pose pushed around the draw call keeps the
 * translation and rotations local. The model is drawn at full brightness through
 * OsrsMapAssetRenderer, and a widened bounding box plus off-screen rendering keep the large model
 * from being culled.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.block.CosmicOrbBlock;
import com.alsavia.anotherscape.block.entity.CosmicOrbBlockEntity;
import com.alsavia.anotherscape.client.map.OsrsMapAssetRenderer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Renders the cosmic orb model with deterministic per-position variants.
 */
public final class CosmicOrbRenderer implements BlockEntityRenderer<CosmicOrbBlockEntity> {
    private static final int ORB_OBJECT_ID = 16356;
    private static final int ORB_LOCATION_TYPE = 10;

    /**
     * Base scales indexed by the block's VARIANT value. floorMod keeps any value in range, so
     * variant 9 maps to index 1 (0.62).
     */
    private static final float[] VARIANT_SCALES = {
            0.48F,
            0.62F,
            0.78F,
            0.94F,
            1.10F,
            1.26F,
            1.42F,
            1.60F
    };

    public CosmicOrbRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(CosmicOrbBlockEntity blockEntity,
                       float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int packedLight,
                       int packedOverlay) {
        // Block states without the VARIANT property are skipped entirely.
        if (!blockEntity.getBlockState().hasProperty(CosmicOrbBlock.VARIANT)) {
            return;
        }
        int variant = blockEntity.getBlockState().getValue(CosmicOrbBlock.VARIANT);
        BlockPos pos = blockEntity.getBlockPos();
        long seed = CosmicOrbBlock.visualSeed(pos.getX(), pos.getY(), pos.getZ());
        float phase = unit(seed, 16) * 360.0F;
        // The seed byte adds a factor from 0.94 to 1.06 on top of the variant scale.
        float scale = VARIANT_SCALES[Math.floorMod(variant, VARIANT_SCALES.length)]
                * (0.94F + unit(seed, 32) * 0.12F);
        // Tilt ranges from -50 to 50 degrees, roll from 0 to 360 degrees and spin from -0.09 to
        // 0.09 per tick.
        float pitch = unit(seed, 40) * 100.0F - 50.0F;
        float roll = unit(seed, 48) * 360.0F;
        float spin = (unit(seed, 8) - 0.5F) * 0.18F;
        // Game time plus partialTick gives smooth motion between ticks. With no level, time stays
        // at 0 and the orb holds still.
        double time = (blockEntity.getLevel() == null ? 0.0D : blockEntity.getLevel().getGameTime()) + partialTick;
        // The orb bobs up to 0.18 blocks above and below the block centre, offset per orb by
        // phase.
        float bob = (float) Math.sin((time + phase) * 0.045D) * 0.18F;

        poseStack.pushPose();
        poseStack.translate(0.5D, 0.5D + bob, 0.5D);
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        OsrsMapAssetRenderer.renderStandaloneObject(
                ORB_OBJECT_ID,
                ORB_LOCATION_TYPE,
                (float) (time + phase),
                (float) ((phase + time * spin) % 360.0D),
                scale,
                true,
                poseStack,
                bufferSource,
                LightTexture.FULL_BRIGHT);
        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(CosmicOrbBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // A cube extending 6 blocks past each face, 13 blocks wide, so the scaled model is not
        // culled early.
        return new AABB(pos).inflate(6.0D);
    }

    @Override
    public boolean shouldRenderOffScreen(CosmicOrbBlockEntity blockEntity) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }

    /**
     * Takes the byte at the given shift (>>> binds tighter than &) and scales it to 0 to 1. For
     * example, byte 128 gives about 0.502.
     */
    private static float unit(long seed, int shift) {
        return (seed >>> shift & 0xFFL) / 255.0F;
    }
}
