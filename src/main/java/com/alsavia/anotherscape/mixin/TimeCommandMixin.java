/*
 * After the server's time command sets the time, passes the server and the new time value to the
 * treehouse daily deals.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.economy.TreehouseDailyDeals;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.TimeCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TimeCommand.class)
abstract class TimeCommandMixin {
    /**
     * Hooked at RETURN, so the time has already changed when the deals receive it.
     */
    @Inject(method = "setTime", at = @At("RETURN"))
    private static void anotherscape$refreshDailyDeals(CommandSourceStack source, int time, CallbackInfoReturnable<Integer> callback) {
        TreehouseDailyDeals.onTimeSet(source.getServer(), time);
    }
}
