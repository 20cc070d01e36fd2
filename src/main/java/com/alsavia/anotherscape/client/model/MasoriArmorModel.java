package com.alsavia.anotherscape.client.model;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * One model for the masori mask and body. The armor layer shows the head parts for the mask and
 * the body and arms for the body, so both pieces share a single instance. Both sit close to the
 * skin instead of the padded vanilla shell, and keep the vanilla texture layout.
 */
public final class MasoriArmorModel<T extends LivingEntity> extends HumanoidArmorModel<T> {
    private static final CubeDeformation NONE = new CubeDeformation(0.0F);

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "masori"),
            "main"
    );

    public MasoriArmorModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = HumanoidArmorModel.createBodyLayer(new CubeDeformation(1.0F));
        PartDefinition root = mesh.getRoot();
        // The mask wraps the head, with a face guard over mouth and nose and a brow band. The hat
        // overlay stays empty.
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.45F))
                .texOffs(32, 0).addBox(-3.5F, -3.5F, -4.8F, 7.0F, 3.3F, 0.5F, NONE)
                .addBox(-4.2F, -7.2F, -4.75F, 8.4F, 1.2F, 0.5F, NONE), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        // The body is a fitted tunic with a collar and a belt.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 16).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.3F))
                .addBox(-4.4F, -0.4F, -2.4F, 8.8F, 1.4F, 4.8F, NONE)
                .addBox(-4.4F, 8.0F, -2.4F, 8.8F, 1.2F, 4.8F, NONE), PartPose.ZERO);
        // Sleeves hug the arms; the pivots match the humanoid arms so they follow the pose.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(40, 16).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)),
                PartPose.offset(-5.0F, 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(40, 16).mirror().addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)),
                PartPose.offset(5.0F, 2.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }
}
