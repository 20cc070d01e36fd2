/*
 * Renders a player-shaped mannequin with the vanilla player model and default skin, adding armour,
 * held items, head items and both vanilla and tiered elytra as layers. It shrinks to player size
 * and replaces the base rotation setup with a yaw turn plus a short wobble after each hit.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.client.TieredElytraLayer;
import com.alsavia.anotherscape.client.model.PlayerMannequinArmorModel;
import com.alsavia.anotherscape.client.model.PlayerMannequinModel;
import com.alsavia.anotherscape.entity.PlayerMannequinEntity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class PlayerMannequinRenderer extends LivingEntityRenderer<PlayerMannequinEntity, PlayerMannequinModel> {
    private static final ResourceLocation STEVE_TEXTURE = ResourceLocation.withDefaultNamespace(
            "textures/entity/player/wide/steve.png");
    /**
     * 15/16 = 0.9375 is the same shrink the vanilla player renderer applies, so worn gear lines up
     * at player size.
     */
    private static final float PLAYER_RENDER_SCALE = 15.0f / 16.0f;

    public PlayerMannequinRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerMannequinModel(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        // Inner and outer armour models come from the player armour layers, so armour fits the
        // player body.
        addLayer(new HumanoidArmorLayer<>(this,
                new PlayerMannequinArmorModel(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new PlayerMannequinArmorModel(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        addLayer(new CustomHeadLayer<>(this, context.getModelSet(), context.getItemInHandRenderer()));
        addLayer(new ElytraLayer<>(this, context.getModelSet()));
        // Both the vanilla elytra layer and TieredElytraLayer are registered and run in this order
        // after the other layers.
        addLayer(new TieredElytraLayer<>(this, context.getModelSet()));
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerMannequinEntity mannequin) {
        return STEVE_TEXTURE;
    }

    @Override
    protected void scale(PlayerMannequinEntity mannequin, PoseStack pose, float partialTick) {
        pose.scale(PLAYER_RENDER_SCALE, PLAYER_RENDER_SCALE, PLAYER_RENDER_SCALE);
    }

    @Override
    protected void setupRotations(PlayerMannequinEntity mannequin, PoseStack pose, float bob, float bodyYaw,
            float partialTick, float scale) {
        // Replaces the base setup entirely, so only this yaw turn and the wobble apply, with no
        // death or sleep rotation.
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - bodyYaw));
        // Ticks since lastHit plus partialTick, so the wobble eases between frames.
        float wobbleTime = mannequin.level().getGameTime() - mannequin.lastHit + partialTick;
        if (wobbleTime < 5.0f) {
            // Oscillates up to 3 degrees with a 3-tick period: t = 0.75 gives sin(π/2)·3 = 3°, t =
            // 1.5 gives 0°, t = 2.25 gives -3°; from t = 5 onward no wobble is applied.
            float wobble = Mth.sin((wobbleTime / 1.5f) * (float) Math.PI) * 3.0f;
            pose.mulPose(Axis.YP.rotationDegrees(wobble));
        }
    }
}
