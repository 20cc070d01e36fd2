/*
 * Cracker used on another player. On the server it rolls a pair of rewards from PartyHatItems,
 * gives each player a copy, consumes one cracker and plays firework particles and a sound between
 * the two players. It then sends both players the same result message and broadcasts to the whole
 * server when a rainbow or infernal party hat is won. Non-player targets pass, the client side
 * reports success without acting, and using it on oneself fails.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.PartyHatItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Consumed by interacting with another player, giving both players a random reward. */
public final class ChristmasCrackerItem extends Item {
    public ChristmasCrackerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player user, LivingEntity target, InteractionHand hand) {
        // PASS lets interactions with non-player entities fall through to other handling.
        if (!(target instanceof Player)) return InteractionResult.PASS;
        // The client only reports success; rewards, consumption and effects all happen on the
        // server.
        if (user.level().isClientSide()) return InteractionResult.SUCCESS;
        // Both sides must be server players and must be different players, so pulling a cracker
        // with yourself is rejected.
        if (!(user instanceof ServerPlayer puller) || !(target instanceof ServerPlayer partner) || puller == partner) {
            return InteractionResult.FAIL;
        }

        ServerLevel level = puller.serverLevel();
        PartyHatItems.CrackerRewards rewards = PartyHatItems.randomCrackerRewards(level.random);
        ItemStack pullerReward = rewards.pullerReward();
        ItemStack partnerReward = rewards.partnerReward();
        // Copies go into the inventories because inventory insertion may change the stack it
        // receives. The originals stay intact for the hover names and rare-reward checks further
        // down.
        giveOrDrop(puller, pullerReward.copy());
        giveOrDrop(partner, partnerReward.copy());
        stack.consume(1, user);
        puller.awardStat(Stats.ITEM_USED.get(this));

        // Effects are centered midway between the players at eye height. For example, eyes at y
        // 65.6 and 66.0 give y 65.8.
        double x = (puller.getX() + partner.getX()) * 0.5;
        double y = (puller.getEyeY() + partner.getEyeY()) * 0.5;
        double z = (puller.getZ() + partner.getZ()) * 0.5;
        level.sendParticles(ParticleTypes.FIREWORK, x, y, z, 24, 0.35, 0.35, 0.35, 0.08);
        level.playSound(null, puller.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.PLAYERS, 1.0F, 1.15F);

        // The arguments follow the translation string's order: both names first, then each
        // player's name paired with that player's reward.
        Component result = Component.translatable(
                "message.anotherscape.christmas_cracker.result",
                puller.getDisplayName(), partner.getDisplayName(),
                puller.getDisplayName(), pullerReward.getHoverName(),
                partner.getDisplayName(), partnerReward.getHoverName())
                .withStyle(ChatFormatting.GOLD);
        puller.sendSystemMessage(result);
        partner.sendSystemMessage(result);
        // Both calls use the puller only to reach the server's player list. The announcement names
        // the recipient of the reward.
        announceRareReward(puller, puller, pullerReward);
        announceRareReward(puller, partner, partnerReward);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.anotherscape.christmas_cracker.tooltip")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.anotherscape.christmas_cracker.tooltip.infernal")
                .withStyle(ChatFormatting.DARK_RED));
        tooltip.add(Component.translatable("item.anotherscape.christmas_cracker.tooltip.rainbow")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Only the two rare hats trigger a broadcast. Rainbow is checked first, and any other reward
     * returns without a message.
     */
    private static void announceRareReward(ServerPlayer puller, ServerPlayer recipient, ItemStack reward) {
        String messageKey;
        ChatFormatting color;
        if (reward.is(PartyHatItems.RAINBOW_PARTYHAT.get())) {
            messageKey = "message.anotherscape.christmas_cracker.rainbow";
            color = ChatFormatting.LIGHT_PURPLE;
        } else if (reward.is(PartyHatItems.INFERNAL_PARTYHAT.get())) {
            messageKey = "message.anotherscape.christmas_cracker.infernal";
            color = ChatFormatting.DARK_RED;
        } else {
            return;
        }
        puller.server.getPlayerList().broadcastSystemMessage(
                Component.translatable(messageKey, recipient.getDisplayName()).withStyle(color), false);
    }

    private static void giveOrDrop(Player player, ItemStack stack) {
        // If the inventory cannot take the whole stack, whatever remains in it is dropped near the
        // player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }
}
