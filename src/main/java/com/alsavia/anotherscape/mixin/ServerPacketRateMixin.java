/*
 * Replaces a one-second packet count used in the connection's rate averaging with a rate measured
 * by a per-connection PacketRateWindow against real elapsed time. The window is created with the
 * connection, and only RateKickingConnection instances receive the adjusted value.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.network.PacketRateWindow;

import net.minecraft.network.Connection;
import net.minecraft.network.RateKickingConnection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(Connection.class)
abstract class ServerPacketRateMixin {
    @Unique
    private final PacketRateWindow anotherscape$packetRateWindow = new PacketRateWindow(System.nanoTime());

    /**
     * ordinal 1 selects the second Mth.lerp call in tickSecond, and index 1 is that call's second
     * argument, the per-second value blended into the average.
     */
    @ModifyArg(
            method = "tickSecond",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;lerp(FFF)F", ordinal = 1),
            index = 1,
            require = 1,
            allow = 1
    )
    private float anotherscape$elapsedPacketRate(float oneSecondRate) {
        // Only RateKickingConnection disconnects on packet rate; other connections keep the vanilla value.
        if (!((Object) this instanceof RateKickingConnection)) return oneSecondRate;

        // Measure the rate against the actual elapsed time.
        return anotherscape$packetRateWindow.packetsPerSecond(oneSecondRate, System.nanoTime());
    }
}
