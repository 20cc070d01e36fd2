package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.block.entity.EmeraldEnchantingTableBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Draws an enchanted book hovering over the emerald enchanting table. The block entity keeps no
 * state, so the slow turn and the bob follow the level's game time.
 */
public final class EmeraldEnchantingTableRenderer implements BlockEntityRenderer<EmeraldEnchantingTableBlockEntity> {
    private static final ItemStack BOOK = new ItemStack(Items.ENCHANTED_BOOK);
    private final ItemRenderer itemRenderer;

    public EmeraldEnchantingTableRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(EmeraldEnchantingTableBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        double time = (blockEntity.getLevel() == null ? 0.0D : blockEntity.getLevel().getGameTime()) + partialTick;
        // The table top is 12 pixels high; the book floats 0.35 above it and bobs by 0.05 with a
        // period of about 63 ticks, turning once every 180 ticks.
        float bob = (float) Math.sin(time * 0.1D) * 0.05F;
        poseStack.pushPose();
        poseStack.translate(0.5D, 0.75D + 0.35D + bob, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees((float) ((time * 2.0D) % 360.0D)));
        poseStack.scale(0.6F, 0.6F, 0.6F);
        // Seeded by position so neighbouring tables do not share one item seed.
        itemRenderer.renderStatic(BOOK, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, bufferSource,
                blockEntity.getLevel(), (int) blockEntity.getBlockPos().asLong());
        poseStack.popPose();
    }
}
