/*
 * Sends Firemaking fuel used on a campfire into CampfireFiremaking's log queue and drops any
 * unburned queued logs when the campfire is removed. The use hook runs before vanilla item
 * handling, so fuel never reaches the vanilla campfire interaction. The queued logs are burned by
 * the cook-tick hook in ProductionCampfireMixin.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.skill.CampfireFiremaking;
import com.alsavia.anotherscape.skill.ProductionSkillRules;
import com.alsavia.anotherscape.skill.ProductionSkills;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CampfireBlock.class)
abstract class ProductionCampfireBlockMixin {
    // Using a Firemaking fuel on a campfire queues it as logs instead of the vanilla interaction.
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void anotherscape$queueLogs(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit,
            CallbackInfoReturnable<ItemInteractionResult> callback
    ) {
        // Only stacks whose item id has a Firemaking fuel rule are intercepted. An empty hand or
        // any other item falls through to vanilla handling.
        if (stack.isEmpty() || ProductionSkillRules.fuel(ProductionSkills.id(stack)) == null) return;
        if (!(level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire)) return;
        // Logs are queued only for a server player. Both sides still return SUCCESS below, so the
        // vanilla interaction is skipped on client and server alike.
        if (player instanceof ServerPlayer serverPlayer) CampfireFiremaking.addLogs(campfire, serverPlayer, stack);
        callback.setReturnValue(ItemInteractionResult.SUCCESS);
    }

    // Unburned queued logs are dropped when the campfire block is removed.
    @Inject(method = "onRemove", at = @At("HEAD"))
    private void anotherscape$returnUnburnedLogs(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving, CallbackInfo callback) {
        // The same-block check skips the drop when the campfire only changes state, such as being
        // lit or put out. Running at HEAD means the block entity is still readable here.
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire) {
            CampfireFiremaking.dropLogs(campfire);
        }
    }
}
