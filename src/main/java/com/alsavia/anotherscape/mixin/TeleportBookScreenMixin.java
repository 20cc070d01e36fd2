/*
 * Hooks the client's handling of an open-book packet so that, when the item in the hand named by
 * the packet is a teleport book, the skills book client opens its teleport book screen.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.client.SkillsBookClient;
import com.alsavia.anotherscape.world.TeleportBook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
abstract class TeleportBookScreenMixin {
    /**
     * Hooked at TAIL, so the vanilla book handling has already run before the teleport screen
     * opens.
     */
    @Inject(method = "handleOpenBook", at = @At("TAIL"))
    private void anotherscape$openTravelBook(ClientboundOpenBookPacket packet, CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && TeleportBook.isBook(minecraft.player.getItemInHand(packet.getHand()))) {
            SkillsBookClient.openTeleportBook();
        }
    }
}
