/*
 * Decides what modded NPCs and some vanilla mobs drop on death, and builds the preview lists that
 * show those drops as items with chances. On the live path, onLivingDrops runs on each
 * LivingDropsEvent. It resolves the entity's reward key, rolls the generated per-NPC loot through
 * rollConfigured, and then adds fixed extras: slippers, runes, experience bottles, orbs, hearts
 * and Echo rewards. After that it strips boss jars and records the result in the collection log.
 * displayDrops mirrors the same sources with fixed chances so the preview and the rolls stay in
 * step. Built-in LootTable and Drop records, created through the small item and potion factories,
 * hold the raid common-reward tables and the scavenger supply table.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.arena.ColosseumFlow;
import com.alsavia.anotherscape.arena.CorruptedGauntletFlow;
import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.LeagueEchoBossCatalog;
import com.alsavia.anotherscape.arena.RaidRoomBossKills;
import com.alsavia.anotherscape.arena.ToaRaidFlow;
import com.alsavia.anotherscape.arena.TobRaidFlow;
import com.alsavia.anotherscape.entity.GreatOlmEncounter;
import com.alsavia.anotherscape.entity.LeagueEchoBosses;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedBossMechanics;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.BossJarItem;
import com.alsavia.anotherscape.item.CombatRuneItem;
import com.alsavia.anotherscape.rift.PublicRiftEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class OsrsNpcDrops {
    private static final String MC = "minecraft";
    private static final String MOD = "anotherscape";
    /**
     * Smallest number of stacks that rollAtLeast asks RaidRewardSelection.fillToMinimum to reach
     * for the Tombs, Chambers and Theatre common rewards.
     */
    private static final int MINIMUM_RAID_COMMON_REWARDS = 3;
    /**
     * Chance shown in the preview for giant_mole's slippers. The live roll in onLivingDrops builds
     * its own 1 in 64 drop from a literal.
     */
    private static final int MOLE_SLIPPERS_ONE_IN = 64;
    /**
     * Item ids are kept as keys and looked up in the registry at use time. If an id is not
     * registered, the drop or preview row is skipped instead of failing.
     */
    private static final net.minecraft.resources.ResourceLocation MOLE_SLIPPERS =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MOD, "mole_slippers");
    private static final net.minecraft.resources.ResourceLocation FROG_SPAWN =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MOD, "frog_spawn");
    private static final net.minecraft.resources.ResourceLocation ECHO_CRYSTAL =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MOD, "echo_crystal");
    /**
     * Shared by the preview row and the live roll, so a dedicated Echo NPC shows and rolls the
     * crystal at 1 in 80.
     */
    private static final int ECHO_CRYSTAL_ONE_IN = 80;
    /**
     * Entity key paths whose kills roll the heart uniques. Only the path is compared, so the
     * namespace is checked separately by each caller.
     */
    private static final Set<String> SUPERIOR_SLAYER_NPCS = Set.of(
            "crushing_hand",
            "chasm_crawler",
            "screaming_banshee",
            "giant_rockslug",
            "cockathrice",
            "flaming_pyrelord",
            "insatiable_bloodveld",
            "spiked_turoth",
            "king_kurask",
            "marble_gargoyle",
            "nechryarch",
            "greater_abyssal_demon",
            "night_beast",
            "nuclear_smoke_devil",
            "shadow_wyrm",
            "guardian_drake");
    /**
     * Paths treated like bosses by allowsOversizedConfiguredDrops even though
     * OsrsGeneratedBossMechanics has no profile for them.
     */
    private static final Set<String> NON_GENERATED_BOSSES = Set.of("obor", "bryophyta", "lowerniel_drakan");

    /**
     * A table with no drops. roll returns an empty list and the preview adds nothing, so it serves
     * as the fallback for unknown sources.
     */
    private static final LootTable EMPTY = table();

    /**
     * Each entry reads namespace, path, minimum count, maximum count and one-in chance. A one-in
     * of 1 always drops, so a chicken always gives 2–6 feathers and 1–2 chicken and gives seeds 1
     * time in 3.
     */
    private static final LootTable FARM_BIRD = table(
            item(MC, "feather", 2, 6, 1),
            item(MC, "chicken", 1, 2, 1),
            item(MC, "wheat_seeds", 1, 3, 3)
    );

    private static final LootTable FARM_COW = table(
            item(MC, "beef", 2, 5, 1),
            item(MC, "leather", 1, 3, 1),
            item(MC, "wheat", 1, 4, 3)
    );

    /**
     * The eight low_alch_loot entries form one group. LootTable.roll checks the group once with
     * the first entry's chance (1 in 10) and then picks one of the eight evenly, so each piece
     * drops about 1 in 80. The ungrouped maces and the book are each rolled on their own.
     */
    private static final LootTable LOW_HUMANOID = table(
            item(MC, "iron_nugget", 3, 9, 1),
            item(MC, "bread", 1, 2, 4),
            item(MC, "iron_sword", 1, 1, 20),
            groupedItem(MOD, "steel_med_helm", 1, 2, 10, "low_alch_loot"),
            groupedItem(MOD, "steel_chainbody", 1, 2, 10, "low_alch_loot"),
            groupedItem(MOD, "steel_dagger", 1, 2, 10, "low_alch_loot"),
            groupedItem(MOD, "steel_longsword", 1, 2, 10, "low_alch_loot"),
            groupedItem(MOD, "mithril_med_helm", 1, 1, 10, "low_alch_loot"),
            groupedItem(MOD, "mithril_chainbody", 1, 1, 10, "low_alch_loot"),
            groupedItem(MOD, "mithril_dagger", 1, 1, 10, "low_alch_loot"),
            groupedItem(MOD, "mithril_longsword", 1, 1, 10, "low_alch_loot"),
            item(MOD, "iron_mace", 1, 1, 12),
            item(MOD, "mithril_mace", 1, 1, 28),
            item(MOD, "adamant_mace", 1, 1, 65),
            item(MOD, "rune_mace", 1, 1, 140),
            item(MOD, "blade_echo_book", 1, 1, 90)
    );

    /**
     * Same layout as LOW_HUMANOID but with the giant_alch_loot group at 1 in 12, so each of the
     * eight pieces lands about 1 in 96. Big bones always drop.
     */
    private static final LootTable GIANT = table(
            item(MC, "iron_nugget", 3, 9, 1),
            item(MC, "bread", 1, 2, 4),
            item(MOD, "big_bones", 1, 1, 1),
            groupedItem(MOD, "mithril_med_helm", 1, 2, 12, "giant_alch_loot"),
            groupedItem(MOD, "mithril_chainbody", 1, 2, 12, "giant_alch_loot"),
            groupedItem(MOD, "mithril_dagger", 1, 2, 12, "giant_alch_loot"),
            groupedItem(MOD, "mithril_longsword", 1, 2, 12, "giant_alch_loot"),
            groupedItem(MOD, "adamant_med_helm", 1, 1, 12, "giant_alch_loot"),
            groupedItem(MOD, "adamant_chainbody", 1, 1, 12, "giant_alch_loot"),
            groupedItem(MOD, "adamant_dagger", 1, 1, 12, "giant_alch_loot"),
            groupedItem(MOD, "adamant_longsword", 1, 1, 12, "giant_alch_loot"),
            item(MOD, "iron_mace", 1, 1, 12),
            item(MOD, "mithril_mace", 1, 1, 28),
            item(MOD, "adamant_mace", 1, 1, 65),
            item(MOD, "rune_mace", 1, 1, 140),
            item(MOD, "blade_echo_book", 1, 1, 90)
    );

    /**
     * The undead_alch_loot group passes 1 time in 14 and then picks one of eight pieces. That is
     * about 1 in 112 per piece, beside the always-dropped bones.
     */
    private static final LootTable UNDEAD = table(
            item(MC, "bone", 2, 5, 1),
            item(MC, "arrow", 4, 12, 3),
            item(MC, "bow", 1, 1, 18),
            groupedItem(MOD, "steel_med_helm", 1, 2, 14, "undead_alch_loot"),
            groupedItem(MOD, "steel_chainbody", 1, 2, 14, "undead_alch_loot"),
            groupedItem(MOD, "steel_dagger", 1, 2, 14, "undead_alch_loot"),
            groupedItem(MOD, "steel_longsword", 1, 2, 14, "undead_alch_loot"),
            groupedItem(MOD, "mithril_med_helm", 1, 1, 14, "undead_alch_loot"),
            groupedItem(MOD, "mithril_chainbody", 1, 1, 14, "undead_alch_loot"),
            groupedItem(MOD, "mithril_dagger", 1, 1, 14, "undead_alch_loot"),
            groupedItem(MOD, "mithril_longsword", 1, 1, 14, "undead_alch_loot"),
            item(MOD, "iron_mace", 1, 1, 14),
            item(MOD, "mithril_mace", 1, 1, 32),
            item(MOD, "adamant_mace", 1, 1, 75),
            item(MOD, "rune_mace", 1, 1, 160),
            item(MOD, "prayerful_protection_book", 1, 1, 90)
    );

    /**
     * Four steel pieces share creature_alch_loot at 1 in 18, which gives each piece about 1 in 72.
     */
    private static final LootTable LOW_CREATURE = table(
            item(MC, "iron_nugget", 2, 7, 2),
            item(MC, "bone", 1, 3, 3),
            groupedItem(MOD, "steel_med_helm", 1, 1, 18, "creature_alch_loot"),
            groupedItem(MOD, "steel_chainbody", 1, 1, 18, "creature_alch_loot"),
            groupedItem(MOD, "steel_dagger", 1, 1, 18, "creature_alch_loot"),
            groupedItem(MOD, "steel_longsword", 1, 1, 18, "creature_alch_loot"),
            item(MOD, "iron_mace", 1, 1, 16),
            item(MOD, "mithril_mace", 1, 1, 36),
            item(MOD, "adamant_mace", 1, 1, 82),
            item(MOD, "rune_mace", 1, 1, 175)
    );

    private static final LootTable SLIME = table(
            item(MC, "slime_ball", 2, 5, 1),
            item(MC, "glowstone_dust", 1, 3, 5),
            item(MOD, "poison_book", 1, 1, 85)
    );

    private static final LootTable DEMONIC = table(
            item(MOD, "demonic_ashes", 1, 1, 1),
            item(MC, "coal", 4, 10, 1),
            item(MC, "blaze_powder", 2, 6, 2),
            item(MC, "obsidian", 1, 4, 4),
            item(MOD, "iron_2h_sword", 1, 1, 14),
            item(MOD, "mithril_2h_sword", 1, 1, 32),
            item(MOD, "adamant_2h_sword", 1, 1, 75),
            item(MOD, "rune_2h_sword", 1, 1, 160),
            item(MOD, "fire_barrage_book", 1, 1, 75)
    );

    private static final LootTable DEVIL = table(
            item(MC, "gunpowder", 4, 10, 1),
            item(MC, "blaze_powder", 2, 5, 3),
            item(MC, "redstone", 3, 8, 3),
            item(MOD, "poison_ii_book", 1, 1, 85)
    );

    private static final LootTable GARGOYLE = table(
            item(MC, "cobblestone", 6, 16, 1),
            item(MC, "iron_ingot", 2, 6, 2),
            item(MC, "diamond", 1, 2, 8),
            item(MOD, "bulwark_ward_book", 1, 1, 75)
    );

    /**
     * The visage at 1 in 250 is the rarest entry here. Dragon bones at one-in 1 and a fixed count
     * of 1 drop on every roll.
     */
    private static final LootTable DRAGON = table(
            item(MOD, "dragon_bones", 1, 1, 1),
            item(MC, "leather", 3, 8, 1),
            item(MC, "gold_ingot", 2, 6, 3),
            item(MC, "diamond", 1, 2, 12),
            item(MOD, "draconic_visage", 1, 1, 250),
            item(MOD, "dragon_dagger", 1, 1, 90),
            item(MOD, "dragon_mace", 1, 1, 110)
    );

    /**
     * Count range 2 to 2 means exactly two bones. Drop.create returns minCount whenever minCount
     * is at least maxCount.
     */
    private static final LootTable BRUTAL_DRAGON = table(
            item(MOD, "dragon_bones", 2, 2, 1),
            item(MC, "leather", 6, 12, 1),
            item(MC, "gold_ingot", 4, 10, 2),
            item(MC, "diamond", 1, 4, 6),
            item(MOD, "draconic_visage", 1, 1, 180)
    );

    private static final LootTable DRAGON_BOSS = table(
            item(MOD, "dragon_bones", 2, 2, 1),
            item(MC, "leather", 8, 18, 1),
            item(MC, "gold_ingot", 8, 18, 2),
            item(MC, "diamond", 2, 6, 4),
            item(MOD, "draconic_visage", 1, 1, 160),
            item(MOD, "dragon_axe", 1, 1, 85),
            item(MOD, "dragon_pickaxe", 1, 1, 95)
    );

    private static final LootTable DAGANNOTH = table(
            item(MOD, "dagannoth_bones", 1, 1, 1),
            item(MC, "raw_cod", 2, 6, 2),
            item(MC, "emerald", 1, 3, 5)
    );

    private static final LootTable KALPHITE = table(
            item(MC, "spider_eye", 4, 10, 1),
            item(MC, "sand", 6, 18, 1),
            item(MC, "emerald", 1, 4, 5),
            item(MOD, "poison_ii_book", 1, 1, 80)
    );

    private static final LootTable GODWARS = table(
            item(MC, "gold_ingot", 8, 16, 1),
            item(MC, "diamond", 2, 5, 4),
            item(MC, "emerald", 2, 5, 4),
            potion(Potions.STRENGTH, 1, 1, 6)
    );

    private static final LootTable WILDERNESS = table(
            item(MC, "gold_ingot", 8, 18, 1),
            item(MC, "diamond", 2, 6, 4),
            item(MC, "obsidian", 2, 6, 4),
            potion(Potions.REGENERATION, 1, 1, 8),
            item(MOD, "dragon_pickaxe", 1, 1, 95),
            item(MOD, "ring_of_the_gods", 1, 1, 150)
    );

    /**
     * raidItem and raidPotion mark entries as raidMinimumEligible. Only those entries become
     * candidates when rollAtLeast tops a Tombs reward up to the minimum.
     */
    private static final LootTable TOA = table(
            raidItem(MC, "gold_ingot", 10, 22, 1),
            raidItem(MC, "diamond", 2, 7, 4),
            raidItem(MC, "emerald", 2, 7, 4),
            raidPotion(Potions.HEALING, 1, 2, 5)
    );

    /**
     * The lifesteal book is built with plain item, so it can roll normally but is never used to
     * top up the Theatre reward to the minimum.
     */
    private static final LootTable TOB = table(
            raidItem(MC, "gold_ingot", 12, 24, 1),
            raidItem(MC, "diamond", 3, 8, 4),
            raidPotion(Potions.HEALING, 1, 2, 5),
            item(MOD, "lifesteal_ii_book", 1, 1, 85)
    );

    private static final LootTable COX = table(
            raidItem(MC, "gold_ingot", 10, 20, 1),
            raidItem(MC, "diamond", 2, 7, 4),
            raidPotion(Potions.HEALING, 1, 2, 5)
    );

    /**
     * All six entries share one group whose first chance is 1. Every roll therefore gives exactly
     * one supply: three of one fish (min and max both 3) or a single potion, each picked 1 time in
     * 6.
     */
    private static final LootTable SCAVENGER_SUPPLIES = table(
            groupedItem(MOD, "shark", 3, 3, 1, "scavenger_supply"),
            groupedItem(MOD, "manta_ray", 3, 3, 1, "scavenger_supply"),
            groupedItem(MOD, "anglerfish", 3, 3, 1, "scavenger_supply"),
            groupedPotion(Potions.HEALING, 1, 1, 1, "scavenger_supply"),
            groupedPotion(Potions.STRENGTH, 1, 1, 1, "scavenger_supply"),
            groupedPotion(Potions.REGENERATION, 1, 1, 1, "scavenger_supply")
    );

    private static final LootTable HUNLLEF = table(
            item(MC, "redstone", 6, 16, 1),
            item(MC, "amethyst_shard", 4, 10, 2),
            item(MC, "diamond", 2, 6, 4),
            potion(Potions.HEALING, 1, 2, 5),
            item(MOD, "corrupted_tbow", 1, 1, 170)
    );

    private static final LootTable MOON = table(
            item(MC, "gold_ingot", 8, 16, 1),
            item(MC, "redstone", 6, 14, 2),
            potion(Potions.STRENGTH, 1, 1, 7),
            item(MOD, "frost_ward_book", 1, 1, 75),
            item(MOD, "bulwark_ward_ii_book", 1, 1, 95)
    );

    private static final LootTable ANCIENT_BOSS = table(
            item(MC, "echo_shard", 2, 6, 1),
            item(MC, "diamond", 3, 8, 3),
            potion(Potions.REGENERATION, 1, 1, 6),
            item(MOD, "freeze_ii_book", 1, 1, 80)
    );

    private static final LootTable MUSPAH = table(
            item(MC, "echo_shard", 4, 10, 1),
            item(MC, "snowball", 8, 24, 1),
            item(MC, "diamond", 2, 6, 4),
            potion(Potions.HEALING, 1, 2, 5),
            potion(Potions.REGENERATION, 1, 1, 7),
            item(MOD, "freeze_iii_book", 1, 1, 95)
    );

    private static final LootTable ARAXXOR = table(
            item(MC, "spider_eye", 8, 18, 1),
            item(MC, "string", 8, 18, 1),
            item(MC, "diamond", 2, 5, 5),
            item(MOD, "poison_iii_book", 1, 1, 80)
    );

    private static final LootTable ZALCANO = table(
            item(MC, "iron_ingot", 10, 24, 1),
            item(MC, "gold_ingot", 8, 18, 1),
            item(MC, "diamond", 2, 8, 4),
            item(MC, "emerald", 2, 8, 4),
            item(MOD, "dragon_pickaxe", 1, 1, 95),
            item(MOD, "blast_mine_ii_book", 1, 1, 90)
    );

    private static final LootTable DOOM = table(
            item(MC, "echo_shard", 5, 12, 1),
            item(MC, "diamond", 3, 9, 3),
            potion(Potions.REGENERATION, 1, 1, 6),
            item(MOD, "confliction_gauntlets", 1, 1, 120),
            item(MOD, "eye_of_ayak", 1, 1, 130),
            item(MOD, "arcane_conduit_iii_book", 1, 1, 85)
    );

    private static final LootTable BEAST = table(
            item(MC, "beef", 6, 14, 1),
            item(MC, "leather", 4, 10, 1),
            item(MC, "gold_ingot", 3, 8, 3),
            potion(Potions.STRENGTH, 1, 1, 7),
            item(MOD, "berserkers_edge_book", 1, 1, 75),
            item(MOD, "the_dogsword", 1, 1, 130)
    );

    private static final LootTable GRYPHON = table(
            item(MC, "feather", 8, 18, 1),
            item(MC, "gold_ingot", 5, 12, 1),
            item(MC, "diamond", 1, 4, 5),
            potion(Potions.SLOW_FALLING, 1, 1, 7),
            item(MOD, "deadeye_ii_book", 1, 1, 80)
    );

    private static final LootTable INFERNO = table(
            item(MC, "obsidian", 6, 16, 1),
            item(MC, "blaze_powder", 6, 16, 1),
            item(MC, "diamond", 2, 7, 4),
            potion(Potions.FIRE_RESISTANCE, 1, 1, 5),
            item(MOD, "fire_barrage_book", 1, 1, 75)
    );

    private static final LootTable HIGH_BOSS_COMMON = table(
            item(MC, "gold_ingot", 10, 22, 1),
            item(MC, "diamond", 2, 7, 4),
            item(MC, "emerald", 2, 7, 4),
            potion(Potions.HEALING, 1, 2, 5),
            potion(Potions.REGENERATION, 1, 1, 8)
    );

    private static final LootTable DEFAULT_BOSS = table(
            item(MC, "gold_ingot", 4, 12, 1),
            item(MC, "emerald", 1, 4, 4),
            item(MC, "diamond", 1, 3, 8),
            potion(Potions.HEALING, 1, 1, 10),
            item(MOD, "blade_echo_book", 1, 1, 100)
    );

    /**
     * Five potions share supplemental_potion at 1 in 12, so each appears about 1 in 60. The seven
     * raw fish share supplemental_fish the same way, at about 1 in 84 each. All other entries roll
     * on their own.
     */
    private static final LootTable NON_BOSS_SUPPLEMENTAL = table(
            // =====================
            // Consumables
            // =====================

            groupedPotion(Potions.HEALING, 1, 1, 12, "supplemental_potion"),
            groupedPotion(Potions.STRENGTH, 1, 1, 12, "supplemental_potion"),
            groupedPotion(Potions.SWIFTNESS, 1, 1, 12, "supplemental_potion"),
            groupedPotion(Potions.REGENERATION, 1, 1, 12, "supplemental_potion"),
            groupedPotion(Potions.FIRE_RESISTANCE, 1, 1, 12, "supplemental_potion"),

            item(MC, "arrow", 4, 16, 3),
            item(MC, "spectral_arrow", 3, 10, 10),

            tippedArrow(Potions.POISON, 2, 6, 16),
            tippedArrow(Potions.SLOWNESS, 2, 6, 20),

            // =====================
            // Materials
            // =====================

            item(MC, "blaze_rod", 1, 3, 14),
            item(MC, "breeze_rod", 1, 2, 18),

            item(MC, "leather", 1, 4, 6),
            item(MC, "coal", 3, 10, 5),
            item(MC, "iron_ingot", 1, 4, 7),

            item(MOD, "uncut_sapphire", 1, 3, 18),
            item(MOD, "uncut_emerald", 1, 2, 24),
            item(MOD, "uncut_ruby", 1, 2, 32),
            item(MOD, "uncut_diamond", 1, 1, 48),

            // =====================
            // Fishing rewards
            // =====================

            item(MOD, "shark_lure", 1, 1, 85),
            item(MOD, "demonic_worms", 1, 3, 28),
            item(MOD, "frog_spawn", 1, 3, 20),

            // =====================
            // Fish
            // =====================

            groupedItem(MOD, "raw_shrimps", 3, 7, 12, "supplemental_fish"),
            groupedItem(MOD, "raw_sardine", 3, 7, 12, "supplemental_fish"),
            groupedItem(MOD, "raw_herring", 3, 7, 12, "supplemental_fish"),
            groupedItem(MOD, "raw_anchovies", 3, 7, 12, "supplemental_fish"),
            groupedItem(MOD, "raw_trout", 3, 7, 12, "supplemental_fish"),
            groupedItem(MOD, "raw_salmon", 3, 7, 12, "supplemental_fish"),
            groupedItem(MOD, "raw_tuna", 3, 7, 12, "supplemental_fish")
    );

    /**
     * Two independent 1 in 1200 entries, so one kill can drop both.
     */
    private static final LootTable HIGH_TIER_SLAYER_RARE = table(
            item("minecraft", "netherite_scrap", 1, 1, 1_200),
            item("minecraft", "echo_shard", 1, 1, 1_200));
    /**
     * Exact lookups by entity key path used by tableFor. Map.ofEntries throws at class load if a
     * key appears twice, so every path may be listed only once.
     */
    private static final Map<String, LootTable> EXACT_TABLES = Map.ofEntries(
            Map.entry("chicken", FARM_BIRD),
            Map.entry("chompy_bird", FARM_BIRD),
            Map.entry("cow", FARM_COW),
            Map.entry("goblin_2485", LOW_HUMANOID),
            Map.entry("minotaur", LOW_HUMANOID),
            Map.entry("hill_giant", GIANT),
            Map.entry("moss_giant", GIANT),
            Map.entry("werewolf", LOW_HUMANOID),
            Map.entry("banshee", UNDEAD),
            Map.entry("crawling_hand", UNDEAD),
            Map.entry("skeleton", UNDEAD),
            Map.entry("zombie", UNDEAD),

            Map.entry("brine_rat", LOW_CREATURE),
            Map.entry("cave_bug", LOW_CREATURE),
            Map.entry("cave_crawler", LOW_CREATURE),
            Map.entry("flesh_crawler", LOW_CREATURE),
            Map.entry("giant_rat", LOW_CREATURE),
            Map.entry("giant_spider", LOW_CREATURE),
            Map.entry("kalphite_worker", LOW_CREATURE),
            Map.entry("rockslug", LOW_CREATURE),
            Map.entry("scorpion", LOW_CREATURE),
            Map.entry("cave_slime", SLIME),
            Map.entry("dagannoth_prime", DAGANNOTH),
            Map.entry("dagannoth_rex", DAGANNOTH),
            Map.entry("dagannoth_supreme", DAGANNOTH),
            Map.entry("cerberus", HIGH_BOSS_COMMON),
            Map.entry("corporeal_beast", HIGH_BOSS_COMMON),
            Map.entry("nex", HIGH_BOSS_COMMON),
            Map.entry("nightmare", HIGH_BOSS_COMMON),
            Map.entry("vorkath", HIGH_BOSS_COMMON),
            Map.entry("alchemical_hydra_phase_4", HIGH_BOSS_COMMON),

            Map.entry("commander_zilyana", GODWARS),
            Map.entry("general_graardor", GODWARS),
            Map.entry("kreearra", GODWARS),
            Map.entry("kril_tsutsaroth", GODWARS),

            Map.entry("callisto", WILDERNESS),
            Map.entry("venenatis", WILDERNESS),
            Map.entry("vetion", WILDERNESS),
            Map.entry("chaos_elemental", WILDERNESS),
            Map.entry("scorpia", WILDERNESS),

            Map.entry("zebak", TOA),
            Map.entry("kephri", TOA),
            Map.entry("akkha", TOA),
            Map.entry("baba", TOA),
            Map.entry("elidinis_warden", TOA),
            Map.entry("tumekens_warden", TOA),
            Map.entry("damaged_tumekens_warden", TOA),
            Map.entry("damaged_elidinis_warden", TOA),
            Map.entry("the_maiden_of_sugadinti", TOB),
            Map.entry("pestilent_bloat", TOB),
            Map.entry("nylocas_vasilias", TOB),
            Map.entry("sotetseg", TOB),
            Map.entry("xarpus", TOB),
            Map.entry("verzik", TOB),
            Map.entry("great_olm", COX),
            Map.entry("tekton", COX),
            Map.entry("vasa_nistirio", COX),
            Map.entry("vespula", COX),
            Map.entry("muttadile", COX),
            Map.entry("ice_demon", COX),
            Map.entry("scavenger_beast_cm", SCAVENGER_SUPPLIES),

            Map.entry("corrupted_hunllef", HUNLLEF),
            Map.entry("hunllef_normal_gauntlet", HUNLLEF),
            Map.entry("blood_moon", MOON),
            Map.entry("blue_moon", MOON),
            Map.entry("eclipse_moon", MOON),
            Map.entry("dawn", GARGOYLE),
            Map.entry("dusk", GARGOYLE),
            Map.entry("phantom_muspah", MUSPAH),
            Map.entry("vardorvis", ANCIENT_BOSS),
            Map.entry("duke_sucellus", ANCIENT_BOSS),
            Map.entry("leviathan", ANCIENT_BOSS),
            Map.entry("whisperer", ANCIENT_BOSS),
            Map.entry("araxxor", ARAXXOR),
            Map.entry("zalcano", ZALCANO),
            Map.entry("doom_of_mokhaiotl", DOOM),

            Map.entry("brutus", BEAST),
            Map.entry("demonic_brutus", BEAST),
            Map.entry("maggot_king", SLIME),
            Map.entry("shellbane_gryphon", GRYPHON),
            Map.entry("tztok_jad", INFERNO),
            Map.entry("tzkal_zuk", INFERNO),
            Map.entry("sol_heredit", INFERNO)
    );

    /**
     * Holds only static tables and handlers, so no instances are made.
     */
    private OsrsNpcDrops() {
    }

    /**
     * Builds the preview rows for one NPC in the same order the live roll adds its drops. A null
     * key or a key outside this mod's namespace gets an empty list.
     */
    public static List<DisplayDrop> displayDrops(net.minecraft.resources.ResourceLocation npcKey) {
        if (npcKey == null || !MOD.equals(npcKey.getNamespace())) {
            return List.of();
        }
        // The scavenger beast has its own path. Its six supplies are shown at one-in equal to the
        // table size (6), which matches the single even pick inside its one group.
        if (npcKey.getPath().equals("scavenger_beast_cm")) {
            // The fixed seed only decides the count inside create. The count is then forced to 1,
            // because the row carries the real range separately.
            RandomSource previewRandom = RandomSource.create(0);
            return SCAVENGER_SUPPLIES.drops().stream()
                    .map(drop -> {
                        ItemStack stack = drop.create(previewRandom);
                        stack.setCount(1);
                        return new DisplayDrop(
                                stack,
                                drop.minCount,
                                drop.maxCount,
                                SCAVENGER_SUPPLIES.drops().size(),
                                drop.group,
                                "Exactly one supply drop: 1 potion or 3 food");
                    })
                    .toList();
        }
        // The preview maps the key only through LeagueEchoBosses.rewardKey. The live roll first
        // passes it through GreatOlmEncounter.rewardKey.
        net.minecraft.resources.ResourceLocation rewardKey = LeagueEchoBosses.rewardKey(npcKey);
        OsrsGeneratedContent.NpcLoot configuredLoot = OsrsGeneratedContent.npcLoot(rewardKey);
        List<DisplayDrop> result = new ArrayList<>();
        if (configuredLoot != null) {
            for (OsrsGeneratedContent.NpcDrop configured : configuredLoot.drops()) {
                // Ids not in the registry resolve to air and are left out. Boss jars are also
                // hidden, matching onLivingDrops, which removes them from the final drops.
                var item = BuiltInRegistries.ITEM.getOptional(configured.itemId()).orElse(Items.AIR);
                if (item != Items.AIR && !(item instanceof BossJarItem)) {
                    // Uses the same count policy as the live roll, so the shown range is the one
                    // rollConfigured will draw from.
                    NpcDropCountPolicy.CountRange counts = configuredCountRange(rewardKey, configured);
                    result.add(new DisplayDrop(
                            new ItemStack(item),
                            counts.minimum(),
                            counts.maximum(),
                            configured.effectiveOneIn(),
                            configured.group() == null ? "" : configured.group(),
                            ""));
                }
            }
        }
        // Mirrors the live Echo bonus: 1–3 shards on every kill, plus the crystal at
        // ECHO_CRYSTAL_ONE_IN if that item is registered.
        if (LeagueEchoBosses.isDedicatedEchoNpc(npcKey)) {
            result.add(new DisplayDrop(new ItemStack(Items.ECHO_SHARD), 1, 3, 1, "", "Guaranteed Echo bonus"));
            BuiltInRegistries.ITEM.getOptional(ECHO_CRYSTAL)
                    .ifPresent(echoCrystal -> result.add(new DisplayDrop(
                            new ItemStack(echoCrystal),
                            1,
                            1,
                            ECHO_CRYSTAL_ONE_IN,
                            "",
                            "Echo boss bonus")));
        }
        // Rune and experience bottle rows appear only for NPCs that also roll them live, using the
        // same eligibility test.
        if (isRuneDropEligible(npcKey)) {
            NpcRuneDrops.addDisplayDrops(result);
            NpcExperienceBottleDrops.addDisplayDrop(npcKey, result);
        }
        if (npcKey.getPath().equals("giant_mole")) {
            BuiltInRegistries.ITEM.getOptional(MOLE_SLIPPERS)
                    .ifPresent(item -> result.add(new DisplayDrop(
                            new ItemStack(item),
                            1,
                            1,
                            MOLE_SLIPPERS_ONE_IN,
                            "",
                            "Wearable mole slippers")));
        }
        // The live roll draws nextInt(320). A 0 gives the saturated heart (1 in 320), and 1 to 5
        // give the imbued heart (5 in 320, shown as 1 in 64). Both rows share one group because a
        // kill yields at most one of them.
        if (SUPERIOR_SLAYER_NPCS.contains(npcKey.getPath())) {
            result.add(new DisplayDrop(new ItemStack(com.alsavia.anotherscape.ModItems.IMBUED_HEART.get()),
                    1, 1, 64, "superior_heart_unique", "Exclusive superior Slayer reward"));
            result.add(new DisplayDrop(new ItemStack(com.alsavia.anotherscape.ModItems.SATURATED_HEART.get()),
                    1, 1, 320, "superior_heart_unique", "Exclusive superior Slayer reward"));
        }
        // Shows the orb with the catalog's own chance, but only when the catalog's item path is
        // registered, as on the live path.
        LeagueEchoBossCatalog.forNormalNpc(npcKey.getPath()).ifPresent(entry -> {
            var orb = BuiltInRegistries.ITEM.getOptional(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    MOD, entry.orbItemPath())).orElse(Items.AIR);
            if (orb != Items.AIR) {
                result.add(new DisplayDrop(
                        new ItemStack(orb), 1, 1, entry.orbDropOneIn(), "", "One Echo-boss attempt"));
            }
        });
        // These completion capes are added to the preview as always-obtained. onLivingDrops in
        // this class does not add them.
        switch (npcKey.getPath()) {
            case "tztok_jad" -> result.add(new DisplayDrop(
                    new ItemStack(OsrsGeneratedContent.FIRE_CAPE.get()),
                    1, 1, 1, "", "The Fight Caves completion reward"));
            case "tzkal_zuk" -> result.add(new DisplayDrop(
                    new ItemStack(OsrsGeneratedContent.INFERNAL_CAPE.get()),
                    1, 1, 1, "", "The Inferno completion reward"));
            case "sol_heredit" -> result.add(new DisplayDrop(
                    new ItemStack(OsrsGeneratedContent.DIZANAS_QUIVER.get()),
                    1, 1, 1, "", "Fortis Colosseum completion reward"));
            default -> {
            }
        }
        // A pet row appears only when both an item and a positive denominator exist. Zero or
        // negative denominators are treated as no pet.
        var bossPet = OsrsGeneratedContent.bossPetDropItem(rewardKey);
        int bossPetDenominator = OsrsGeneratedContent.bossPetDropDenominator(rewardKey);
        if (bossPet != null && bossPetDenominator > 0) {
            result.add(new DisplayDrop(
                    new ItemStack(bossPet), 1, 1, bossPetDenominator, "", "Boss pet"));
        }
        for (OsrsGeneratedContent.BossPetTransmogDrop transmog
                : OsrsGeneratedContent.bossPetTransmogDrops(rewardKey)) {
            if (transmog.item() != null && transmog.denominator() > 0) {
                result.add(new DisplayDrop(
                        new ItemStack(transmog.item()),
                        1,
                        1,
                        transmog.denominator(),
                        "",
                        "Pet transmog"));
            }
        }
        // Returns an unmodifiable copy, so callers cannot change the list. List.copyOf would throw
        // if any element were null.
        return List.copyOf(result);
    }

    /**
     * Row type used by the previews. chanceText is the label shown to the player, and oneIn drives
     * the rarity tier.
     */
    public record DisplayDrop(ItemStack stack, int minCount, int maxCount, int oneIn, String group,
                              String note, String chanceText) {
        /**
         * Convenience form that derives the label from oneIn: 1 or less reads Always, and 64 reads
         * 1/64.
         */
        public DisplayDrop(ItemStack stack, int minCount, int maxCount, int oneIn, String group, String note) {
            this(stack, minCount, maxCount, oneIn, group, note, oneIn <= 1 ? "Always" : "1/" + oneIn);
        }

        /**
         * Normalises every row. The stack is copied so later changes to the caller's stack do not
         * leak in. Counts are raised to at least 1 with maximum at least minimum, so (0, 0)
         * becomes (1, 1). oneIn becomes at least 1, nulls become empty strings, and a blank label
         * is rebuilt from the clamped oneIn.
         */
        public DisplayDrop {
            stack = stack.copy();
            minCount = Math.max(1, minCount);
            maxCount = Math.max(minCount, maxCount);
            oneIn = Math.max(1, oneIn);
            group = group == null ? "" : group;
            note = note == null ? "" : note;
            chanceText = chanceText == null || chanceText.isBlank()
                    ? (oneIn <= 1 ? "Always" : "1/" + oneIn)
                    : chanceText;
        }

        public DisplayRarity displayRarity() {
            return DisplayRarity.fromOneIn(oneIn);
        }
    }

    public enum DisplayRarity {
        COMMON,
        UNCOMMON,
        RARE,
        EPIC,
        LEGENDARY;

        /**
         * Tiers by denominator: 1 is COMMON, 2–10 UNCOMMON, 11–50 RARE, 51–200 EPIC, anything
         * higher LEGENDARY. So the 1/64 imbued heart is EPIC and the 1/320 saturated heart is
         * LEGENDARY.
         */
        private static DisplayRarity fromOneIn(int oneIn) {
            if (oneIn <= 1) {
                return COMMON;
            }
            if (oneIn <= 10) {
                return UNCOMMON;
            }
            if (oneIn <= 50) {
                return RARE;
            }
            if (oneIn <= 200) {
                return EPIC;
            }
            return LEGENDARY;
        }
    }

    public record CoinDropRange(int min, int max) {
        /**
         * Clamps min to zero or more, then raises max to at least min. For example, (-5, -10)
         * becomes (0, 0).
         */
        public CoinDropRange {
            min = Math.max(0, min);
            max = Math.max(min, max);
        }
    }

    /**
     * True only for this mod's NPCs that have no generated boss profile, are not dedicated Echo
     * NPCs, are not passive, and are neither the banker nor the exchange clerk. Null or foreign
     * keys return false.
     */
    public static boolean isEligibleNonBossNpc(net.minecraft.resources.ResourceLocation npcKey) {
        if (npcKey == null || !MOD.equals(npcKey.getNamespace())) {
            return false;
        }
        String path = npcKey.getPath();
        return OsrsGeneratedBossMechanics.profileFor(npcKey) == null
                && !LeagueEchoBosses.isDedicatedEchoNpc(npcKey)
                && !OsrsGeneratedContent.isPassiveNpc(npcKey)
                && !path.equals("banker")
                && !path.equals("exchange_clerk");
    }

    /**
     * Picks a base coin range by slayer loot tier. Tiers other than 1, 2 and 3 fall back to 8–35.
     */
    public static CoinDropRange coinDropRangeFor(net.minecraft.resources.ResourceLocation npcKey) {
        return switch (OsrsNpcEntity.slayerLootTier(npcKey)) {
            case 1 -> activityCoinRange(15, 60);
            case 2 -> activityCoinRange(35, 110);
            case 3 -> activityCoinRange(80, 220);
            default -> activityCoinRange(8, 35);
        };
    }

    /**
     * Both ends go through ActivityCoinRewards.increased separately. CoinDropRange then keeps the
     * result ordered and not negative.
     */
    private static CoinDropRange activityCoinRange(int minimum, int maximum) {
        return new CoinDropRange(
                com.alsavia.anotherscape.economy.ActivityCoinRewards.increased(minimum),
                com.alsavia.anotherscape.economy.ActivityCoinRewards.increased(maximum));
    }

    /**
     * Adds one preview row for each table entry. A fixed-seed random is enough because it only
     * picks a count, which is reset to 1. Unregistered items come back empty and are skipped, and
     * boss jars are hidden.
     */
    private static void addDisplayDrops(List<DisplayDrop> result, LootTable table) {
        RandomSource previewRandom = RandomSource.create(0);
        for (Drop drop : table.drops()) {
            ItemStack stack = drop.create(previewRandom);
            if (!stack.isEmpty() && !(stack.getItem() instanceof BossJarItem)) {
                stack.setCount(1);
                result.add(new DisplayDrop(
                        stack, drop.minCount, drop.maxCount, drop.oneIn, drop.group, ""));
            }
        }
    }

    /**
     * LOW priority lets normal-priority handlers add their drops first. That is why the boss jar
     * removal and the collection log record further down see the fuller list.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDrops(LivingDropsEvent event) {
        // Rift entities lose every drop. This is checked before the client-side test, so the list
        // is cleared on both sides.
        if (PublicRiftEvents.isRiftEntity(event.getEntity())) {
            event.getDrops().clear();
            return;
        }
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // Vanilla-namespace monsters get one experience bottle every time, plus runes and a
        // greater bottle when those rolls return non-empty stacks.
        net.minecraft.resources.ResourceLocation entityKey = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        if (entityKey != null
                && MC.equals(entityKey.getNamespace())
                && event.getEntity().getType().getCategory() == net.minecraft.world.entity.MobCategory.MONSTER) {
            event.getDrops().add(new net.minecraft.world.entity.item.ItemEntity(event.getEntity().level(),
                    event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ(),
                    NpcExperienceBottleDrops.roll(entityKey, event.getEntity().getRandom())));
            ItemStack runes = NpcRuneDrops.roll(event.getEntity().getRandom());
            if (!runes.isEmpty()) {
                event.getDrops().add(new net.minecraft.world.entity.item.ItemEntity(
                        event.getEntity().level(), event.getEntity().getX(), event.getEntity().getY(),
                        event.getEntity().getZ(), runes));
            }
            ItemStack greaterBottle = NpcExperienceBottleDrops.rollGreater(event.getEntity().getRandom());
            if (!greaterBottle.isEmpty()) {
                event.getDrops().add(new net.minecraft.world.entity.item.ItemEntity(
                        event.getEntity().level(), event.getEntity().getX(), event.getEntity().getY(),
                        event.getEntity().getZ(), greaterBottle));
            }
        }
        // Frogs get one frog_spawn unless another handler already added it. The method then
        // returns, because frogs need none of the NPC loot below.
        if (event.getEntity().getType() == EntityType.FROG) {
            boolean alreadyDropped = event.getDrops().stream().anyMatch(drop ->
                    FROG_SPAWN.equals(BuiltInRegistries.ITEM.getKey(drop.getItem().getItem())));
            if (!alreadyDropped) {
                var frogSpawn = BuiltInRegistries.ITEM.getOptional(FROG_SPAWN).orElse(Items.AIR);
                if (frogSpawn != Items.AIR) {
                    event.getDrops().add(new net.minecraft.world.entity.item.ItemEntity(
                            event.getEntity().level(), event.getEntity().getX(),
                            event.getEntity().getY(), event.getEntity().getZ(),
                            new ItemStack(frogSpawn)));
                }
            }
            return;
        }
        // Only this mod's NPC entities continue. Player pets are skipped so that killing one drops
        // nothing extra.
        if (!(event.getEntity() instanceof OsrsNpcEntity npc) || npc.isPlayerPet()) {
            return;
        }
        net.minecraft.resources.ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        if (key == null || !MOD.equals(key.getNamespace())) {
            return;
        }
        // When a raid or arena flow takes over drops for this death, the kill is recorded with
        // RaidRoomBossKills and every drop is removed. Rewards are then left to that flow.
        if (GreatOlmEncounter.suppressesDrops(npc) || ToaRaidFlow.suppressesDrops(npc)
                || TobRaidFlow.suppressesDrops(npc)
                || ColosseumFlow.suppressesDrops(npc)
                || CorruptedGauntletFlow.suppressesDrops(npc)) {
            RaidRoomBossKills.recordSuppressedDeath(npc);
            event.getDrops().clear();
            return;
        }
        // The scavenger beast's normal drops are replaced by exactly one supply from
        // SCAVENGER_SUPPLIES. It is logged and returns before the configured loot and extras.
        if (key.getPath().equals("scavenger_beast_cm")) {
            event.getDrops().clear();
            for (ItemStack stack : SCAVENGER_SUPPLIES.roll(npc.getRandom())) {
                event.getDrops().add(new net.minecraft.world.entity.item.ItemEntity(
                        npc.level(), npc.getX(), npc.getY(), npc.getZ(), stack));
            }
            CollectionLogData.recordNpcDrops(npc, event);
            return;
        }
        // The Olm mapping runs first and the Echo mapping second, so an Echo variant of a mapped
        // Olm part shares its base NPC's loot.
        net.minecraft.resources.ResourceLocation rewardKey = LeagueEchoBosses.rewardKey(GreatOlmEncounter.rewardKey(npc, key));
        OsrsGeneratedContent.NpcLoot configuredLoot = OsrsGeneratedContent.npcLoot(rewardKey);
        // Stacks are gathered here first and turned into item entities together, in the same order
        // displayDrops lists them.
        List<ItemStack> rolledDrops = new ArrayList<>();
        if (configuredLoot != null) {
            rolledDrops.addAll(rollConfigured(rewardKey, configuredLoot, npc.getRandom()));
        }
        // Builds a 1 in 64 drop on the fly. Drop.roll returns empty on a miss.
        if (key.getPath().equals("giant_mole")) {
            ItemStack slippers = item(MOLE_SLIPPERS, 1, 1, 64).roll(npc.getRandom());
            if (!slippers.isEmpty()) {
                rolledDrops.add(slippers);
            }
        }
        // The experience bottle is added on every eligible kill, while runes and the greater
        // bottle are added only when their rolls are non-empty.
        if (isRuneDropEligible(key)) {
            rolledDrops.add(NpcExperienceBottleDrops.roll(key, npc.getRandom()));
            ItemStack runes = NpcRuneDrops.roll(npc.getRandom());
            if (!runes.isEmpty()) {
                rolledDrops.add(runes);
            }
            ItemStack greaterBottle = NpcExperienceBottleDrops.rollGreater(npc.getRandom());
            if (!greaterBottle.isEmpty()) {
                rolledDrops.add(greaterBottle);
            }
        }
        // For NPCs in the Echo catalog, the orb drops 1 time in orbDropOneIn. The chance is rolled
        // before the item lookup, and an unregistered orb path leaves nothing.
        LeagueEchoBossCatalog.forNormalNpc(key.getPath())
                .filter(entry -> npc.getRandom().nextInt(entry.orbDropOneIn()) == 0)
                .map(entry -> BuiltInRegistries.ITEM.getOptional(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                MOD, entry.orbItemPath())).orElse(Items.AIR))
                .filter(item -> item != Items.AIR)
                .map(ItemStack::new)
                .ifPresent(rolledDrops::add);
        // One draw decides both hearts, so a kill can never give both. Out of 320 values, 0 gives
        // the saturated heart, 1–5 give the imbued heart, and 6–319 give neither.
        if (SUPERIOR_SLAYER_NPCS.contains(key.getPath())) {
            int heartRoll = npc.getRandom().nextInt(320);
            if (heartRoll == 0) {
                rolledDrops.add(new ItemStack(com.alsavia.anotherscape.ModItems.SATURATED_HEART.get()));
            } else if (heartRoll < 6) {
                rolledDrops.add(new ItemStack(com.alsavia.anotherscape.ModItems.IMBUED_HEART.get()));
            }
        }
        if (LeagueEchoBosses.isDedicatedEchoNpc(key)) {
            // nextInt(3) gives 0–2, so the bonus is 1, 2 or 3 echo shards.
            rolledDrops.add(new ItemStack(Items.ECHO_SHARD, 1 + npc.getRandom().nextInt(3)));
            var echoCrystal = BuiltInRegistries.ITEM.getOptional(ECHO_CRYSTAL).orElse(Items.AIR);
            // The registry check comes before the random draw, so an unregistered crystal uses up
            // no random value.
            if (echoCrystal != Items.AIR
                    && npc.getRandom().nextInt(ECHO_CRYSTAL_ONE_IN) == 0) {
                rolledDrops.add(new ItemStack(echoCrystal));
            }
        }
        for (ItemStack stack : rolledDrops) {
            event.getDrops().add(new net.minecraft.world.entity.item.ItemEntity(
                    npc.level(), npc.getX(), npc.getY(), npc.getZ(), stack));
        }
        // Runs after everything has been added. Boss jars are therefore stripped from every
        // source, including drops added by other handlers.
        event.getDrops().removeIf(drop -> drop.getItem().getItem() instanceof BossJarItem);
        // The Leviathan step and the collection log both receive the final list, so they see only
        // drops that will actually spawn.
        EmeraldBossDistrict.moveLeviathanLootOutside(npc, event.getDrops());
        CollectionLogData.recordNpcDrops(npc, event);
    }

    /**
     * Lookup order matters. The exact map comes first; then any id containing dragon (brutal_ ids
     * get BRUTAL_DRAGON, vorkath and king_black_dragon get DRAGON_BOSS, all others DRAGON); then
     * hydra, kraken or shark, the demon group, devil, gargoyle, zulrah and the two Kalphite Queen
     * stages. Anything left gets DEFAULT_BOSS. An id containing both dragon and demon therefore
     * resolves as a dragon.
     */
    private static LootTable tableFor(String npcId) {
        LootTable exact = EXACT_TABLES.get(npcId);
        if (exact != null) {
            return exact;
        }
        if (npcId.contains("dragon") || npcId.equals("elvarg") || npcId.equals("vorkath") || npcId.equals("king_black_dragon")) {
            return npcId.startsWith("brutal_") || npcId.equals("vorkath") || npcId.equals("king_black_dragon")
                    ? (npcId.startsWith("brutal_") ? BRUTAL_DRAGON : DRAGON_BOSS)
                    : DRAGON;
        }
        if (npcId.contains("hydra")) {
            return DRAGON_BOSS;
        }
        if (npcId.contains("kraken") || npcId.contains("shark")) {
            return EMPTY;
        }
        if (npcId.contains("demon") || npcId.contains("sire") || npcId.contains("nechry")) {
            return DEMONIC;
        }
        if (npcId.contains("devil")) {
            return DEVIL;
        }
        if (npcId.contains("gargoyle")) {
            return GARGOYLE;
        }
        if (npcId.contains("zulrah")) {
            return ARAXXOR;
        }
        if (npcId.equals("kalphite_queen") || npcId.equals("kalphite_queen_stage_2")) {
            return KALPHITE;
        }
        return DEFAULT_BOSS;
    }

    /**
     * Wraps the entries in an immutable List.of list. That fixes entry order, which decides the
     * first entry, and so the chance, of each group.
     */
    private static LootTable table(Drop... drops) {
        return new LootTable(List.of(drops));
    }

    /**
     * All item overloads lead to the six-argument form. An empty group means ungrouped, and false
     * means the entry is not used to top up raid rewards.
     */
    private static Drop item(String namespace, String path, int minCount, int maxCount, int oneIn) {
        return item(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(namespace, path),
                minCount, maxCount, oneIn);
    }

    /**
     * Same as item but marks the drop as a top-up candidate for rollAtLeast.
     */
    private static Drop raidItem(String namespace, String path, int minCount, int maxCount, int oneIn) {
        return item(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(namespace, path),
                minCount, maxCount, oneIn, "", true);
    }

    private static Drop item(net.minecraft.resources.ResourceLocation id, int minCount, int maxCount, int oneIn) {
        return item(id, minCount, maxCount, oneIn, "");
    }

    private static Drop groupedItem(
            String namespace, String path, int minCount, int maxCount, int oneIn, String group) {
        return item(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(namespace, path),
                minCount,
                maxCount,
                oneIn,
                group);
    }

    private static Drop item(
            net.minecraft.resources.ResourceLocation id, int minCount, int maxCount, int oneIn, String group) {
        return item(id, minCount, maxCount, oneIn, group, false);
    }

    /**
     * The factory looks the id up on each roll, not when the table is built. Static tables can
     * therefore exist before items are registered, and a missing id gives ItemStack.EMPTY, which
     * every caller skips.
     */
    private static Drop item(
            net.minecraft.resources.ResourceLocation id,
            int minCount,
            int maxCount,
            int oneIn,
            String group,
            boolean raidMinimumEligible) {
        return new Drop(minCount, maxCount, oneIn, group, raidMinimumEligible,
                (random, count) -> {
            var item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, count);
                });
    }

    /**
     * Rolls generated loot in two passes. Each ungrouped entry runs drop.rolls() independent
     * numerator/denominator checks, and each pass that succeeds makes one stack. Grouped entries
     * are collected in first-seen order and rolled afterward, so ungrouped stacks always come
     * first.
     */
    private static List<ItemStack> rollConfigured(
            net.minecraft.resources.ResourceLocation npcKey,
            OsrsGeneratedContent.NpcLoot loot,
            RandomSource random) {
        List<ItemStack> stacks = new ArrayList<>();
        Map<String, List<OsrsGeneratedContent.NpcDrop>> groupedDrops = new LinkedHashMap<>();
        for (OsrsGeneratedContent.NpcDrop drop : loot.drops()) {
            if (drop.group() == null || drop.group().isBlank()) {
                for (int roll = 0; roll < drop.rolls(); roll++) {
                    if (passesChance(random, drop.numerator(), drop.denominator())) {
                        NpcDropCountPolicy.CountRange counts = configuredCountRange(npcKey, drop);
                        // The chance has already passed, so a one-in of 1 makes this throwaway
                        // Drop always produce a stack within the policy's count range.
                        ItemStack stack = item(
                                drop.itemId(),
                                counts.minimum(),
                                counts.maximum(),
                                1)
                                .roll(random);
                        if (!stack.isEmpty()) {
                            stacks.add(stack);
                        }
                    }
                }
            } else {
                groupedDrops.computeIfAbsent(drop.group(), ignored -> new ArrayList<>()).add(drop);
            }
        }
        // The first entry of each group supplies both its rolls and its chance. For example, four
        // entries with the first at 1/8 and 2 rolls give two passes, each with a 1 in 8 chance of
        // one evenly chosen entry. Chances set on later entries are ignored.
        for (List<OsrsGeneratedContent.NpcDrop> choices : groupedDrops.values()) {
            OsrsGeneratedContent.NpcDrop first = choices.getFirst();
            for (int roll = 0; roll < first.rolls(); roll++) {
                if (passesConfiguredGroupChance(random, first)) {
                    OsrsGeneratedContent.NpcDrop choice = choices.get(random.nextInt(choices.size()));
                    NpcDropCountPolicy.CountRange counts = configuredCountRange(npcKey, choice);
                    ItemStack stack = item(
                            choice.itemId(),
                            counts.minimum(),
                            counts.maximum(),
                            1)
                            .roll(random);
                    if (!stack.isEmpty()) {
                        stacks.add(stack);
                    }
                }
            }
        }
        return stacks;
    }

    /**
     * Each of the three raid helpers rolls its table normally, then passes the result to
     * fillToMinimum with MINIMUM_RAID_COMMON_REWARDS as the target.
     */
    public static List<ItemStack> rollToaCommonRewards(RandomSource random) {
        return TOA.rollAtLeast(random, MINIMUM_RAID_COMMON_REWARDS);
    }

    public static List<ItemStack> rollCoxCommonRewards(RandomSource random) {
        return COX.rollAtLeast(random, MINIMUM_RAID_COMMON_REWARDS);
    }

    public static List<ItemStack> rollTobCommonRewards(RandomSource random) {
        return TOB.rollAtLeast(random, MINIMUM_RAID_COMMON_REWARDS);
    }

    /**
     * Only the final boss of each raid maps to a common-reward table. Any other path, and any key
     * outside this mod, gives an empty list.
     */
    public static List<DisplayDrop> displayRaidCommonRewards(net.minecraft.resources.ResourceLocation source) {
        if (source == null || !MOD.equals(source.getNamespace())) {
            return List.of();
        }
        List<DisplayDrop> result = new ArrayList<>();
        LootTable table = switch (source.getPath()) {
            case "tumekens_warden" -> TOA;
            case "great_olm" -> COX;
            case "verzik" -> TOB;
            default -> EMPTY;
        };
        addDisplayDrops(result, table);
        return List.copyOf(result);
    }

    /**
     * Tests whether the stack's item is one of the registered items in the named group of the
     * NPC's generated loot. Count and components are ignored. A blank group, an empty stack or no
     * loot entry all return false.
     */
    public static boolean isConfiguredGroupItem(
            net.minecraft.resources.ResourceLocation npcKey,
            String group,
            ItemStack stack) {
        OsrsGeneratedContent.NpcLoot loot = OsrsGeneratedContent.npcLoot(npcKey);
        if (loot == null || group == null || group.isBlank() || stack.isEmpty()) {
            return false;
        }
        for (OsrsGeneratedContent.NpcDrop drop : loot.drops()) {
            if (!group.equals(drop.group())) {
                continue;
            }
            var item = BuiltInRegistries.ITEM.getOptional(drop.itemId()).orElse(Items.AIR);
            if (item != Items.AIR && stack.is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the group's own chance from its first entry, so this call can return empty.
     */
    public static ItemStack rollConfiguredGroup(net.minecraft.resources.ResourceLocation npcKey, String group, RandomSource random) {
        return rollConfiguredGroup(npcKey, group, random, true);
    }

    /**
     * Skips the group chance but still picks one entry evenly. Unlike rollConfigured, both forms
     * ignore the rolls count and produce at most one stack.
     */
    public static ItemStack rollConfiguredGroupGuaranteed(
            net.minecraft.resources.ResourceLocation npcKey,
            String group,
            RandomSource random) {
        return rollConfiguredGroup(npcKey, group, random, false);
    }

    private static ItemStack rollConfiguredGroup(
            net.minecraft.resources.ResourceLocation npcKey,
            String group,
            RandomSource random,
            boolean rollGroupChance) {
        OsrsGeneratedContent.NpcLoot loot = OsrsGeneratedContent.npcLoot(npcKey);
        if (loot == null || group == null || group.isBlank()) {
            return ItemStack.EMPTY;
        }
        List<OsrsGeneratedContent.NpcDrop> choices = loot.drops().stream()
                .filter(drop -> group.equals(drop.group()))
                .toList();
        if (choices.isEmpty()) {
            return ItemStack.EMPTY;
        }
        OsrsGeneratedContent.NpcDrop first = choices.getFirst();
        if (rollGroupChance && !passesConfiguredGroupChance(random, first)) {
            return ItemStack.EMPTY;
        }
        // Entries are picked evenly, whatever each one's own chance. The count comes from the same
        // policy used on the kill path.
        OsrsGeneratedContent.NpcDrop choice = choices.get(random.nextInt(choices.size()));
        NpcDropCountPolicy.CountRange counts = configuredCountRange(npcKey, choice);
        return item(choice.itemId(), counts.minimum(), counts.maximum(), 1).roll(random);
    }

    /**
     * Passes the raw range to NpcDropCountPolicy.apply with two flags. The oversized flag is set
     * for feathers from this mod's chicken or for any NPC accepted by
     * allowsOversizedConfiguredDrops. The rune flag is set when the registered item is a
     * CombatRuneItem.
     */
    private static NpcDropCountPolicy.CountRange configuredCountRange(
            net.minecraft.resources.ResourceLocation npcKey,
            OsrsGeneratedContent.NpcDrop drop) {
        boolean chickenFeathers =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MOD, "chicken").equals(npcKey)
                        && net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MC, "feather")
                        .equals(drop.itemId());
        return NpcDropCountPolicy.apply(
                drop.minCount(),
                drop.maxCount(),
                chickenFeathers || allowsOversizedConfiguredDrops(npcKey),
                BuiltInRegistries.ITEM.getOptional(drop.itemId()).orElse(Items.AIR)
                        instanceof CombatRuneItem);
    }

    /**
     * The key must be non-null. Both callers check this before calling. Passive NPCs, the banker
     * and the exchange clerk are left out.
     */
    private static boolean isRuneDropEligible(net.minecraft.resources.ResourceLocation npcKey) {
        return MOD.equals(npcKey.getNamespace())
                && !OsrsGeneratedContent.isPassiveNpc(npcKey)
                && !npcKey.getPath().equals("banker")
                && !npcKey.getPath().equals("exchange_clerk");
    }

    /**
     * chompy_bird is refused first, so it never gets oversized counts even if it would match one
     * of the boss tests below.
     */
    private static boolean allowsOversizedConfiguredDrops(net.minecraft.resources.ResourceLocation npcKey) {
        if (npcKey == null || "chompy_bird".equals(npcKey.getPath())) {
            return false;
        }
        return OsrsGeneratedBossMechanics.profileFor(npcKey) != null
                || LeagueEchoBosses.isDedicatedEchoNpc(npcKey)
                || NON_GENERATED_BOSSES.contains(npcKey.getPath());
    }

    private static boolean passesConfiguredGroupChance(
            RandomSource random,
            OsrsGeneratedContent.NpcDrop first) {
        return passesChance(random, first.numerator(), first.denominator());
    }

    /**
     * Clamps before drawing. A denominator of 0 or less becomes 1 and always passes. The numerator
     * is kept between 1 and the denominator, so 0/10 behaves as 1/10 and 15/10 always passes. For
     * 3/10, nextInt(10) < 3 passes 30% of the time.
     */
    private static boolean passesChance(RandomSource random, int numerator, int denominator) {
        int safeDenominator = Math.max(1, denominator);
        int safeNumerator = Math.max(1, Math.min(numerator, safeDenominator));
        return safeNumerator >= safeDenominator || random.nextInt(safeDenominator) < safeNumerator;
    }

    private static Drop potion(Holder<Potion> potion, int minCount, int maxCount, int oneIn) {
        return potion(potion, minCount, maxCount, oneIn, "");
    }

    private static Drop groupedPotion(
            Holder<Potion> potion, int minCount, int maxCount, int oneIn, String group) {
        return potion(potion, minCount, maxCount, oneIn, group);
    }

    private static Drop potion(
            Holder<Potion> potion, int minCount, int maxCount, int oneIn, String group) {
        return potion(potion, minCount, maxCount, oneIn, group, false);
    }

    private static Drop raidPotion(Holder<Potion> potion, int minCount, int maxCount, int oneIn) {
        return potion(potion, minCount, maxCount, oneIn, "", true);
    }

    private static Drop potion(
            Holder<Potion> potion,
            int minCount,
            int maxCount,
            int oneIn,
            String group,
            boolean raidMinimumEligible) {
        // The potion factory ignores the random and sets only the potion contents on a vanilla
        // potion stack of the chosen count.
        return new Drop(minCount, maxCount, oneIn, group, raidMinimumEligible, (random, count) -> {
            ItemStack stack = new ItemStack(Items.POTION, count);
            stack.set(DataComponents.POTION_CONTENTS, PotionContents.EMPTY.withPotion(potion));
            return stack;
        });
    }

    /**
     * Tipped arrows are always ungrouped and never used as raid top-up candidates.
     */
    private static Drop tippedArrow(Holder<Potion> potion, int minCount, int maxCount, int oneIn) {
        return new Drop(minCount, maxCount, oneIn, "", false, (random, count) -> {
            ItemStack stack = new ItemStack(Items.TIPPED_ARROW, count);
            stack.set(DataComponents.POTION_CONTENTS, PotionContents.EMPTY.withPotion(potion));
            return stack;
        });
    }

    /**
     * Built-in table roll. Each ungrouped Drop checks its own oneIn. Each group checks once with
     * its first entry's oneIn, then picks one entry evenly with create, which skips that entry's
     * own chance. Ungrouped stacks come first, then groups in first-seen order.
     */
    private record LootTable(List<Drop> drops) {
        private List<ItemStack> roll(RandomSource random) {
            List<ItemStack> stacks = new ArrayList<>();
            Map<String, List<Drop>> groupedDrops = new LinkedHashMap<>();
            for (Drop drop : drops) {
                if (drop.group().isBlank()) {
                    ItemStack stack = drop.roll(random);
                    if (!stack.isEmpty()) {
                        stacks.add(stack);
                    }
                } else {
                    groupedDrops.computeIfAbsent(drop.group(), ignored -> new ArrayList<>()).add(drop);
                }
            }
            for (List<Drop> choices : groupedDrops.values()) {
                Drop first = choices.getFirst();
                if (first.oneIn > 1 && random.nextInt(first.oneIn) != 0) {
                    continue;
                }
                ItemStack stack = choices.get(random.nextInt(choices.size())).create(random);
                if (!stack.isEmpty()) {
                    stacks.add(stack);
                }
            }
            return stacks;
        }

        /**
         * Starts from a normal roll. Each raid-eligible entry becomes a supplier that makes a
         * fresh stack with its own count. RaidRewardSelection.fillToMinimum receives the rolled
         * stacks, those suppliers, the minimum, a bounded random, a non-empty test and a
         * same-item-and-components comparison.
         */
        private List<ItemStack> rollAtLeast(RandomSource random, int minimum) {
            List<ItemStack> stacks = roll(random);
            List<Supplier<ItemStack>> candidates = drops.stream()
                    .filter(Drop::raidMinimumEligible)
                    .map(drop -> (Supplier<ItemStack>) () -> drop.create(random))
                    .collect(Collectors.toCollection(java.util.ArrayList::new));
            return RaidRewardSelection.fillToMinimum(
                    stacks,
                    candidates,
                    minimum,
                    random::nextInt,
                    stack -> !stack.isEmpty(),
                    ItemStack::isSameItemSameComponents);
        }
    }

    /**
     * One table entry. stackFactory gets the random and an already chosen count, and it may return
     * ItemStack.EMPTY when its item is missing.
     */
    private record Drop(
            int minCount,
            int maxCount,
            int oneIn,
            String group,
            boolean raidMinimumEligible,
            BiFunction<RandomSource, Integer, ItemStack> stackFactory) {
        private ItemStack roll(RandomSource random) {
            // A one-in of 1 or less skips the draw and always creates. Otherwise only a 0 from
            // nextInt(oneIn) passes: 1 in 8 for oneIn 8.
            if (oneIn > 1 && random.nextInt(oneIn) != 0) {
                return ItemStack.EMPTY;
            }
            return create(random);
        }

        private ItemStack create(RandomSource random) {
            // Inclusive range. For 2–6 this is 2 + nextInt(5), giving 2 to 6. A minimum at or
            // above the maximum returns the minimum.
            int count = minCount >= maxCount ? minCount : minCount + random.nextInt(maxCount - minCount + 1);
            return stackFactory.apply(random, count);
        }
    }
}
