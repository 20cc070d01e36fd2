/*
 * Builds the baked mesh layer for one piece of void armour. Each layer first declares the seven
 * humanoid parts as empty, and then only the part or parts that belong to the equipment slot are
 * replaced with cubes. The profile only changes the head piece, adding face and crest details on
 * top of a plain helmet cube. Cube positions follow the humanoid part pivots, and texture offsets
 * index a 64 by 64 sheet.
 */
package com.alsavia.anotherscape.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;

final class VoidArmorGeometry {
    /**
     * Grows every face of a cube outward by 0.18, so the torso cloth sits just outside the body
     * skin; NONE keeps the small detail boxes at their exact size.
     */
    private static final CubeDeformation CLOTH = new CubeDeformation(0.18F);
    private static final CubeDeformation NONE = new CubeDeformation(0.0F);

    private VoidArmorGeometry() {
    }

    /**
     * Returns a fresh mesh on each call, and the slot selects which parts get geometry.
     */
    static LayerDefinition createLayer(OsrsInspiredArmorModel.Profile profile, EquipmentSlot slot) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Every name is declared with no cubes first, so the layer always has all seven parts even
        // when a slot fills none of them; the slot methods then replace only their own parts.
        for (String hiddenPart : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.addOrReplaceChild(hiddenPart, CubeListBuilder.create(), PartPose.ZERO);
        }
        switch (slot) {
            case HEAD -> head(root, profile);
            case CHEST -> chest(root);
            case LEGS -> robe(root);
            // Any other slot, such as FEET, yields a layer of empty parts only.
            default -> {
            }
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static void head(PartDefinition root, OsrsInspiredArmorModel.Profile profile) {
        CubeListBuilder head = CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.17F));
        // Profiles other than these three keep just the inflated 8x8x8 helmet cube.
        if (profile == OsrsInspiredArmorModel.Profile.VOID_RANGER) {
            // The thin strips sit on the front face: the helmet front lies at z = -4 - 0.17 =
            // -4.17, and a strip from -4.42 to -4.00 stands 0.25 proud of it.
            head.texOffs(28, 32)
                    .addBox(-3.65F, -5.25F, -4.42F, 7.3F, 0.60F, 0.42F, NONE)
                    .addBox(-3.35F, -2.65F, -4.43F, 6.7F, 0.55F, 0.38F, NONE)
                    .addBox(-2.80F, -0.72F, -4.38F, 5.6F, 0.58F, 0.33F, NONE)
                    .texOffs(40, 48)
                    .addBox(-0.38F, -7.50F, -4.30F, 0.76F, 1.35F, 0.20F, NONE);
        } else if (profile == OsrsInspiredArmorModel.Profile.VOID_MELEE) {
            head.texOffs(28, 32)
                    .addBox(-0.35F, -5.25F, -4.50F, 0.70F, 4.85F, 0.45F, NONE)
                    .addBox(-3.55F, -2.50F, -4.35F, 1.40F, 2.20F, 0.35F, NONE)
                    .addBox(2.15F, -2.50F, -4.35F, 1.40F, 2.20F, 0.35F, NONE)
                    .addBox(-0.55F, -8.60F, -3.40F, 1.10F, 0.50F, 6.8F, NONE);
        } else if (profile == OsrsInspiredArmorModel.Profile.VOID_MAGE) {
            // Three stacked plates narrow from 6.5 to 4.2 to 1.6 wide and rise to y -9.6, stepping
            // up above the helmet top.
            head.texOffs(0, 32)
                    .addBox(-3.25F, -8.55F, -3.50F, 6.5F, 0.50F, 7.0F, NONE)
                    .addBox(-2.10F, -9.10F, -2.60F, 4.2F, 0.60F, 5.2F, NONE)
                    .addBox(-0.80F, -9.60F, -1.40F, 1.6F, 0.55F, 2.8F, NONE)
                    .texOffs(28, 32)
                    .addBox(-2.60F, -2.55F, -4.30F, 5.2F, 1.65F, 0.25F, NONE)
                    .addBox(-1.50F, -0.95F, -4.32F, 3.0F, 0.75F, 0.27F, NONE)
                    .texOffs(40, 48)
                    .addBox(-0.30F, -7.25F, -4.35F, 0.60F, 1.60F, 0.20F, NONE);
        }
        // Replaces the empty "head" declared in createLayer.
        root.addOrReplaceChild("head", head, PartPose.ZERO);
    }

    private static void chest(PartDefinition root) {
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 16).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, CLOTH), PartPose.ZERO);
        // One pass per arm; the left arm's texture is mirrored, so it reuses the same texture
        // region as the right.
        for (boolean left : new boolean[]{false, true}) {
            CubeListBuilder arm = CubeListBuilder.create().texOffs(40, 16);
            if (left) arm.mirror();
            // The box is 4 wide around a pivot at x = ±5, so the right arm spans -8 to -4 and the
            // left arm spans 4 to 8. It is only 5 tall (y -2 to 3), which covers the shoulder
            // rather than the whole arm.
            arm.addBox(left ? -1.0F : -3.0F, -2.0F, -2.0F, 4.0F, 5.0F, 4.0F,
                    new CubeDeformation(0.12F));
            root.addOrReplaceChild(left ? "left_arm" : "right_arm", arm,
                    PartPose.offset(left ? 5.0F : -5.0F, 2.0F, 0.0F));
        }
    }

    private static void robe(PartDefinition root) {
        // The legs slot also draws a body band from y 9.3 to 12.0, a strip around the bottom of
        // the torso.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-4.0F, 9.3F, -2.0F, 8.0F, 2.7F, 4.0F, new CubeDeformation(0.12F)),
                PartPose.ZERO);
        for (boolean left : new boolean[]{false, true}) {
            // Both legs use u = 0, with the right leg at row 16 and the left leg at row 48.
            CubeListBuilder leg = CubeListBuilder.create().texOffs(0, left ? 48 : 16);
            if (left) leg.mirror();
            leg.addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.12F));
            root.addOrReplaceChild(left ? "left_leg" : "right_leg", leg,
                    PartPose.offset(left ? 1.9F : -1.9F, 12.0F, 0.0F));
        }
    }
}
