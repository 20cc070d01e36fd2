/*
 * Routes each server-side destroyBlock call through GatheringToolBenefits.breakBlock, passing the
 * game mode's player, the position and a callback that performs the vanilla break at that
 * position.
 */
package com.alsavia.anotherscape.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.alsavia.anotherscape.skill.GatheringToolBenefits;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerPlayerGameMode.class)
abstract class GatheringBlockBreakMixin {
    @Shadow
    @Final
    protected ServerPlayer player;

    /**
     * Whether the callback runs, and how often, is up to breakBlock, and its boolean becomes
     * destroyBlock's result.
     */
    @WrapMethod(method = "destroyBlock")
    private boolean anotherscape$gatherConnected(BlockPos pos,
                                                 Operation<Boolean> original) {
        return GatheringToolBenefits.breakBlock(this.player, pos,
                () -> original.call(pos));
    }
}
