/*
 * Draws the main-hand item a second time in the first-person off hand when the main hand holds one
 * of five paired weapons and the off hand is empty. It hooks the off-hand RenderHandEvent and
 * builds a swing and equip transform mirrored onto the arm opposite the main arm. It renders the
 * main-hand stack through the vanilla item-in-hand renderer, then cancels the event so that
 * vanilla's own off-hand pass is skipped. Four of the weapons are matched by their registered item
 * object and one by its registry id.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * Renders a copy of a paired main-hand weapon in the empty first-person
 * off hand.
 */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class ToragsHammersFirstPersonRenderer {
    /**
     * This weapon is matched by comparing this id with the item's registry key rather than by an
     * item reference.
     */
    private static final ResourceLocation INFERNAL_TECPATL = ResourceLocation.fromNamespaceAndPath(
            "anotherscape", "infernal_tecpatl");

    private ToragsHammersFirstPersonRenderer() {
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Acts only on the off-hand pass with an empty stack, and never while the player is
        // scoping.
        if (player == null || player.isScoping() || event.getHand() != InteractionHand.OFF_HAND
                || !event.getItemStack().isEmpty()) {
            return;
        }

        ItemStack mainHand = player.getMainHandItem();
        if (!isPairedWeapon(mainHand)) {
            return;
        }

        // The copy goes on the arm opposite the main arm, so a left-handed player sees it on the
        // right.
        HumanoidArm companionArm = player.getMainArm().getOpposite();
        boolean leftHand = companionArm == HumanoidArm.LEFT;
        // The sign of side mirrors each x translation onto the correct side of the screen.
        int side = leftHand ? -1 : 1;
        float swing = event.getSwingProgress();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();

        // Mirror the vanilla first-person swing offsets onto the off-hand side.
        float horizontalSwing = -0.4F * Mth.sin(Mth.sqrt(swing) * (float) Math.PI);
        // Example at swing 0.25: sqrt gives 0.5, so horizontal is -0.4 * sin(pi/2) = -0.4,
        // vertical is 0.2 * sin(pi) = 0, and depth is -0.2 * sin(pi/4), about -0.141.
        float verticalSwing = 0.2F * Mth.sin(Mth.sqrt(swing) * (float) (Math.PI * 2.0));
        float depthSwing = -0.2F * Mth.sin(swing * (float) Math.PI);
        poseStack.translate(side * horizontalSwing, verticalSwing, depthSwing);
        // Rest position for the hand, lowered by up to a further 0.6 as the equip progress value
        // rises to 1.
        poseStack.translate(side * 0.56F, -0.52F + event.getEquipProgress() * -0.6F, -0.72F);
        applyAttackTransform(poseStack, companionArm, swing);
        // Renders the main-hand stack, using the left-hand display context and the left-hand flag
        // when the companion arm is left.
        minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                player,
                mainHand,
                leftHand
                        ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                        : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                leftHand,
                poseStack,
                event.getMultiBufferSource(),
                event.getPackedLight());
        poseStack.popPose();
        // Cancelling after drawing replaces vanilla's rendering for this off-hand pass.
        event.setCanceled(true);
    }

    /**
     * The same five-item check appears in ToragsHammersLayer; the two lists must match so both
     * views agree.
     */
    private static boolean isPairedWeapon(ItemStack stack) {
        return stack.is(OsrsGeneratedContent.TORAGS_HAMMERS.get())
                || stack.is(OsrsGeneratedContent.DUAL_MACUAHUITL.get())
                || stack.is(OsrsGeneratedContent.SULPHUR_BLADES.get())
                || stack.is(OsrsGeneratedContent.GLACIAL_TEMOTLI.get())
                || INFERNAL_TECPATL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Rotations apply in this order: Y by 45 - 20 * sin(swing^2 * pi), Z by -20 * rooted, X by -80
     * * rooted, and then Y by -45. At swing 0 each sine is 0, so the two Y turns cancel and no net
     * rotation is left.
     */
    private static void applyAttackTransform(PoseStack poseStack, HumanoidArm arm, float swing) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        float squaredSwing = Mth.sin(swing * swing * (float) Math.PI);
        poseStack.mulPose(Axis.YP.rotationDegrees(side * (45.0F - squaredSwing * 20.0F)));
        float rootedSwing = Mth.sin(Mth.sqrt(swing) * (float) Math.PI);
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * rootedSwing * -20.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(rootedSwing * -80.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * -45.0F));
    }
}
