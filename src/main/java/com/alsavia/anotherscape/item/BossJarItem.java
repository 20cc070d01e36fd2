/*
 * Makes a jar that, when opened on the server, is used up (except in instant-build mode) and has a
 * 1 in 40 chance of giving the configured pet item. A winning roll puts the reward in the
 * inventory or drops it at the player, syncs the open menu and passes the jar's name to the pet
 * announcement. The pet item comes from a supplier read at each use and tooltip, and both paths
 * handle it being null.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.pet.PetAcquisitionEffects;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class BossJarItem extends Item {
    private static final int PET_CHANCE_DENOMINATOR = 40;

    private final String jarId;
    private final Supplier<Item> petReward;

    public BossJarItem(String jarId, Supplier<Item> petReward, Item.Properties properties) {
        super(properties);
        this.jarId = jarId;
        this.petReward = petReward;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Copied before shrinking, since using the last jar empties the stack and its name
            // would no longer be the jar's.
            Component jarName = stack.getHoverName().copy();
            if (!serverPlayer.getAbilities().instabuild) {
                stack.shrink(1);
            }

            Item reward = petReward.get();
            // nextInt(40) yields 0 to 39, so exactly one value in 40 wins; a null pet never rolls.
            if (reward != null && serverPlayer.getRandom().nextInt(PET_CHANCE_DENOMINATOR) == 0) {
                ItemStack rewardStack = BossPetItem.createReward(reward, serverPlayer.registryAccess());
                // Copies are handed over because adding to the inventory can shrink the given
                // stack, which keeps rewardStack whole for the announcement.
                if (!serverPlayer.getInventory().add(rewardStack.copy())) {
                    serverPlayer.drop(rewardStack.copy(), false);
                }
                serverPlayer.containerMenu.broadcastChanges();
                PetAcquisitionEffects.announce(
                        serverPlayer,
                        rewardStack,
                        jarName,
                        serverPlayer.serverLevel(),
                        serverPlayer.getX(),
                        serverPlayer.getY(),
                        serverPlayer.getZ()
                );
            }

            // The hand is read again: the reward can land in the slot that the last jar emptied.
            return InteractionResultHolder.consume(serverPlayer.getItemInHand(hand));
        }
        // Reached only on the server when the player is not a ServerPlayer.
        return InteractionResultHolder.fail(stack);
    }

    public String jarId() {
        return jarId;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Item reward = petReward.get();
        // A null supplier result falls back to a fixed name.
        Component petName = reward == null ? Component.literal("Unknown pet") : new ItemStack(reward).getHoverName();
        tooltip.add(Component.literal("Right-click to open.").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("1/" + PET_CHANCE_DENOMINATOR + " chance to receive: ")
                .append(petName.copy().withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.GRAY));
    }
}
