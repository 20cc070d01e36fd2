/*
 * Poses a player-shaped model from the mannequin's stored joint rotations, ignoring the motion and
 * look arguments that setupAnim receives, and keeps the outer skin layers matched to the posed
 * parts.
 */
package com.alsavia.anotherscape.client.model;

import com.alsavia.anotherscape.entity.PlayerMannequinEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Rotations;

public final class PlayerMannequinModel extends PlayerModel<PlayerMannequinEntity> {
  private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);

  public PlayerMannequinModel(ModelPart root) {
    // The false argument selects the standard-width arms rather than slim ones.
    super(root, false);
  }

  @Override
  public void setupAnim(
    PlayerMannequinEntity mannequin,
    float limbSwing,
    float limbSwingAmount,
    float ageInTicks,
    float netHeadYaw,
    float headPitch
  ) {
    // Every rotation is set outright on each call, so no earlier pose is carried over.
    applyRotation(head, mannequin.getHeadPose());
    applyRotation(body, mannequin.getBodyPose());
    applyRotation(leftArm, mannequin.getLeftArmPose());
    applyRotation(rightArm, mannequin.getRightArmPose());
    applyRotation(leftLeg, mannequin.getLeftLegPose());
    applyRotation(rightLeg, mannequin.getRightLegPose());

    // The overlay parts copy their base parts after posing, so they must come after the rotations
    // above.
    hat.copyFrom(head);
    jacket.copyFrom(body);
    leftSleeve.copyFrom(leftArm);
    rightSleeve.copyFrom(rightArm);
    leftPants.copyFrom(leftLeg);
    rightPants.copyFrom(rightLeg);
  }

  /**
   * Stored poses are in degrees and are converted to radians per axis; for example, 90 becomes
   * about 1.5708.
   */
  private static void applyRotation(ModelPart part, Rotations rotations) {
    part.xRot = rotations.getX() * DEGREES_TO_RADIANS;
    part.yRot = rotations.getY() * DEGREES_TO_RADIANS;
    part.zRot = rotations.getZ() * DEGREES_TO_RADIANS;
  }
}
