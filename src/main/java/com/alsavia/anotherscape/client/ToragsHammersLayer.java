/*
 * Player render layer that draws the main-hand weapon a second time in the opposite hand in third
 * person, when that weapon is one of five paired items and the off hand is empty. It moves the
 * pose to the companion arm through the parent player model, then applies a fixed rotation and
 * offset sequence. It renders the main-hand stack with the third-person display context for that
 * side. The pose is pushed and popped around the draw, so layers after this one see the stack
 * unchanged.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Supplies a second third-person hammer for vanilla player renderers.
 * The geometry is transformed identically to Vanilla's held-weapon pass.
 */
public final class ToragsHammersLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Matched by registry key, because this weapon is not referenced as an item object here.
     */
    private static final ResourceLocation INFERNAL_TECPATL = ResourceLocation.fromNamespaceAndPath(
            "anotherscape", "infernal_tecpatl");

    /**
     * Supplied by the constructor and used for drawing the copied stack.
     */
    private final ItemInHandRenderer itemInHandRenderer;

    public ToragsHammersLayer(PlayerRenderer renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        ItemStack mainHand = player.getMainHandItem();
        // Any item in the off hand stops the copy, so it is never drawn over a real off-hand item.
        if (!isPairedWeapon(mainHand) || !player.getOffhandItem().isEmpty()) {
            return;
        }

        HumanoidArm companionArm = player.getMainArm().getOpposite();
        boolean leftHand = companionArm == HumanoidArm.LEFT;
        ItemDisplayContext context = leftHand
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        poseStack.pushPose();
        // Moves the origin to the companion arm's hand using the parent model's current arm pose.
        getParentModel().translateToHand(companionArm, poseStack);
        // Turns from arm space into item space: -90 degrees about X, then 180 degrees about Y.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        // Sideways offset of one sixteenth, negative for the left hand (-0.0625) and positive for
        // the right, plus fixed y 0.125 and z -0.625.
        poseStack.translate((leftHand ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
        itemInHandRenderer.renderItem(
                player, mainHand, context, leftHand, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    /**
     * Must list the same items as the first-person renderer so that the first-person and
     * third-person views agree.
     */
    private static boolean isPairedWeapon(ItemStack stack) {
        return stack.is(OsrsGeneratedContent.TORAGS_HAMMERS.get())
                || stack.is(OsrsGeneratedContent.DUAL_MACUAHUITL.get())
                || stack.is(OsrsGeneratedContent.SULPHUR_BLADES.get())
                || stack.is(OsrsGeneratedContent.GLACIAL_TEMOTLI.get())
                || INFERNAL_TECPATL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
