package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.experience.ExperienceBottleStorage;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Drunk rather than thrown: each bottle adds exactly four Minecraft levels and leaves the bar
 * progress as it was. It stores no points, so ExperienceBottleStorage never treats it as a stored
 * bottle.
 */
public final class GreaterExperienceBottleItem extends Item {
    private static final int LEVELS = 4;

    public GreaterExperienceBottleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Refused before anything changes when the level would overflow the int.
        if (player.experienceLevel > Integer.MAX_VALUE - LEVELS) {
            return InteractionResultHolder.fail(stack);
        }
        if (!level.isClientSide()) {
            // Only the level changes, so experienceProgress keeps its exact value. The point
            // counter is then brought in line with the new level and bar.
            player.setExperienceLevels(player.experienceLevel + LEVELS);
            player.totalExperience = ExperienceBottleStorage.currentExperience(player);
            level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.75F, 1.0F);
            player.awardStat(Stats.ITEM_USED.get(this));
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Right-click: +" + LEVELS + " Minecraft levels").withStyle(ChatFormatting.GREEN));
    }
}
