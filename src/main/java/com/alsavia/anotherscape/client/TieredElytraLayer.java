/*
 * Render layer that draws elytra wings on a living entity whose chest slot holds one of five
 * tiered elytra items, with a separate texture for each tier. textureFor maps the chest stack to
 * one of five texture locations built once, or to null, and render returns at once on null, so any
 * other chest item adds nothing from this layer. For a match it copies the parent model's state
 * into its own elytra model, sets up the animation from the entity's limb and head values, and
 * draws through an armour buffer that adds the glint when the stack has foil.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alsavia.anotherscape.ModItems;

import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the tiered wings over any entity model whose chest slot holds an
 * ANOTHERSCAPE tiered Elytra; other chest items are left untouched.
 */
public final class TieredElytraLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * Built once at class load; for example "iron" gives
     * anotherscape:textures/entity/elytra_iron.png.
     */
    private static final ResourceLocation IRON_TEXTURE = texture("iron");
    private static final ResourceLocation GOLD_TEXTURE = texture("gold");
    private static final ResourceLocation DIAMOND_TEXTURE = texture("diamond");
    private static final ResourceLocation EMERALD_TEXTURE = texture("emerald");
    private static final ResourceLocation NETHERITE_TEXTURE = texture("netherite");

    /**
     * Baked once per layer instance from the vanilla elytra model layer, then re-posed and reused
     * every frame.
     */
    private final ElytraModel<T> elytraModel;

    public TieredElytraLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.elytraModel = new ElytraModel<>(modelSet.bakeLayer(ModelLayers.ELYTRA));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = entity.getItemBySlot(EquipmentSlot.CHEST);
        ResourceLocation texture = textureFor(stack);
        if (texture == null) {
            return;
        }

        // Push and pop keep the translation below confined to this draw, so later layers see the
        // pose stack unchanged.
        poseStack.pushPose();
        // Offsets the wings 0.125 units along z relative to the parent model's origin.
        poseStack.translate(0.0F, 0.0F, 0.125F);
        // Copies shared model state, such as riding and young flags, before setupAnim so the
        // animation is computed against the parent's current state.
        this.getParentModel().copyPropertiesTo(this.elytraModel);
        this.elytraModel.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // getArmorFoilBuffer layers the enchantment glint over the cutout, no-cull texture only
        // when hasFoil is true.
        VertexConsumer vertexConsumer = ItemRenderer.getArmorFoilBuffer(buffer, RenderType.armorCutoutNoCull(texture),
                stack.hasFoil());
        this.elytraModel.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * Checks the five tiers in a fixed order and returns the first match; an empty or unrelated
     * stack falls through to null.
     */
    private static ResourceLocation textureFor(ItemStack stack) {
        if (stack.is(ModItems.ELYTRA_IRON.get())) {
            return IRON_TEXTURE;
        }
        if (stack.is(ModItems.ELYTRA_GOLD.get())) {
            return GOLD_TEXTURE;
        }
        if (stack.is(ModItems.ELYTRA_DIAMOND.get())) {
            return DIAMOND_TEXTURE;
        }
        if (stack.is(ModItems.ELYTRA_EMERALD.get())) {
            return EMERALD_TEXTURE;
        }
        if (stack.is(ModItems.ELYTRA_NETHERITE.get())) {
            return NETHERITE_TEXTURE;
        }
        return null;
    }

    /**
     * Builds the anotherscape texture path for a tier name, which must match the file name after
     * the elytra_ prefix.
     */
    private static ResourceLocation texture(String tier) {
        return ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/entity/elytra_" + tier + ".png");
    }
}
