// Stand-in for Minecraft's net.minecraft.client.model.ElytraModel: the two elytra wings.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class ElytraModel<T extends LivingEntity> extends EntityModel<T> {
    private final ModelPart rightWing, leftWing;
    public ElytraModel(ModelPart root) { leftWing = root.getChild("left_wing"); rightWing = root.getChild("right_wing"); }
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        CubeDeformation grow = new CubeDeformation(1.0F);
        mesh.getRoot().addOrReplaceChild("left_wing", CubeListBuilder.create().texOffs(22, 0).addBox(-10, 0, 0, 10, 20, 2, grow), PartPose.offsetAndRotation(5, 0, 0, 0.2617994F, 0, -0.2617994F));
        mesh.getRoot().addOrReplaceChild("right_wing", CubeListBuilder.create().texOffs(22, 0).mirror().addBox(0, 0, 0, 10, 20, 2, grow), PartPose.offsetAndRotation(-5, 0, 0, 0.2617994F, 0, 0.2617994F));
        return LayerDefinition.create(mesh, 64, 32);
    }
    /**
     * This only mirrors the left wing onto the right here, unlike Minecraft, which first poses the
     * wings from gliding and crouching.
     */
    @Override public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        rightWing.copyFrom(leftWing);
        rightWing.x = -leftWing.x; rightWing.yRot = -leftWing.yRot; rightWing.zRot = -leftWing.zRot;
    }
    @Override public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        leftWing.render(poseStack, buffer, packedLight, packedOverlay, color);
        rightWing.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
