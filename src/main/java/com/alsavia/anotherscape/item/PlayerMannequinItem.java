/*
 * Spawns a PlayerMannequinEntity in the block beyond the clicked face. The mannequin is centred on
 * that block's floor, turned toward the player, shown with arms and without a base plate, and one
 * item is spent unless the player is in creative. Placement fails without spending the item if the
 * entity cannot be created or the spot is blocked by blocks or any entity.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.PlayerMannequinEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/** Places a player mannequin on the clicked face, like an armour stand. */
public final class PlayerMannequinItem extends Item {
    public PlayerMannequinItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client just reports success; all spawning is done on the server level.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        // For example, clicking the top face of a block at y 64 places the mannequin at y 65.
        BlockPos position = context.getClickedPos().relative(context.getClickedFace());
        PlayerMannequinEntity mannequin = ModEntities.PLAYER_MANNEQUIN.get().create(level);
        if (mannequin == null) {
            return InteractionResult.FAIL;
        }
        Vec3 feet = Vec3.atBottomCenterOf(position);
        // Turned to face the player, snapped to 45 degree steps as armour stands are.
        float yaw = (float) Mth.floor((Mth.wrapDegrees(context.getRotation() - 180.0F) + 22.5F) / 45.0F) * 45.0F;
        mannequin.moveTo(feet.x, feet.y, feet.z, yaw, 0.0F);
        // Checked after moveTo so the box sits at the final spot; either a block collision or any
        // entity inside the box refuses placement.
        if (!level.noCollision(mannequin) || !level.getEntities(null, mannequin.getBoundingBox()).isEmpty()) {
            return InteractionResult.FAIL;
        }
        mannequin.setShowArms(true);
        mannequin.setNoBasePlate(true);
        level.addFreshEntity(mannequin);
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        // With no player, one item is always taken; creative players keep theirs.
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
