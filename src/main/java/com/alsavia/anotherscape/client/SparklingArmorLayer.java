/*
 * Adds a render layer to each player renderer that draws an animated overlay on top of certain
 * armor pieces. For each of four slots it checks that the worn item is armor meant for that slot
 * and maps its registry id to a set name. When a set matches, it copies the player model's pose
 * into an armor model, shows only the parts that slot covers, and renders a texture chosen from
 * the set name, the armor layer and the player's tick count. Slim and wide skins each get their
 * own baked inner and outer armor models, and the inner model is used only for legs.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class SparklingArmorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Eight frames of four ticks each, so the animation repeats every 32 ticks.
     */
    private static final int FRAME_COUNT = 8;
    private static final int FRAME_TICKS = 4;
    private final HumanoidArmorModel<AbstractClientPlayer> innerModel;
    private final HumanoidArmorModel<AbstractClientPlayer> outerModel;

    private SparklingArmorLayer(PlayerRenderer renderer,
                                HumanoidArmorModel<AbstractClientPlayer> innerModel,
                                HumanoidArmorModel<AbstractClientPlayer> outerModel) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    /**
     * Meant to be called with the AddLayers event; skin types whose renderer lookup returns null
     * are skipped, and each remaining one gets a layer with models baked for its arm width.
     */
    public static void addToPlayerRenderers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer == null) {
                continue;
            }
            boolean slim = skin == PlayerSkin.Model.SLIM;
            renderer.addLayer(new SparklingArmorLayer(
                    renderer,
                    new HumanoidArmorModel<>(event.getContext().bakeLayer(
                            slim ? ModelLayers.PLAYER_SLIM_INNER_ARMOR : ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidArmorModel<>(event.getContext().bakeLayer(
                            slim ? ModelLayers.PLAYER_SLIM_OUTER_ARMOR : ModelLayers.PLAYER_OUTER_ARMOR))));
        }
    }

    @Override
    public void render(PoseStack poseStack,
                       MultiBufferSource buffer,
                       int packedLight,
                       AbstractClientPlayer player,
                       float limbSwing,
                       float limbSwingAmount,
                       float partialTick,
                       float ageInTicks,
                       float netHeadYaw,
                       float headPitch) {
        // Each slot is given the model that matches its texture layer; usesInnerModel picks layer
        // 2 only for LEGS, which must agree with the inner model passed here.
        renderArmorSparkles(poseStack, buffer, packedLight, player, EquipmentSlot.CHEST, outerModel);
        renderArmorSparkles(poseStack, buffer, packedLight, player, EquipmentSlot.LEGS, innerModel);
        renderArmorSparkles(poseStack, buffer, packedLight, player, EquipmentSlot.FEET, outerModel);
        renderArmorSparkles(poseStack, buffer, packedLight, player, EquipmentSlot.HEAD, outerModel);
    }

    private void renderArmorSparkles(PoseStack poseStack,
                                     MultiBufferSource buffer,
                                     int packedLight,
                                     AbstractClientPlayer player,
                                     EquipmentSlot slot,
                                     HumanoidArmorModel<AbstractClientPlayer> model) {
        ItemStack stack = player.getItemBySlot(slot);
        // Skips empty slots, items that are not armor, and armor whose own slot differs from the
        // one being drawn.
        if (!(stack.getItem() instanceof ArmorItem armorItem) || armorItem.getEquipmentSlot() != slot) {
            return;
        }
        String armorSet = armorSet(stack);
        if (armorSet == null) {
            return;
        }
        // One model instance is shared by several slots, so its pose is copied from the player
        // model and its visibility reset on every call; this keeps the overlay moving with the
        // limbs.
        this.getParentModel().copyPropertiesTo(model);
        setPartVisibility(model, slot);
        // NeoForge lets an item provide its own armor model here; when it does not, the passed
        // model comes back.
        Model sparkleModel = ClientHooks.getArmorModel(player, stack, slot, model);
        ResourceLocation texture = sparkleTexture(armorSet, usesInnerModel(slot), player.tickCount);
        // A cutout render type drops fully transparent texels, so only the visible pixels of the
        // overlay texture cover the armor.
        VertexConsumer vertices = buffer.getBuffer(RenderType.armorCutoutNoCull(texture));
        // Opaque white color, so the texture is drawn without tint.
        sparkleModel.renderToBuffer(poseStack, vertices, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }

    /**
     * Returns null for items outside the anotherscape namespace or with no matching rule; the
     * checks run in order and the first match wins.
     */
    private static String armorSet(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!"anotherscape".equals(id.getNamespace())) {
            return null;
        }
        String path = id.getPath();
        if (path.startsWith("torva_") || path.equals("avernic_treads")) {
            return "torva";
        }
        if (path.startsWith("masori_") || path.equals("pegasian_boots")) {
            return "masori";
        }
        if (path.startsWith("ancestral_") || path.equals("eternal_boots")) {
            return "ancestral";
        }
        if (path.startsWith("bandos_")) {
            return "bandos";
        }
        if (path.startsWith("armadyl_")) {
            return "armadyl";
        }
        if (path.startsWith("virtus_")) {
            return "virtus";
        }
        if (path.startsWith("inquisitors_")) {
            return "inquisitor";
        }
        if (path.startsWith("justiciar_")) {
            return "justiciar";
        }
        // Ids starting with "sanguine_torva_" do not start with "torva_", so the earlier torva
        // check does not catch them.
        if (path.startsWith("sanguine_torva_")) {
            return "sanguine_torva";
        }
        if (path.equals("helm_of_neitiznot")) {
            return "helm_of_neitiznot";
        }
        if (path.equals("neitiznot_faceguard")) {
            return "neitiznot_faceguard";
        }
        if (path.equals("serpentine_helm")) {
            return "serpentine_helm";
        }
        if (path.equals("slayer_helmet_i")) {
            return "slayer_helmet_i";
        }
        if (path.equals("guardian_boots")) {
            return "guardian_boots";
        }
        if (path.equals("echo_boots")) {
            return "echo_boots";
        }
        if (path.equals("boots_of_brimstone")) {
            return "boots_of_brimstone";
        }
        if (path.equals("devout_boots")) {
            return "devout_boots";
        }
        if (path.equals("primordial_boots")) {
            return "primordial_boots";
        }
        // Unlike the other rules, the dragon prefix also requires the item to be armor.
        if (stack.getItem() instanceof ArmorItem && path.startsWith("dragon_")) {
            return "dragon";
        }
        return null;
    }

    private static ResourceLocation sparkleTexture(String armorSet, boolean innerModel, int tickCount) {
        // Layer 2 for the inner model, which is used for legs, and layer 1 for the outer model.
        int layer = innerModel ? 2 : 1;
        // Example: tick 37 gives 37 / 4 = 9 and 9 mod 8 = 1, so for the torva set on the chest the
        // path ends in torva_layer_1_frame_1.png; floorMod keeps negative tick counts within 0 to
        // 7.
        int frame = Math.floorMod(tickCount / FRAME_TICKS, FRAME_COUNT);
        return ResourceLocation.fromNamespaceAndPath("anotherscape",
                "textures/models/armor/sparkle/" + armorSet + "_layer_" + layer + "_frame_" + frame + ".png");
    }

    private static boolean usesInnerModel(EquipmentSlot slot) {
        return slot == EquipmentSlot.LEGS;
    }

    private static void setPartVisibility(HumanoidArmorModel<AbstractClientPlayer> model, EquipmentSlot slot) {
        // Everything is hidden first because the model is shared across slots and frames; then
        // only the covered parts are shown, with legs showing the body as well and feet showing
        // the legs only.
        model.setAllVisible(false);
        switch (slot) {
            case HEAD -> {
                model.head.visible = true;
                model.hat.visible = true;
            }
            case CHEST -> {
                model.body.visible = true;
                model.rightArm.visible = true;
                model.leftArm.visible = true;
            }
            case LEGS -> {
                model.body.visible = true;
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            case FEET -> {
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
        }
    }
}
