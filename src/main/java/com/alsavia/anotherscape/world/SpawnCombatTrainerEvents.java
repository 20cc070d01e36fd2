/*
 * Handles right-clicks on spawn-hub combat tutors, which are entities marked by a role string in
 * their persistent data, and gives starter supplies on a cooldown kept per player and per tutor.
 * onTrainerInteract finds the tutor from the target's tag, consumes the click, checks the cooldown
 * stored on the player, then dispatches to the matching grant method and stores the next allowed
 * game time. The magic tutor also remembers the last rune set it gave, so the next claim differs.
 * onPlayerClone carries the cooldowns and that memory over to the new player entity.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SpawnCombatTrainerEvents {
    /**
     * Persistent-data key read from the clicked entity; its value must equal a Trainer's role for
     * the click to be handled.
     */
    private static final String ROLE_TAG = "anotherscapeSpawnHubRole";
    /**
     * Prefix for per-tutor cooldown keys on the player, such as AnotherscapeTrainerCooldown_magic;
     * each key stores the game time when that tutor can help again.
     */
    private static final String COOLDOWN_ROOT = "AnotherscapeTrainerCooldown_";
    private static final String LAST_MAGIC_SET = "AnotherscapeMagicTrainerLastSet";
    /**
     * At the standard 20 ticks per second this is 1,200 seconds, which formatTime shows as 20m 0s.
     */
    private static final long COOLDOWN_TICKS = 24_000L;
    /**
     * Each inner list is one rune set, handed out whole. grantMagicSet draws from size - 1, so
     * this list needs at least two sets.
     */
    private static final List<List<Reward>> MAGIC_SETS = List.of(
            List.of(rune(ModItems.AIR_RUNE, 50), rune(ModItems.MIND_RUNE, 35), rune(ModItems.FIRE_RUNE, 25)),
            List.of(rune(ModItems.WATER_RUNE, 35), rune(ModItems.EARTH_RUNE, 35), rune(ModItems.BODY_RUNE, 25)),
            List.of(rune(ModItems.AIR_RUNE, 40), rune(ModItems.CHAOS_RUNE, 15), rune(ModItems.DEATH_RUNE, 6)),
            List.of(rune(ModItems.COSMIC_RUNE, 12), rune(ModItems.LAW_RUNE, 10), rune(ModItems.NATURE_RUNE, 12)),
            List.of(rune(ModItems.WATER_RUNE, 30), rune(ModItems.BLOOD_RUNE, 5), rune(ModItems.SOUL_RUNE, 5)),
            List.of(rune(ModItems.ASTRAL_RUNE, 10), rune(ModItems.COSMIC_RUNE, 10), rune(ModItems.LAW_RUNE, 8)),
            List.of(rune(ModItems.MIST_RUNE, 10), rune(ModItems.DUST_RUNE, 10), rune(ModItems.SMOKE_RUNE, 10),
                    rune(ModItems.STEAM_RUNE, 10), rune(ModItems.MUD_RUNE, 10), rune(ModItems.LAVA_RUNE, 10))
    );

    private SpawnCombatTrainerEvents() {}

    @SubscribeEvent
    public static void onTrainerInteract(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand interactions by a server player count, so the separate off-hand event
        // cannot grant a second time.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // An untagged entity reads as an empty string, which matches no role, so ordinary entities
        // fall through untouched.
        String role = event.getTarget().getPersistentData().getString(ROLE_TAG);
        Trainer trainer = Trainer.forRole(role);
        if (trainer == null) {
            return;
        }

        // The click is consumed before the cooldown check, so even a refused click does not fall
        // through to the entity's normal interaction.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        String cooldownKey = COOLDOWN_ROOT + trainer.key;
        long now = player.level().getGameTime();
        // A missing key reads as 0, so a player who has never claimed from this tutor passes the
        // check.
        long availableAt = player.getPersistentData().getLong(cooldownKey);
        if (availableAt > now) {
            // Remaining ticks rounded up to whole seconds
            long seconds = (availableAt - now + 19L) / 20L;
            player.sendSystemMessage(Component.literal(trainer.displayName + " can help again in "
                    + formatTime(seconds) + ".").withStyle(ChatFormatting.YELLOW));
            return;
        }

        switch (trainer) {
            case MAGIC -> grantMagicSet(player);
            case RANGED -> grantRangedSet(player);
            case MELEE -> grantMeleeSet(player);
        }
        // Written only after a grant; the refusal path returns earlier, so asking during a
        // cooldown does not extend it.
        player.getPersistentData().putLong(cooldownKey, now + COOLDOWN_TICKS);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        for (Trainer trainer : Trainer.values()) {
            String key = COOLDOWN_ROOT + trainer.key;
            event.getEntity().getPersistentData().putLong(key,
                    event.getOriginal().getPersistentData().getLong(key));
        }
        event.getEntity().getPersistentData().putInt(LAST_MAGIC_SET,
                event.getOriginal().getPersistentData().getInt(LAST_MAGIC_SET));
    }

    private static void grantMagicSet(ServerPlayer player) {
        // -1 means no earlier set was recorded, which turns off the skip below.
        int previous = player.getPersistentData().contains(LAST_MAGIC_SET)
                ? player.getPersistentData().getInt(LAST_MAGIC_SET) : -1;
        // Draw from one fewer set and skip over the previous one so it never repeats
        int selected = player.getRandom().nextInt(MAGIC_SETS.size() - 1);
        // Example with seven sets and previous 2: the draw is 0..5, so 2 becomes 3, 5 becomes 6
        // and 1 stays 1. Index 2 is never chosen.
        if (selected >= previous && previous >= 0) {
            selected++;
        }
        player.getPersistentData().putInt(LAST_MAGIC_SET, selected);
        for (Reward reward : MAGIC_SETS.get(selected)) {
            give(player, new ItemStack(reward.item.get(), reward.count));
        }
        give(player, new ItemStack(ModItems.RUNE_ESSENCE.get(), 12));
        // The announced number is 1-based, so index 0 is shown as set 1.
        player.sendSystemMessage(Component.literal("Magic Combat Tutor gives rune set "
                + (selected + 1)
                + " and 12 Rune Essence. Your next claim will be a different set.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static void grantRangedSet(ServerPlayer player) {
        give(player, new ItemStack(Items.BOW));
        give(player, new ItemStack(Items.ARROW, 30));
        player.sendSystemMessage(Component.literal("Ranged Combat Tutor gives you a bow and 30 arrows.")
                .withStyle(ChatFormatting.GREEN));
    }

    private static void grantMeleeSet(ServerPlayer player) {
        for (Item item : List.of(Items.GOLDEN_SWORD, Items.GOLDEN_PICKAXE, Items.GOLDEN_AXE,
                Items.GOLDEN_SHOVEL, Items.GOLDEN_HOE, Items.LEATHER_HELMET,
                Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS)) {
            give(player, new ItemStack(item));
        }
        player.sendSystemMessage(Component.literal("Melee Combat Tutor gives you gold tools and a full leather set.")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * If the inventory cannot take the stack, it is dropped near the player instead of being lost.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    private static Reward rune(Supplier<? extends Item> item, int count) {
        return new Reward(item, count);
    }

    /**
     * 125 seconds gives 2m 5s; under a minute the minutes are left out, so 45 gives 45s.
     */
    private static String formatTime(long seconds) {
        long minutes = seconds / 60L;
        long remainder = seconds % 60L;
        return minutes > 0L ? minutes + "m " + remainder + "s" : remainder + "s";
    }

    /**
     * An item supplier plus an amount; the supplier is resolved only when a set is granted.
     */
    private record Reward(Supplier<? extends Item> item, int count) {}

    private enum Trainer {
        MAGIC("magic", "Magic Combat Tutor", "Magic Combat Tutor"),
        RANGED("ranged", "Ranged Combat Tutor", "Ranged Combat Tutor"),
        MELEE("melee", "Melee Combat Tutor", "Melee Combat Tutor");

        /**
         * key builds the player's cooldown key, role is matched against the target's tag, and
         * displayName starts the cooldown message.
         */
        private final String key;
        private final String role;
        private final String displayName;

        Trainer(String key, String role, String displayName) {
            this.key = key;
            this.role = role;
            this.displayName = displayName;
        }

        /**
         * Linear search on the exact role text; returns null when nothing matches, which the
         * caller treats as not a tutor.
         */
        private static Trainer forRole(String role) {
            for (Trainer trainer : values()) {
                if (trainer.role.equals(role)) {
                    return trainer;
                }
            }
            return null;
        }
    }
}
