/*
 * Ties the standard humanoid armor model to PlayerMannequinEntity without changing any of its
 * behaviour.
 */
package com.alsavia.anotherscape.client.model;

import com.alsavia.anotherscape.entity.PlayerMannequinEntity;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelPart;

public final class PlayerMannequinArmorModel extends HumanoidArmorModel<PlayerMannequinEntity> {
  public PlayerMannequinArmorModel(ModelPart root) {
    super(root);
  }
}
