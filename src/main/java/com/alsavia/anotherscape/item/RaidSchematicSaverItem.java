/*
 * Creative-only tool that asks RaidProtection to save the raid at the clicked block as a
 * schematic. If the result is anything other than SAVED, it reports either a not-a-raid or a
 * no-raid message and stops. On success it triggers a full server save, plays a beacon sound, and
 * awards the used stat and a one-second cooldown.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.arena.RaidProtection;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

public final class RaidSchematicSaverItem extends Item {
    public RaidSchematicSaverItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        final Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        // The client returns SUCCESS so the click is consumed; saving happens only on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;

        // instabuild is the creative-mode build ability, so players without it get a message and
        // nothing is saved.
        if (!player.getAbilities().instabuild) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.raid_schematic_saver.creative_only"));
            return InteractionResult.FAIL;
        }

        final RaidProtection.SaveSchematicResult result = RaidProtection.saveSchematicAt(level, context.getClickedPos());
        if (result != RaidProtection.SaveSchematicResult.SAVED) {
            // Every non-SAVED result other than NOT_A_RAID falls to the no_raid message.
            final String messageKey = result == RaidProtection.SaveSchematicResult.NOT_A_RAID
                    ? "message.anotherscape.raid_schematic_saver.not_a_raid"
                    : "message.anotherscape.raid_schematic_saver.no_raid";
            player.sendSystemMessage(Component.translatable(messageKey));
            return InteractionResult.FAIL;
        }

        // The server save is triggered only after a successful save at the clicked position.
        level.getServer().saveEverything(false, true, false);
        // A null player sends the sound to every nearby player, the user included.
        level.playSound(null, context.getClickedPos(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.9F, 1.25F);
        player.awardStat(Stats.ITEM_USED.get(this));
        // The 20-tick cooldown stops a second save for one second.
        player.getCooldowns().addCooldown(this, 20);
        player.sendSystemMessage(Component.translatable("message.anotherscape.raid_schematic_saver.saved"));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // A grey description line is followed by a gold warning line.
        tooltip.add(Component.translatable("item.anotherscape.raid_schematic_saver.tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.anotherscape.raid_schematic_saver.warning").withStyle(ChatFormatting.GOLD));
    }
}
