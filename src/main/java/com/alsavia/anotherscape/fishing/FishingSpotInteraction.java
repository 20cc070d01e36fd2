/*
 * Turns a generic OsrsNpcEntity of type anotherscape:fishing_spot into a fishing spot. It stores
 * its method, fish list, type and note as strings in the entity's persistent data. configure
 * writes those tags, mirrors the method and fish text to the entity's client data, and builds the
 * name. interact and catchFish read the tags back each time. interact prints the spot's catches
 * with lock state per level. onAttackEntity cancels the attack and, unless a Tempoross harpoonfish
 * catch takes it, runs catchFish. catchFish checks tool, cooldown and level, then pays out the
 * fish, cooldown, stats, XP, quest progress and effects.
 */
package com.alsavia.anotherscape.fishing;

import com.alsavia.anotherscape.daily.DailyQuestData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.minigame.SkillingBossEvents;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class FishingSpotInteraction {
    /**
     * Keys for the persistent-data strings. configure writes all four; interact and catchFish read
     * them. A spot never configured reads them back as whatever getString returns for a missing
     * key.
     */
    public static final String TYPE_TAG = "AnotherScapeFishingSpotType";
    public static final String METHOD_TAG = "AnotherScapeFishingSpotMethod";
    public static final String FISH_TAG = "AnotherScapeFishingSpotFish";
    public static final String NOTE_TAG = "AnotherScapeFishingSpotNote";
    /**
     * Normal cooldown between catches. A charged crystal harpoon uses 9 ticks instead.
     */
    private static final int CATCH_COOLDOWN_TICKS = 12;
    /**
     * XP per fish, multiplied by the catch count, so a doubled catch gives 16.
     */
    private static final long CATCH_EXPERIENCE = 8L;

    private FishingSpotInteraction() {
    }

    /**
     * Matches on the entity type's registry key rather than on the Java class. Any other
     * OsrsNpcEntity type, or a null key, is not a fishing spot.
     */
    public static boolean isFishingSpot(OsrsNpcEntity npc) {
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        return key != null && "anotherscape".equals(key.getNamespace())
                && "fishing_spot".equals(key.getPath());
    }

    /**
     * An empty fish list is stored as the text "No fish", and a null note as "". The tags are
     * written first because syncClientData and refreshName both read them back.
     */
    public static void configure(OsrsNpcEntity npc, String type, String method, List<String> fish, String note) {
        String fishText = fish.isEmpty() ? "No fish" : String.join(", ", fish);
        npc.getPersistentData().putString(TYPE_TAG, type);
        npc.getPersistentData().putString(METHOD_TAG, method);
        npc.getPersistentData().putString(FISH_TAG, fishText);
        npc.getPersistentData().putString(NOTE_TAG, note == null ? "" : note);
        syncClientData(npc);
        refreshName(npc);
        npc.setCustomNameVisible(true);
        npc.setNoAi(true); npc.setNoGravity(true); npc.setSilent(true); npc.setInvulnerable(true);
    }

    public static void syncClientData(OsrsNpcEntity npc) {
        npc.setFishingSpotClientData(npc.getPersistentData().getString(METHOD_TAG),
                npc.getPersistentData().getString(FISH_TAG));
    }

    /**
     * The tier label uses the level of the first entry returned by atSpot, for example " (Fishing
     * 1+)" for a shrimp spot. When atSpot finds nothing, the label is omitted.
     */
    private static void refreshName(OsrsNpcEntity npc) {
        String fishText = npc.getPersistentData().getString(FISH_TAG);
        var catches = com.alsavia.anotherscape.fishing.FishingProgression.atSpot(fishText);
        String tier = catches.isEmpty() ? "" : " (Fishing " + catches.getFirst().level() + "+)";
        npc.setCustomName(Component.literal("Fishing spot" + tier + ": " + fishText)
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Returns PASS for non-spots and SUCCESS on the client without doing any work. On the server,
     * a Tempoross harpoonfish catch takes priority; otherwise it sends the spot summary plus one
     * line per catch, green when the player's level is at least the catch level and red otherwise.
     */
    public static InteractionResult interact(OsrsNpcEntity npc, Player player) {
        if (!isFishingSpot(npc)) return InteractionResult.PASS;
        if (npc.level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer
                && SkillingBossEvents.catchTemporossHarpoonfish(serverPlayer, npc)) {
            return InteractionResult.CONSUME;
        }
        String method = npc.getPersistentData().getString(METHOD_TAG);
        String fish = npc.getPersistentData().getString(FISH_TAG);
        String note = npc.getPersistentData().getString(NOTE_TAG);
        refreshName(npc);
        Component message = Component.literal("Fishing spot").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" (" + method + ") - Fish: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(fish).withStyle(ChatFormatting.AQUA));
        // The note is appended only when it is not blank. copy gives an appendable component.
        if (!note.isBlank()) message = message.copy().append(Component.literal(" " + note).withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(message);
        int level = SkillProgress.level(player, "fishing");
        for (var entry : com.alsavia.anotherscape.fishing.FishingProgression.atSpot(fish)) {
            player.sendSystemMessage(Component.literal("Fishing " + entry.level() + " - " + entry.name()
                            + " (" + entry.tool().label + ") - "
                            + (level >= entry.level() ? "Unlocked" : "Locked; your level: " + level))
                    .withStyle(level >= entry.level() ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        player.sendSystemMessage(Component.literal("Left-click with the matching tool to fish. See Skills Book > Fishing > Progression.")
                .withStyle(ChatFormatting.GRAY));
        return InteractionResult.CONSUME;
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // Ignores the event unless it is a server-side player hitting a fishing-spot entity. All
        // other attacks proceed untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof OsrsNpcEntity spot) || !isFishingSpot(spot)) return;
        // The attack is cancelled before any catch logic runs, so hitting a spot never does melee
        // damage, even when the catch fails.
        event.setCanceled(true);
        if (SkillingBossEvents.catchTemporossHarpoonfish(player, spot)) return;
        catchFish(spot, player);
    }

    private static void catchFish(OsrsNpcEntity spot, ServerPlayer player) {
        // Refreshes the name on every attempt so it reflects the currently stored fish text.
        refreshName(spot);
        ItemStack held = player.getMainHandItem();
        FishingProgression.Tool tool = FishingProgression.Tool.fromItem(
                BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
        String method = spot.getPersistentData().getString(METHOD_TAG);
        // A null tool, meaning the held item is not a fishing tool, is treated like the wrong
        // tool. This check runs before the cooldown check, so the gear hint still shows while on
        // cooldown.
        if (tool == null || !tool.supports(method)) {
            player.displayClientMessage(Component.literal("Use the matching fishing gear: " + method + ".")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // An item on cooldown ends the attempt silently, with no cost or reward. This is what
        // stops repeated left-clicks from paying out twice.
        if (player.getCooldowns().isOnCooldown(held.getItem())) return;
        String fishText = spot.getPersistentData().getString(FISH_TAG);
        var methodCatches = FishingProgression.forTool(fishText, method, tool);
        int fishingLevel = com.alsavia.anotherscape.skill.SkillProgress.level(player, "fishing");
        var unlocked = FishingProgression.available(fishText, method, tool, fishingLevel);
        // When the tool has catches here but none are unlocked, the message names the first of
        // them as the next target. It then returns before flakes, XP or the cooldown are applied;
        // for example, level 75 with a harpoon at a shark spot.
        if (!methodCatches.isEmpty() && unlocked.isEmpty()) {
            FishingProgression.Catch next = methodCatches.getFirst();
            player.displayClientMessage(Component.literal("You need Fishing level " + next.level()
                            + " to catch " + next.name() + " here with " + tool.label
                            + " (your level: " + fishingLevel + ").")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        List<Item> catches = resolveCatches(unlocked);
        // This branch is reached when the method has no catches at all, or when none of the
        // unlocked catches resolves to a registered item. The spot's note, if any, replaces the
        // default message.
        if (catches.isEmpty()) {
            String note = spot.getPersistentData().getString(NOTE_TAG);
            player.displayClientMessage(Component.literal(note.isBlank()
                            ? "This special spot has no obtainable fish yet." : note)
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        // The caught fish is picked uniformly at random from the resolved unlocked items.
        Item caught = catches.get(player.getRandom().nextInt(catches.size()));
        // The flake is consumed only after every gate has passed, so a failed attempt never costs
        // one. A consumed flake doubles the stack to 2.
        boolean doubled = com.alsavia.anotherscape.fishing.FishingBaitEvents.consumeSpiritFlake(player);
        int catchCount = doubled ? 2 : 1;
        ItemStack reward = new ItemStack(caught, catchCount);
        // The name is read before addItem because addItem can shrink the stack. Whatever it could
        // not hold is then dropped at the player.
        String catchName = reward.getHoverName().getString();
        if (!player.addItem(reward)) player.drop(reward, false);
        // A charged crystal harpoon shortens the catch cooldown.
        boolean chargedCrystal = com.alsavia.anotherscape.expansion.ExpansionData.is(held, "crystal_harpoon")
                && com.alsavia.anotherscape.skill.SkillProgress.level(player, "fishing") >= 71
                && com.alsavia.anotherscape.expansion.CrystalToolItem.consume(held);
        // The && chain short-circuits, so the crystal charge is consumed only when the held item
        // is a crystal harpoon and the player is Fishing 71 or higher.
        player.getCooldowns().addCooldown(held.getItem(), chargedCrystal ? 9 : CATCH_COOLDOWN_TICKS);
        // Both stats count every fish, so a doubled catch adds 2 to FISH_CAUGHT.
        player.awardStat(Stats.FISH_CAUGHT, catchCount);
        player.awardStat(Stats.ITEM_USED.get(held.getItem()));
        SkillProgress.addExperience(player, "fishing", CATCH_EXPERIENCE * catchCount);
        // Tutorial progress advances by 1 per successful catch, even when the catch is doubled.
        TutorialIslandQuest.recordObjective(player, "catch_tutorial_fish", 1);
        // Daily quests get two records per catch: a generic "fish" one and a per-item one such as
        // "fish:raw_shark", both weighted by the catch count.
        DailyQuestData.record(player, "fish", catchCount, spot.blockPosition());
        DailyQuestData.record(player,
                "fish:" + BuiltInRegistries.ITEM.getKey(caught).getPath(),
                catchCount, spot.blockPosition());
        player.displayClientMessage(Component.literal("You catch " + (doubled ? "2x " : "")
                        + catchName + (doubled ? " with Spirit flakes." : "."))
                .withStyle(ChatFormatting.AQUA), true);
        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.SPLASH, spot.getX(), spot.getY() + 0.25, spot.getZ(),
                8, 0.35, 0.10, 0.35, 0.08);
        level.playSound(null, spot.blockPosition(), SoundEvents.FISHING_BOBBER_RETRIEVE,
                SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /**
     * Maps each unlocked catch's itemPath to an anotherscape item, keeping list order and skipping
     * any path that is not registered (the AIR fallback). The returned list is unmodifiable.
     */
    private static List<Item> resolveCatches(List<FishingProgression.Catch> unlocked) {
        List<Item> catches = new ArrayList<>();
        for (var fish : unlocked) {
            String itemPath = fish.itemPath();
            ResourceLocation itemId = ResourceLocation.fromNamespaceAndPath("anotherscape", itemPath);
            Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR);
            if (item != Items.AIR) catches.add(item);
        }
        return List.copyOf(catches);
    }
}
