/*
 * Guide book volumes run on both sides when used. The client opens the reading screen for the
 * volume's id through a client class found by name at runtime. The server makes sure the player's
 * skill progress is initialised and then syncs the data that the volume shows. Leaderboards skip
 * all syncing.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.combat.CombatAchievementData;
import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillingProjectData;

import java.util.List;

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

public final class GuideBookItem extends Item {
    private final BookVolume volume;

    public GuideBookItem(BookVolume volume, Properties properties) {
        super(properties);
        this.volume = volume;
    }

    public BookVolume volume() {
        return volume;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client a failed lookup or call is only logged, and success is still returned.
        if (level.isClientSide()) {
            try {
                // The client class is looked up by name and its static open(String) is called with
                // a null receiver, so this class refers to it only through a string.
                Class<?> clientHooks = Class.forName("com.alsavia.anotherscape.client.LibraryClient");
                clientHooks.getMethod("open", String.class).invoke(null, volume.id());
            } catch (ReflectiveOperationException exception) {
                AnotherScape.LOGGER.error("Failed to open AnotherScape guide volume {}", volume.id(), exception);
            }
            return InteractionResultHolder.success(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            syncVolume(serverPlayer);
        }
        // The server returns consume after syncing.
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal(volume.description()).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Right-click to open").withStyle(ChatFormatting.GOLD));
        // Every volume other than the library gets a line pointing to the library.
        if (volume != BookVolume.LIBRARY) {
            tooltip.add(Component.literal("Also available from the Adventurer's Library").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private void syncVolume(ServerPlayer player) {
        // The leaderboards volume returns before anything runs, including skill initialisation.
        if (volume == BookVolume.LEADERBOARDS) {
            return;
        }
        // Initialisation runs before any volume-specific sync.
        SkillProgress.initialize(player);
        switch (volume) {
            // The library runs the quest, diary, project, combat, prayer and collection-log syncs
            // together, but it does not call SkillProgress.syncBooks.
            case LIBRARY -> {
                QuestData.sync(player);
                DiaryData.sync(player);
                SkillingProjectData.sync(player);
                CombatAchievementData.sync(player);
                PrayerData.refresh(player);
                CollectionLogData.sync(player);
            }
            case QUESTS -> QuestData.sync(player);
            case DIARIES -> DiaryData.sync(player);
            case PROJECTS -> SkillingProjectData.sync(player);
            case COMBAT_TASKS -> CombatAchievementData.sync(player);
            case PRAYERS -> PrayerData.refresh(player);
            case COLLECTION_LOG -> CollectionLogData.sync(player);
            // Skills and spells share the same skill-book sync.
            case SKILLS, SPELLS -> SkillProgress.syncBooks(player);
            // Any other volume gets only the initialisation above.
            default -> {
            }
        }
    }
}
