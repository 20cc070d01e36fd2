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
 * The ancestral hat: a close cap with a neck flap, and a tall crown that narrows in steps and
 * sweeps back over the head. Only the head slot uses it.
 */
public final class AncestralHatArmorModel<T extends LivingEntity> extends HumanoidArmorModel<T> {
    private static final CubeDeformation NONE = new CubeDeformation(0.0F);
    private static final int CROWN_STEPS = 4;

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "ancestral_hat"),
            "main"
    );

    public AncestralHatArmorModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = HumanoidArmorModel.createBodyLayer(new CubeDeformation(1.0F));
        PartDefinition root = mesh.getRoot();
        // The padded vanilla head cube is replaced by the cap, and the hat overlay stays empty.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 3.0F, 8.0F, new CubeDeformation(0.4F))
                .texOffs(0, 16).addBox(-4.0F, -5.0F, 3.6F, 8.0F, 5.5F, 0.8F, NONE)
                .addBox(-4.6F, -5.0F, -2.5F, 0.6F, 4.0F, 6.5F, NONE)
                .addBox(4.0F, -5.0F, -2.5F, 0.6F, 4.0F, 6.5F, NONE), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

        // Each step is 1.5 narrower and 1.5 tall, pushed back 0.7 from the one below: widths 7,
        // 5.5, 4 and 2.5. The whole crown leans back about 8 degrees from the top of the cap.
        CubeListBuilder crown = CubeListBuilder.create().texOffs(32, 0);
        for (int step = 0; step < CROWN_STEPS; step++) {
            float width = 7.0F - step * 1.5F;
            crown.addBox(-width / 2.0F, -1.5F * (step + 1), -width / 2.0F + step * 0.7F, width, 1.5F, width, NONE);
        }
        head.addOrReplaceChild("crown", crown, PartPose.offsetAndRotation(0.0F, -8.4F, 0.0F, -0.14F, 0.0F, 0.0F));
        // A thin front plate rises from the brow to the second step.
        head.addOrReplaceChild("front_peak", CubeListBuilder.create()
                .texOffs(24, 16).addBox(-1.5F, -4.5F, -0.3F, 3.0F, 4.5F, 0.6F, NONE),
                PartPose.offsetAndRotation(0.0F, -7.6F, -4.3F, -0.2F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }
}
