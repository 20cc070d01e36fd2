/*
 * Block entity renderer that draws a rune altar as a standalone animated mesh, chosen by the
 * block's registry path and placed at the block's horizontal centre. It widens the render bounds
 * and turns on off-screen rendering so the mesh, which is larger than one block, is not culled
 * early.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alsavia.anotherscape.block.entity.RuneAltarBlockEntity;
import com.alsavia.anotherscape.client.entity.OsrsNpcRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.AABB;

public final class RuneAltarRenderer implements BlockEntityRenderer<RuneAltarBlockEntity> {

	public RuneAltarRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public void render(RuneAltarBlockEntity blockEntity, float partialTick, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight, int packedOverlay) {
		// The registry path of the block picks which mesh asset is drawn.
		String assetName = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock()).getPath();
		// Elapsed animation time comes from the block entity for this partial tick.
		float elapsedTicks = blockEntity.cacheAnimationElapsedTicks(partialTick);
		poseStack.pushPose();
		// Centres the mesh on the block in X and Z and leaves its base at the block's floor.
		poseStack.translate(0.5D, 0.0D, 0.5D);
		OsrsNpcRenderer.renderStandaloneMesh(assetName, 0.0F, elapsedTicks, 1.0F, poseStack, buffer, packedLight);
		poseStack.popPose();
	}

	@Override
	public AABB getRenderBoundingBox(RuneAltarBlockEntity blockEntity) {
		BlockPos pos = blockEntity.getBlockPos();
		// Spans −2.25 to +3.25 around the block, 5.5 blocks wide and centred on the block centre,
		// and 6.5 blocks tall.
		return new AABB(pos.getX() - 2.25D, pos.getY(), pos.getZ() - 2.25D,
				pos.getX() + 3.25D, pos.getY() + 6.5D, pos.getZ() + 3.25D);
	}

	@Override
	public boolean shouldRenderOffScreen(RuneAltarBlockEntity blockEntity) {
		return true;
	}
}
