/*
 * Grants skilling pet reward items and supplies their acquisition and rate text. Chance rolls from
 * XP gains, Hunter tasks, wolf taming and fishing each end in awardPet. awardPet looks up the pet
 * item in the anotherscape namespace, builds it through BossPetItem.createReward, gives or drops
 * it, and announces it. Two immutable maps hold the data: skill id to pet id, and pet id to its
 * two description lines.
 */
package com.alsavia.anotherscape.pet;

import com.alsavia.anotherscape.item.BossPetItem;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;

public final class SkillingPetRewards {
    /**
     * The chance grows linearly with awarded XP; 50,000 XP gives 50,000 / 5,000,000 = 0.01.
     */
    public static final long XP_PER_PET_ROLL = 5_000_000L;
    /**
     * These rates are used as nextInt(rate) == 0, which gives a chance of 1 in rate.
     */
    public static final int HUNTER_TASK_PET_RATE = 1_000;
    public static final int BLOODHOUND_WOLF_BEFRIEND_RATE = 2_000;
    public static final int TINY_TEMPOR_FISHING_RATE = 5_000;

    /**
     * A skill missing from this map never rolls in tryAward.
     */
    private static final Map<String, String> PET_BY_SKILL = Map.of("woodcutting", "beaver",
            "agility", "giant_squirrel", "fishing", "heron", "runecrafting", "temple_guardian",
            "mining", "rock_golem", "thieving", "rocky", "sailing", "soup", "farming", "tangleroot");
    private static final Map<String, PetDetails> DETAILS_BY_PET = Map.ofEntries(
            Map.entry("baby_chinchompa", new PetDetails("How to get: complete Hunter tasks.",
                    "Very rare: 1/1,000 per completed task.")),
            Map.entry("bloodhound", new PetDetails(
                    "How to get: befriend a wolf or open Master clue caskets.",
                    "Very rare: 1/2,000 wolves; 1/1,000 Master caskets.")),
            Map.entry("beaver", skillDetails("Woodcutting")),
            Map.entry("giant_squirrel", skillDetails("Agility")),
            Map.entry("heron", skillDetails("Fishing")),
            Map.entry("phoenix", new PetDetails("How to get: open Wintertodt supply crates (exclusive).",
                    "Rare: 1/300 per opened crate, regardless of stored rolls.")),
            Map.entry("temple_guardian", skillDetails("Runecrafting")),
            Map.entry("rock_golem", skillDetails("Mining")),
            Map.entry("rocky", skillDetails("Thieving")),
            Map.entry("soup", skillDetails("Sailing")),
            Map.entry("tangleroot", skillDetails("Farming")),
            Map.entry("tiny_tempor", new PetDetails("How to get: catch fish.",
                    "Rare: 1/5,000 per successful catch.")));

    private SkillingPetRewards() {
    }

    /**
     * A single award of 5,000,000 XP or more caps the chance at 1.0. An unmapped skill, or zero or
     * negative XP, returns without rolling.
     */
    public static void tryAward(ServerPlayer player, String skillId, long awardedXp) {
        String petId = PET_BY_SKILL.get(skillId);
        if (petId == null || awardedXp <= 0) {
            return;
        }
        double chance = Math.min(1.0D, awardedXp / (double) XP_PER_PET_ROLL);
        // nextDouble lies in [0, 1), so a chance of 1.0 always awards.
        if (player.getRandom().nextDouble() >= chance) {
            return;
        }
        awardPet(player, petId, Component.literal(skillName(skillId) + " training"));
    }

    public static boolean tryAwardHunterTask(ServerPlayer player) {
        if (player.getRandom().nextInt(HUNTER_TASK_PET_RATE) != 0) {
            return false;
        }
        return awardPet(player, "baby_chinchompa", Component.literal("Hunter task completion"));
    }

    @SubscribeEvent
    public static void onAnimalTamed(AnimalTameEvent event) {
        if (event.getAnimal() instanceof Wolf
                && event.getTamer() instanceof ServerPlayer player
                && player.getRandom().nextInt(BLOODHOUND_WOLF_BEFRIEND_RATE) == 0) {
            awardPet(player, "bloodhound", Component.literal("befriending a wolf"));
        }
    }

    /**
     * Only catches with a non-empty drop list roll for the pet.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemFished(ItemFishedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !event.getDrops().isEmpty()
                && player.getRandom().nextInt(TINY_TEMPOR_FISHING_RATE) == 0) {
            awardPet(player, "tiny_tempor", Component.literal("Fishing"));
        }
    }

    /**
     * Returns null for pet ids without details, as does rateLine below, so callers must handle a
     * missing line.
     */
    public static String acquisitionLine(String petId) {
        PetDetails details = DETAILS_BY_PET.get(petId);
        return details == null ? null : details.acquisition();
    }

    public static String rateLine(String petId) {
        PetDetails details = DETAILS_BY_PET.get(petId);
        return details == null ? null : details.rate();
    }

    /**
     * Returns false only when no item is registered under anotherscape:petId. It returns true even
     * when a full inventory forces a drop.
     */
    public static boolean awardPet(ServerPlayer player, String petId, Component source) {
        var id = ResourceLocation.fromNamespaceAndPath("anotherscape", petId);
        Item pet = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (pet == null) {
            return false;
        }
        ItemStack reward = BossPetItem.createReward(pet, player.registryAccess());
        // A successful inventory add shrinks the stack it is given. The copy takes that loss, any
        // remainder is dropped, and reward stays whole for the announcement.
        ItemStack remaining = reward.copy();
        if (!player.getInventory().add(remaining)) {
            player.drop(remaining, false);
        }
        PetAcquisitionEffects.announce(player, reward, source, player.serverLevel(),
                player.getX(), player.getY(), player.getZ());
        return true;
    }

    /**
     * Only reached with keys of PET_BY_SKILL, which are never empty, so charAt(0) is safe;
     * "woodcutting" becomes "Woodcutting".
     */
    private static String skillName(String skillId) {
        return Character.toUpperCase(skillId.charAt(0)) + skillId.substring(1);
    }

    /**
     * For example, "Mining" gives "Very rare: average 1 per 5,000,000 Mining XP.", matching
     * XP_PER_PET_ROLL.
     */
    private static PetDetails skillDetails(String skillName) {
        return new PetDetails("How to get: gain " + skillName + " XP.",
                "Very rare: average 1 per 5,000,000 " + skillName + " XP.");
    }

    private record PetDetails(String acquisition, String rate) {
    }
}
