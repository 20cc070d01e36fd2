/*
 * Places a multicannon entity on the top face of a solid, dry block. A click on a block is used
 * directly; use in the air instead ray-casts along the player's view to find a block. Both paths
 * reach place only on the server. place checks the clicked face, the support block's collision
 * shape, fluid at the base and free room for the cannon, then spawns it facing the player and
 * owned by them. It consumes one item unless the player is in creative mode.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.DwarfMulticannonEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DwarfMulticannonItem extends Item {
   /**
    * Lifts the cannon just above the surface so it does not start inside the support block.
    */
   private static final double PLACEMENT_CLEARANCE = 0.001D;

   public DwarfMulticannonItem(Properties properties) {
      super(properties);
   }

   @Override
   public void appendHoverText(ItemStack stack, Item.TooltipContext context,
      List<Component> tooltip, TooltipFlag flag) {
      tooltip.add(Component.literal("Buy cannon and ammunition at Treehouse Bargains").withStyle(ChatFormatting.GOLD));
      tooltip.add(Component.literal("Above the Tree of Life at spawn").withStyle(ChatFormatting.GRAY));
      tooltip.add(Component.literal("Place on dry ground, then load up to 30 cannonballs (40 with Cannonier)")
         .withStyle(ChatFormatting.GRAY));
   }

   @Override
   public InteractionResult useOn(UseOnContext context) {
      // On the client this returns SUCCESS without placing anything; only the server result comes
      // from place.
      if (context.getLevel() instanceof ServerLevel level) {
         return place(level, context.getPlayer(), context.getItemInHand(), context.getClickedPos(),
            context.getClickedFace(), context.getClickLocation());
      }
      return InteractionResult.SUCCESS;
   }

   @Override
   public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.getItemInHand(hand);
      Vec3 eye = player.getEyePosition();
      // The ray reaches as far as the player's block interaction range, hits only collision shapes
      // and ignores fluids.
      Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
      BlockHitResult hit = level.clip(new ClipContext(
         eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
      // With no block in view, the use fails on both sides.
      if (hit.getType() != HitResult.Type.BLOCK) {
         return InteractionResultHolder.fail(stack);
      }
      if (level.isClientSide()) {
         return InteractionResultHolder.success(stack);
      }
      if (level instanceof ServerLevel serverLevel) {
         InteractionResult result = place(serverLevel, player, stack, hit.getBlockPos(), hit.getDirection(),
            hit.getLocation());
         // place returns either CONSUME or FAIL, so this maps success to consume and anything else
         // to fail.
         return result.consumesAction()
            ? InteractionResultHolder.consume(stack)
            : InteractionResultHolder.fail(stack);
      }
      return InteractionResultHolder.fail(stack);
   }

   private InteractionResult place(ServerLevel level, Player player, ItemStack stack, BlockPos support,
      Direction face, Vec3 surfaceHit) {
      // The cannon is centred horizontally on the support block, and its height comes from the
      // actual hit point, so a cannon placed on a slab rests on the slab's surface rather than on
      // a full-block top.
      Vec3 position = new Vec3(support.getX() + 0.5D, surfaceHit.y + PLACEMENT_CLEARANCE, support.getZ() + 0.5D);
      BlockPos occupied = BlockPos.containing(position);
      // The cannon is rejected if the click was not on a top face, if the support block has no
      // collision shape, or if fluid is present where the base sits.
      if (face != Direction.UP
         || level.getBlockState(support).getCollisionShape(level, support).isEmpty()
         || !level.getFluidState(occupied).isEmpty()) {
         if (player != null) {
            player.displayClientMessage(Component.literal(
               "The multicannon needs solid, dry ground."), true);
         }
         return InteractionResult.FAIL;
      }

      // create can return null, which is reported as failure without a message.
      DwarfMulticannonEntity cannon = ModEntities.DWARF_MULTICANNON.get().create(level);
      if (cannon == null) {
         return InteractionResult.FAIL;
      }
      // The cannon faces the player's yaw; without a player its yaw is 0.
      cannon.moveTo(position.x, position.y, position.z, player == null ? 0.0F : player.getYRot(), 0.0F);
      if (player != null) {
         cannon.setOwner(player);
      }
      // Checked after moveTo so that the box tested is the one at the final position; on failure
      // the entity is never added.
      if (!level.noCollision(cannon)) {
         if (player != null) {
            player.displayClientMessage(Component.literal(
               "There is not enough room to assemble the multicannon."), true);
         }
         return InteractionResult.FAIL;
      }
      level.addFreshEntity(cannon);
      // Creative players keep the item; a null player also consumes it.
      if (player == null || !player.getAbilities().instabuild) {
         stack.shrink(1);
      }
      level.playSound(null, occupied, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.75F, 1.25F);
      return InteractionResult.CONSUME;
   }
}
