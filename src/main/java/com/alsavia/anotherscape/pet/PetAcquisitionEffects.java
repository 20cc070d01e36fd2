/*
 * Announces a new pet by recording it for advancements, broadcasting a server-wide chat line
 * "[Pet] <player> received <pet> from <source>!", and spawning totem and happy-villager particle
 * bursts one block above the given point.
 */
package com.alsavia.anotherscape.pet;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PetAcquisitionEffects {
    private PetAcquisitionEffects() {}

    public static void announce(ServerPlayer recipient,
                                ItemStack petStack,
                                Component source,
                                ServerLevel level,
                                double x,
                                double y,
                                double z) {
        AnotherScapeAdvancements.recordPet(recipient, petStack);
        // Names are copied before styling so the colour is applied to the copy and not to the
        // player's display name or the caller's component.
        Component message = Component.literal("[Pet] ").withStyle(ChatFormatting.GOLD)
                .append(recipient.getDisplayName().copy().withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" received ").withStyle(ChatFormatting.WHITE))
                .append(petStack.getHoverName().copy().withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(" from ").withStyle(ChatFormatting.WHITE))
                .append(source.copy().withStyle(ChatFormatting.AQUA))
                .append(Component.literal("!").withStyle(ChatFormatting.WHITE));
        // false sends the line to every player's chat rather than the action-bar overlay.
        recipient.getServer().getPlayerList().broadcastSystemMessage(message, false);

        // Raised one block so the burst centres around the player rather than at their feet.
        double particleY = y + 1.0D;
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, particleY, z,
                48, 0.55D, 0.75D, 0.55D, 0.16D);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, particleY, z,
                24, 0.65D, 0.65D, 0.65D, 0.08D);
    }
}
