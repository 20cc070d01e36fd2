/*
 * Keeps each player's skill experience, spell selection and one-time grant flags in one compound
 * tag stored under PLAYER_TAG in the player's persistent data, and derives levels, combat rating
 * and bonuses from it. Readers go through root(), which returns the stored tag or a new empty one,
 * so every writer puts the tag back under PLAYER_TAG and usually calls syncBooks. syncBooks copies
 * experience and spell state into every Skills Book in the inventory and sends state payloads to
 * the client. initialize runs setup: it restores death backups, migrates data, sets defaults and
 * hands out starter items, while awardExperience is the shared path for experience gains. Death
 * backups sit in a static UUID-keyed map that preserveForDeath fills and that copyPersistentData
 * or initialize consume, with mergeProgress keeping the higher experience per skill.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.PartyHatItems;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.expansion.AdventureEvents;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.SkillBoostEffect;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.magic.CombatSpell;
import com.alsavia.anotherscape.magic.SpellBookType;
import com.alsavia.anotherscape.pet.SkillingPetRewards;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class SkillProgress {
    /**
     * Key of the compound in the player's persistent data that holds all of this class's state;
     * the other tag constants are keys inside that compound.
     */
    public static final String PLAYER_TAG = "AnotherscapeSkillProgress";
    /**
     * Carried-coin price charged for both skill capes and the Max cape; the chat messages below
     * hard-code the same 99,000 figure.
     */
    public static final long MAX_CAPE_PRICE = 99_000L;

    private static final String EXPERIENCE_TAG = "Experience";
    private static final String SELECTED_COMBAT_SPELL_TAG = "SelectedCombatSpell";
    private static final String ACTIVE_SPELLBOOK_TAG = "ActiveSpellbook";
    private static final String MELEE_TRAINING_SKILL_TAG = "melee_training_skill";
    private static final String INITIALIZED_TAG = "Initialized";
    private static final String STARTER_BOOK_GRANTED_TAG = "StarterBookGranted";
    private static final String NPC_LOOT_TABLE_GRANTED_TAG = "NpcLootTableGranted";
    private static final String ADVENTURERS_HANDBOOK_GRANTED_TAG = "AdventurersHandbookGranted";
    private static final String STARTER_KIT_GRANTED_TAG = "StarterKitGranted";
    /**
     * Older flag for a Baron pet; migrateLegacyStarterBaron turns it into a recorded starter-pet
     * choice and needsStarterPetChoice treats it as already chosen.
     */
    private static final String LEGACY_STARTER_BARON_GRANTED_TAG = "StarterBaronGranted";
    private static final String STARTER_PET_CHOSEN_TAG = "StarterPetChosen";
    private static final String STARTER_PET_ID_TAG = "StarterPetId";
    /**
     * Boolean form of the cracker grant; giveStarterChristmasCrackerOnce counts it as one granted
     * cracker.
     */
    private static final String STARTER_CHRISTMAS_CRACKER_GRANTED_TAG = "StarterChristmasCrackerGranted";
    /**
     * Number of starter crackers granted, written as 2 once the top-up runs; mergeProgress keeps
     * the larger count of both sides.
     */
    private static final String STARTER_CHRISTMAS_CRACKERS_GRANTED_COUNT_TAG = "StarterChristmasCrackersGrantedCount";
    private static final String MAX_CAPE_UNLOCK_ANNOUNCED_TAG = "MaxCapePurchaseUnlockedAnnounced";
    /**
     * When set, the max-cape unlock is marked announced without the server-wide broadcast.
     */
    private static final String LEGACY_MAX_CAPE_GRANTED_TAG = "MaxCapeGranted";
    /**
     * Copies of the progress tag taken at death, keyed by player UUID; an entry is removed when
     * copyPersistentData (on a death clone) or initialize consumes it, and clearDeathBackups
     * empties the whole map.
     */
    private static final java.util.Map<java.util.UUID, CompoundTag> DEATH_BACKUPS = new java.util.HashMap<>();

    private SkillProgress() {
    }

    /**
     * Result of restoreGuideBooks: each flag is true when that item was missing from the inventory
     * and has just been given.
     */
    public record GuideBookGrant(boolean adventurersHandbook, boolean skillsBook, boolean npcLootTable) {
        public boolean grantedAnything() {
            return adventurersHandbook || skillsBook || npcLootTable;
        }
    }

    /**
     * Effective level: the combat rating goes straight to combatLevel, other skills take baseLevel
     * and let SkillBoostEffect adjust it for active boosts.
     */
    public static int level(final Player player, final String skillId) {
        final String normalized = normalize(skillId);
        if (isCombatRating(normalized)) {
            return combatLevel(player);
        }
        return SkillBoostEffect.effectiveLevel(player, normalized, baseLevel(player, normalized));
    }

    /**
     * Unboosted level: creative players read as 99 in every skill, everyone else gets the level
     * from stored experience.
     */
    public static int baseLevel(final Player player, final String skillId) {
        final String normalized = normalize(skillId);
        if (isCombatRating(normalized)) {
            return combatLevel(player);
        }
        return player != null && player.isCreative() ? 99 : earnedLevel(player, normalized);
    }

    /**
     * Level from stored experience alone, ignoring creative mode and boosts; for "combat" it
     * computes the rating from the earned combat-skill levels.
     */
    public static int earnedLevel(final Player player, final String skillId) {
        final String normalized = normalize(skillId);
        if (isCombatRating(normalized)) {
            return earnedCombatLevel(player);
        }
        return SkillsBookData.levelForExperience(experience(player, normalized));
    }

    /**
     * Returns 0 for a null player, for the combat rating and for a skill with no stored key; a
     * negative stored value also reads as 0.
     */
    public static long experience(final Player player, final String skillId) {
        if (player == null) return 0L;
        final String normalized = normalize(skillId);
        if (isCombatRating(normalized)) {
            return 0L;
        }
        final CompoundTag root = root(player);
        final CompoundTag experience = root.getCompound(EXPERIENCE_TAG);

        return Math.max(0L, experience.getLong(normalized));
    }

    /**
     * Falls back to DEFAULT when the stored id is empty or not known to MeleeTrainingSkill.byId.
     */
    public static MeleeTrainingSkill meleeTrainingSkill(final Player player) {
        if (player == null) return MeleeTrainingSkill.DEFAULT;

        return MeleeTrainingSkill.byId(root(player).getString(MELEE_TRAINING_SKILL_TAG))
            .orElse(MeleeTrainingSkill.DEFAULT);
    }

    public static boolean selectMeleeTrainingSkill(
            final ServerPlayer player,
            final MeleeTrainingSkill skill
    ) {
        if (player == null || skill == null) return false;

        final CompoundTag root = root(player);
        root.putString(MELEE_TRAINING_SKILL_TAG, skill.skillId());
        // root may be a new detached tag when PLAYER_TAG was absent, so it is put back explicitly
        // for the change to be kept.
        player.getPersistentData().put(PLAYER_TAG, root);
        // Pushes the new choice into every Skills Book and into the skills state payload.
        syncBooks(player);
        return true;
    }

    public static CombatSpell selectedCombatSpell(final Player player) {
        if (player == null) return CombatSpell.DEFAULT;

        return CombatSpell.byId(root(player).getString(SELECTED_COMBAT_SPELL_TAG))
            .orElse(CombatSpell.DEFAULT);
    }

    /**
     * A valid stored book id wins; without one the book of the selected spell is used, so data
     * lacking ACTIVE_SPELLBOOK_TAG still resolves to a book.
     */
    public static SpellBookType activeSpellBook(final Player player) {
        if (player == null) return SpellBookType.NORMAL;

        final CompoundTag root = root(player);
        return SpellBookType.byId(root.getString(ACTIVE_SPELLBOOK_TAG))
            .orElseGet(() -> selectedCombatSpell(player).book());
    }

    public static boolean selectCombatSpell(
            final ServerPlayer player,
            final CombatSpell spell
    ) {
        if (player == null || spell == null) return false;

        // A spell is rejected unless it belongs to the equipped book; the book itself changes only
        // through selectSpellBook.
        final SpellBookType activeBook = activeSpellBook(player);
        if (spell.book() != activeBook) {
            player.displayClientMessage(
                Component.literal("Equip the " + spell.book().displayName()
                        + " spellbook from the Combat Spellbook first.")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return false;
        }

        // The boosted level from level() is compared, so an active boost counts toward the spell's
        // requirement.
        final int magicLevel = level(player, "magic");
        if (magicLevel < spell.requiredMagicLevel()) {
            player.displayClientMessage(
                Component.literal(spell.displayName() + " requires Magic level "
                        + spell.requiredMagicLevel()
                        + " (you are level " + magicLevel + ").")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return false;
        }

        final CompoundTag root = root(player);
        root.putString(SELECTED_COMBAT_SPELL_TAG, spell.id());
        player.getPersistentData().put(PLAYER_TAG, root);
        syncBooks(player);
        player.displayClientMessage(
            Component.literal(spell.book().displayName() + ": " + spell.displayName()
                    + " selected")
                .withStyle(ChatFormatting.LIGHT_PURPLE),
            true
        );
        return true;
    }

    public static void selectSpellBook(
            final ServerPlayer player,
            final SpellBookType book
    ) {
        if (player == null || book == null) return;

        final int magicLevel = level(player, "magic");
        // Picks the first spell in forBook order whose requirement the player meets; if none
        // qualifies, the book's first spell is selected anyway.
        CombatSpell selected = CombatSpell.forBook(book).stream()
            .filter(spell -> spell.requiredMagicLevel() <= magicLevel)
            .findFirst()
            .orElse(CombatSpell.forBook(book).getFirst());

        // Book and spell are written together so the stored spell belongs to the newly active
        // book, which selectCombatSpell checks against.
        final CompoundTag root = root(player);
        root.putString(ACTIVE_SPELLBOOK_TAG, book.id());
        root.putString(SELECTED_COMBAT_SPELL_TAG, selected.id());
        player.getPersistentData().put(PLAYER_TAG, root);
        syncBooks(player);
        player.sendSystemMessage(
            Component.literal(book.displayName()
                    + " spellbook equipped. Selected "
                    + selected.displayName()
                    + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
        );
    }

    /**
     * Training gains: accessory modifiers and adventure-event bonuses are applied on top of outfit
     * bonuses.
     */
    public static int addExperience(
            final ServerPlayer player,
            final String skillId,
            final long rawExperience
    ) {
        return awardExperience(player, skillId, rawExperience, true);
    }

    /**
     * Reward gains: accessory and event modifiers are skipped, but outfit bonuses still apply.
     */
    public static int addRewardExperience(
            final ServerPlayer player,
            final String skillId,
            final long rawExperience
    ) {
        return awardExperience(player, skillId, rawExperience, false);
    }

    /**
     * Shared experience path; returns how many levels this award gained, or 0 when the call exits
     * early.
     */
    private static int awardExperience(
            final ServerPlayer player,
            final String skillId,
            final long rawExperience,
            final boolean applyTrainingModifiers
    ) {
        // Creative players, a null player and non-positive amounts never change stored experience.
        if (player == null || player.isCreative() || rawExperience <= 0L) {
            return 0;
        }

        final String normalized = normalize(skillId);
        if (isCombatRating(normalized)) return 0;
        // When OsrsAccountLinkData.blocksLocalExperience returns true for this skill, nothing is
        // stored.
        if (OsrsAccountLinkData.blocksLocalExperience(player, normalized)) return 0;

        long adjusted = applyTrainingModifiers
            ? AccessoryEffects.modifySkillExperience(
                player,
                normalized,
                rawExperience
            )
            : rawExperience;
        // Outfit bonus applies in both modes, after the optional accessory modifier.
        adjusted = SkillingOutfitBonuses.apply(player, normalized, adjusted);
        // Old level and experience are read before the write so the level-up check below compares
        // against pre-award values.
        final int oldLevel = earnedLevel(player, normalized);
        final long maxExperience = SkillsBookData.experienceForLevel(99);
        final long before = experience(player, normalized);
        // The event bonus receives the room left to the level-99 cap (maxExperience - before) as
        // its last argument.
        if (applyTrainingModifiers) {
            adjusted = AdventureEvents.trainingBonus(
                player,
                normalized,
                adjusted,
                maxExperience - before
            );
        }
        // Clamps at level-99 experience; e.g. with before = max - 100 and adjusted = 500, after =
        // max and awarded = 100. A player already at the cap gets awarded = 0, yet the write and
        // sync still run.
        final long after = Math.min(maxExperience, before + adjusted);
        final long awarded = Math.max(0L, after - before);

        final CompoundTag root = root(player);
        final CompoundTag experience = root.getCompound(EXPERIENCE_TAG);
        experience.putLong(normalized, after);
        root.put(EXPERIENCE_TAG, experience);
        // Marks the data as set up so initialize does not treat this player as fresh.
        root.putBoolean(INITIALIZED_TAG, true);
        player.getPersistentData().put(PLAYER_TAG, root);
        syncBooks(player);

        // The experience-drop and tracker payloads go out only when experience was actually added.
        if (awarded > 0L) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player,
                new SkillExperienceDropPayload(normalized, awarded)
            );
            com.alsavia.anotherscape.expansion.ExperienceTrackerPayload.sync(player, false);
        }
        // Called even when awarded is 0.
        SkillingPetRewards.tryAward(player, normalized, awarded);

        final int newLevel = SkillsBookData.levelForExperience(after);
        // Level-up message, milestone announcement and mastery reward happen only on a real level
        // gain.
        if (newLevel > oldLevel) {
            player.sendSystemMessage(
                Component.literal(displayName(normalized) + " reached level "
                        + newLevel
                        + "!")
                    .withStyle(ChatFormatting.GOLD)
            );
            SkillMilestoneAnnouncements.announceLevelGain(player, normalized, oldLevel, newLevel);
            awardMasteryRewards(player, normalized, oldLevel, newLevel);
        }
        // Checked on every award; the announced flag keeps the broadcast from repeating.
        announceMaxCapeUnlockIfEligible(player);
        AnotherScapeAdvancements.recordSkillProgress(player);
        if ("prayer".equals(normalized)) {
            com.alsavia.anotherscape.prayer.PrayerData.refresh(player);
        }
        // Levels gained, e.g. level 12 to 14 returns 2.
        return Math.max(0, newLevel - oldLevel);
    }

    /**
     * Pays the mastery reward only when SkillMasteryRewards.tryClaim accepts the progress tag and
     * level range; the tag is written back only in that case, after tryClaim has received it.
     */
    private static void awardMasteryRewards(
            final ServerPlayer player,
            final String skillId,
            final int oldLevel,
            final int newLevel
    ) {
        final CompoundTag progress = root(player);
        if (!SkillMasteryRewards.tryClaim(progress, skillId, oldLevel, newLevel)) return;

        player.getPersistentData().put(PLAYER_TAG, progress);
        // One million coins go to the carried pouch, and a master reward casket is given or
        // dropped at the player's position.
        CoinPouchData.addCarried(player, 1_000_000L);
        giveOrDrop(player, new ItemStack(ModItems.REWARD_CASKET_MASTER.get()));
        player.sendSystemMessage(
            Component.literal("Level 99 " + displayName(skillId) + " reward: "
                    + SkillMasteryRewards.description()
                    + "!")
                .withStyle(ChatFormatting.GOLD)
        );
    }

    /**
     * Overwrites stored experience with supplied values; keys that are not ids in
     * SkillsBookData.SKILLS are ignored.
     */
    public static void replaceExperiences(
            final ServerPlayer player,
            final java.util.Map<String, Long> values
    ) {
        if (player == null || values == null || values.isEmpty()) return;

        final CompoundTag root = root(player);
        final CompoundTag experience = root.getCompound(EXPERIENCE_TAG);
        final long max = SkillsBookData.experienceForLevel(99);
        boolean changed = false;
        for (SkillsBookData.SkillEntry entry : SkillsBookData.SKILLS) {
            Long value = values.get(entry.id());
            if (value == null) continue;
            // Values clamp to 0..level-99 experience, e.g. -5 is stored as 0 and anything above
            // the cap as the cap.
            final long clamped = Math.max(0L, Math.min(max, value));
            // A skill counts as changed when its key is missing or the clamped value differs; with
            // no change nothing is written, synced or announced.
            if (!experience.contains(entry.id())
                    || experience.getLong(entry.id()) != clamped) {
                experience.putLong(entry.id(), clamped);
                changed = true;
            }
        }
        if (!changed) return;
        root.put(EXPERIENCE_TAG, experience);
        root.putBoolean(INITIALIZED_TAG, true);
        player.getPersistentData().put(PLAYER_TAG, root);
        syncBooks(player);
        // Seeds the milestone baseline rather than announcing level-ups, so this method sends no
        // level-up messages.
        SkillMilestoneAnnouncements.seedBaseline(player);
        announceMaxCapeUnlockIfEligible(player);
        AnotherScapeAdvancements.recordSkillProgress(player);
        // Prayer is refreshed whenever the map holds a prayer key, even if its value was
        // unchanged.
        if (values.containsKey("prayer")) {
            com.alsavia.anotherscape.prayer.PrayerData.refresh(player);
        }
    }

    /**
     * Order matters: the death backup is merged first so every later check sees restored flags and
     * experience.
     */
    public static void initialize(final ServerPlayer player) {
        restoreDeathBackup(player);
        final CompoundTag root = root(player);
        // True when INITIALIZED_TAG is not yet set, meaning no set-up progress exists; spawn
        // placement, experience seeding and the starter kit depend on it.
        final boolean initialized = !root.getBoolean(INITIALIZED_TAG);
        // Remove the retired combat key from the saved experience.
        final CompoundTag saved = root.getCompound(EXPERIENCE_TAG);
        if (saved.contains("combat")) {
            saved.remove("combat");
            root.put(EXPERIENCE_TAG, saved);
            player.getPersistentData().put(PLAYER_TAG, root);
        }
        // For such a player, experience is seeded from Skills Books already in the inventory: per
        // skill the highest value across all books, 0 when none exist.
        if (initialized) {
            com.alsavia.anotherscape.world.WorldSpawnHub
                .placeFreshPlayerAtEntrance(player);
            final CompoundTag experience = new CompoundTag();
            for (SkillsBookData.SkillEntry entry : SkillsBookData.SKILLS) {
                long migrated = 0L;
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    final ItemStack stack = player.getInventory().getItem(slot);
                    if (stack.is(ModItems.SKILLS_BOOK.get())) {
                        migrated = Math.max(
                            migrated,
                            SkillsBookData.experience(stack, entry.id())
                        );
                    }
                }
                experience.putLong(entry.id(), migrated);
            }
            root.put(EXPERIENCE_TAG, experience);
            root.putBoolean(INITIALIZED_TAG, true);
            player.getPersistentData().put(PLAYER_TAG, root);
        }

        // Missing or unknown spell ids reset to CombatSpell.DEFAULT; the book check after it then
        // falls back to the selected spell's book.
        if (CombatSpell.byId(root.getString(SELECTED_COMBAT_SPELL_TAG)).isEmpty()) {
            root.putString(SELECTED_COMBAT_SPELL_TAG, CombatSpell.DEFAULT.id());
            player.getPersistentData().put(PLAYER_TAG, root);
        }
        if (SpellBookType.byId(root.getString(ACTIVE_SPELLBOOK_TAG)).isEmpty()) {
            root.putString(ACTIVE_SPELLBOOK_TAG, selectedCombatSpell(player).book().id());
            player.getPersistentData().put(PLAYER_TAG, root);
        }
        // Each grant method checks and sets its own flag in root, so repeated calls do not give
        // the items again.
        giveStarterBookOnce(player, root);
        giveNpcLootTableOnce(player, root);
        giveAdventurersHandbookOnce(player, root);
        migrateLegacyStarterBaron(player, root);
        // Only new players receive the starter kit.
        if (initialized) {
            giveStarterKitOnce(player, root);
        }
        // Runs for every player, not only new ones, topping up to two crackers.
        giveStarterChristmasCrackerOnce(player, root);
        syncBooks(player);
        SkillMilestoneAnnouncements.seedBaseline(player);
        announceMaxCapeUnlockIfEligible(player);
        AnotherScapeAdvancements.recordSkillProgress(player);
    }

    /**
     * Stores a copy of the progress tag in DEATH_BACKUPS; players with no progress tag get no
     * entry.
     */
    public static void preserveForDeath(final Player player) {
        if (player == null || !player.getPersistentData().contains(PLAYER_TAG)) {
            return;
        }
        DEATH_BACKUPS.put(player.getUUID(), root(player).copy());
    }

    /**
     * Builds the clone's progress tag from a copy of the original's, merged with the death backup
     * when the clone follows a death; that backup entry is removed. With no backup the clone
     * receives the plain copy, and an empty result leaves the clone's tag untouched.
     */
    public static void copyPersistentData(
            final Player original,
            final Player clone,
            final boolean wasDeath
    ) {
        final CompoundTag originalRoot = original.getPersistentData().contains(PLAYER_TAG)
            ? original.getPersistentData().getCompound(PLAYER_TAG).copy()
            : new CompoundTag();
        final CompoundTag deathBackup = wasDeath
            ? DEATH_BACKUPS.remove(original.getUUID())
            : null;
        final CompoundTag merged = mergeProgress(deathBackup, originalRoot);
        if (!merged.isEmpty()) {
            clone.getPersistentData().put(PLAYER_TAG, merged);
        }
    }

    public static void clearDeathBackups() {
        DEATH_BACKUPS.clear();
    }

    /**
     * Reads the player's current game mode to decide the reported magic level.
     */
    public static void syncBooks(final ServerPlayer player) {
        syncBooks(player, player.isCreative());
    }

    /**
     * Lets the caller pass the creative flag instead of reading the player's current mode.
     */
    public static void syncBooksForGameMode(
            final ServerPlayer player,
            final boolean creative
    ) {
        syncBooks(player, creative);
    }

    /**
     * Leaderboard sync runs first, then every Skills Book in the inventory is rewritten with
     * stored experience and spell state, then the skills and spellbook payloads are sent.
     */
    private static void syncBooks(final ServerPlayer player, final boolean creative) {
        com.alsavia.anotherscape.leaderboard.LeaderboardService.syncPlayer(player);
        // Experience is read once per skill and reused for each book and for the payload.
        final Map<String, Long> values = new HashMap<>();
        for (SkillsBookData.SkillEntry entry : SkillsBookData.SKILLS) {
            values.put(entry.id(), experience(player, entry.id()));
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            final ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.SKILLS_BOOK.get())) {
                SkillsBookData.ensureInitialized(stack);
                for (SkillsBookData.SkillEntry entry : SkillsBookData.SKILLS) {
                    SkillsBookData.setExperience(
                        stack,
                        entry.id(),
                        values.get(entry.id())
                    );
                }
                SkillsBookData.setSelectedCombatSpell(
                    stack,
                    selectedCombatSpell(player)
                );
                SkillsBookData.setActiveSpellBook(
                    stack,
                    activeSpellBook(player)
                );
            }
        }
        final CombatSpell selected = selectedCombatSpell(player);
        final SpellBookType activeBook = activeSpellBook(player);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
            player,
            new SkillsStatePayload(values, meleeTrainingSkill(player))
        );
        // Magic level sent is 99 in creative; otherwise the earned level adjusted by
        // SkillBoostEffect, the same value level(player, "magic") gives outside creative.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
            player,
            new SpellbookStatePayload(
                selected.id(),
                activeBook.id(),
                creative
                    ? 99
                    : SkillBoostEffect.effectiveLevel(player, "magic", earnedLevel(player, "magic"))
            )
        );
    }

    /**
     * All three ownership checks run before any item is given, and a book is given only when none
     * is in the inventory.
     */
    public static GuideBookGrant restoreGuideBooks(final ServerPlayer player) {
        final boolean adventurers = !owns(player, ModItems.ADVENTURERS_HANDBOOK.get());
        final boolean skills = !owns(player, ModItems.SKILLS_BOOK.get());
        final boolean npcTable = !owns(player, ModItems.NPC_LOOT_TABLE.get());
        if (adventurers) giveOrDrop(player, new ItemStack(ModItems.ADVENTURERS_HANDBOOK.get()));
        if (skills) giveOrDrop(player, new ItemStack(ModItems.SKILLS_BOOK.get()));
        if (npcTable) giveOrDrop(player, new ItemStack(ModItems.NPC_LOOT_TABLE.get()));
        syncBooks(player);
        return new GuideBookGrant(adventurers, skills, npcTable);
    }

    /**
     * Scans every slot of the player's inventory container for the item.
     */
    private static boolean owns(final Player player, final Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) return true;
        }
        return false;
    }

    /**
     * The book is given only when none is in the inventory, but the flag is set either way, so the
     * grant is not offered again.
     */
    private static void giveStarterBookOnce(
            final ServerPlayer player,
            final CompoundTag root
    ) {
        if (root.getBoolean(STARTER_BOOK_GRANTED_TAG)) return;

        boolean alreadyOwned = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            final ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.SKILLS_BOOK.get())) {
                alreadyOwned = true;
                break;
            }
        }

        if (!alreadyOwned) {
            final ItemStack book = new ItemStack(ModItems.SKILLS_BOOK.get());
            if (!player.getInventory().add(book)) {
                player.drop(book, false);
            }
        }

        root.putBoolean(STARTER_BOOK_GRANTED_TAG, true);
        player.getPersistentData().put(PLAYER_TAG, root);
    }

    private static void giveNpcLootTableOnce(
            final ServerPlayer player,
            final CompoundTag root
    ) {
        if (root.getBoolean(NPC_LOOT_TABLE_GRANTED_TAG)) return;

        boolean alreadyOwned = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.NPC_LOOT_TABLE.get())) {
                alreadyOwned = true;
                break;
            }
        }
        if (!alreadyOwned) {
            giveOrDrop(player, new ItemStack(ModItems.NPC_LOOT_TABLE.get()));
        }
        root.putBoolean(NPC_LOOT_TABLE_GRANTED_TAG, true);
        player.getPersistentData().put(PLAYER_TAG, root);
    }

    private static void giveAdventurersHandbookOnce(
            final ServerPlayer player,
            final CompoundTag root
    ) {
        if (root.getBoolean(ADVENTURERS_HANDBOOK_GRANTED_TAG)) return;
        if (!owns(player, ModItems.ADVENTURERS_HANDBOOK.get())) {
            giveOrDrop(player, new ItemStack(ModItems.ADVENTURERS_HANDBOOK.get()));
        }
        root.putBoolean(ADVENTURERS_HANDBOOK_GRANTED_TAG, true);
        player.getPersistentData().put(PLAYER_TAG, root);
    }

    /**
     * Golden tools, a dyed leather armour set, 16 trout and 5 escape crystals, given once per
     * player behind STARTER_KIT_GRANTED_TAG.
     */
    private static void giveStarterKitOnce(
            final ServerPlayer player,
            final CompoundTag root
    ) {
        if (root.getBoolean(STARTER_KIT_GRANTED_TAG)) return;
        giveOrDrop(player, new ItemStack(Items.GOLDEN_SWORD));
        giveOrDrop(player, new ItemStack(Items.GOLDEN_PICKAXE));
        giveOrDrop(player, new ItemStack(Items.GOLDEN_AXE));
        giveOrDrop(player, new ItemStack(Items.GOLDEN_SHOVEL));
        giveOrDrop(player, new ItemStack(Items.GOLDEN_HOE));
        // One random RGB colour shared by all four leather pieces so the set matches.
        final int color = net.minecraft.util.Mth.nextInt(
            player.getRandom(),
            0,
            0xFFFFFF
        );
        for (Item item : new Item[] {
            Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE,
            Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS
        }) {
            final ItemStack stack = new ItemStack(item);
            stack.set(
                net.minecraft.core.component.DataComponents.DYED_COLOR,
                new net.minecraft.world.item.component.DyedItemColor(
                    color,
                    true
                )
            );
            giveOrDrop(player, stack);
        }
        giveOrDrop(player, new ItemStack(
            com.alsavia.anotherscape.generated.OsrsGeneratedContent.TROUT.get(),
            16
        ));
        for (int i = 0; i < 5; i++) {
            giveOrDrop(player, new ItemStack(
                ModItems.ESCAPE_CRYSTAL.get()
            ));
        }
        root.putBoolean(STARTER_KIT_GRANTED_TAG, true);
        player.getPersistentData().put(PLAYER_TAG, root);
    }

    /**
     * Only players with the older Baron flag and no recorded choice are changed; their choice is
     * recorded as "baron".
     */
    private static void migrateLegacyStarterBaron(
            final ServerPlayer player,
            final CompoundTag root
    ) {
        if (!root.getBoolean(LEGACY_STARTER_BARON_GRANTED_TAG)
                || root.getBoolean(STARTER_PET_CHOSEN_TAG)) {
            return;
        }
        // Do not award the pet again; record the legacy flag as the
        // player's starter-pet choice.
        root.putBoolean(STARTER_PET_CHOSEN_TAG, true);
        root.putString(STARTER_PET_ID_TAG, "baron");
        player.getPersistentData().put(PLAYER_TAG, root);
    }

    /**
     * A choice is due only when none of three flags is set: the cracker-granted flag, the chosen
     * flag or the legacy Baron flag.
     */
    public static boolean needsStarterPetChoice(final net.minecraft.world.entity.player.Player player) {
        if (player == null) return false;
        final CompoundTag root = root(player);
        return !root.getBoolean(STARTER_CHRISTMAS_CRACKER_GRANTED_TAG)
            && !root.getBoolean(STARTER_PET_CHOSEN_TAG)
            && !root.getBoolean(LEGACY_STARTER_BARON_GRANTED_TAG);
    }

    /**
     * Opens the starter-pet choice menu when the player still has to choose
     * and has no other menu open.
     */
    public static void ensureStarterPetChoicePresented(final net.minecraft.server.level.ServerPlayer player) {
        // Does nothing while a container other than the player's own inventory menu is open.
        if (!needsStarterPetChoice(player)
                || player.containerMenu != player.inventoryMenu) {
            return;
        }
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
            (id, inventory, ignored) -> new StarterPetChoiceMenu(id, inventory),
            net.minecraft.network.chat.Component.literal("Choose Your Starter Pet")
        ));
    }

    /**
     * Slot 0 gives the Baron pet and slot 1 the Temple Guardian pet item, recorded as
     * "greatish_guardian"; any other slot, or a player with no pending choice, returns false and
     * gets nothing.
     */
    public static boolean chooseStarterPet(final ServerPlayer player, final int slot) {
        if (!needsStarterPetChoice(player) || slot != 0 && slot != 1) return false;

        final boolean guardian = slot == 1;
        final net.minecraft.world.item.Item item = guardian
            ? OsrsGeneratedContent.TEMPLE_GUARDIAN_PET_ITEM.get()
            : OsrsGeneratedContent.BARON_PET_ITEM.get();
        final ItemStack pet = BossPetItem.createReward(
            item,
            player.registryAccess()
        );
        giveOrDrop(player, pet);

        // The flag is written after the pet is given, so needsStarterPetChoice returns false on
        // any later call.
        final CompoundTag root = root(player);
        root.putBoolean(STARTER_PET_CHOSEN_TAG, true);
        root.putString(
            STARTER_PET_ID_TAG,
            guardian ? "greatish_guardian" : "baron"
        );
        player.getPersistentData().put(PLAYER_TAG, root);
        player.sendSystemMessage(Component.literal(
            "You chose "
                + (guardian ? "Greatish Guardian" : "Baron")
                + " as your starter pet!"
        ).withStyle(ChatFormatting.GOLD));
        player.serverLevel().sendParticles(
            net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
            player.getX(),
            player.getY() + 1.0,
            player.getZ(),
            18,
            0.6,
            0.8,
            0.6,
            0.05
        );
        player.serverLevel().playSound(
            null,
            player.blockPosition(),
            net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
            net.minecraft.sounds.SoundSource.PLAYERS,
            0.8F,
            1.15F
        );
        // Closes the choice menu once the pet is granted.
        player.closeContainer();
        return true;
    }

    /**
     * Tops the player up to two crackers, counting the legacy boolean as one. E.g. legacy flag set
     * and count 0 gives previouslyGranted = 1, so one cracker is given with the "additional"
     * message.
     */
    private static void giveStarterChristmasCrackerOnce(
            final ServerPlayer player,
            final CompoundTag root
    ) {
        final int legacyGranted = root.getBoolean(STARTER_CHRISTMAS_CRACKER_GRANTED_TAG) ? 1 : 0;
        final int previouslyGranted = Math.max(
            root.getInt(STARTER_CHRISTMAS_CRACKERS_GRANTED_COUNT_TAG),
            legacyGranted
        );
        // Players already at two get nothing and no message.
        if (previouslyGranted >= 2) return;

        final int toGrant = 2 - previouslyGranted;
        for (int i = 0; i < toGrant; i++) {
            giveOrDrop(player, new ItemStack(
                PartyHatItems.CHRISTMAS_CRACKER.get()
            ));
        }
        // Both the legacy flag and the count are written so either check sees the grant as
        // complete.
        root.putBoolean(STARTER_CHRISTMAS_CRACKER_GRANTED_TAG, true);
        root.putInt(STARTER_CHRISTMAS_CRACKERS_GRANTED_COUNT_TAG, 2);
        player.getPersistentData().put(PLAYER_TAG, root);
        player.sendSystemMessage(Component.literal(
            toGrant == 1
                ? "You received one additional Christmas Cracker! Each player now receives two as their spawn reward."
                : "You received two Christmas Crackers as your spawn reward!"
        ).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Tries the inventory first and drops the stack at the player's position when it cannot be
     * added.
     */
    private static void giveOrDrop(final ServerPlayer player, final ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }


    /**
     * Uses earned levels, so creative mode and boosts do not count; every skill in
     * SkillsBookData.SKILLS must be at least 99.
     */
    public static boolean hasMaxedSkills(final Player player) {
        if (player == null) {
            return false;
        }

        for (SkillsBookData.SkillEntry entry : SkillsBookData.SKILLS) {
            if (earnedLevel(player, entry.id()) < 99) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decides through SkillCapeEligibilityPolicy using the base level of the cape's skill (0 for
     * an unknown cape) and the carried coins; the registry check runs before any spending so coins
     * are only taken when the item exists.
     */
    public static boolean purchaseSkillCape(
            final ServerPlayer player,
            final String skillId
    ) {
        final java.util.Optional<SkillCapeCatalog.SkillCape> cape =
            SkillCapeCatalog.forSkill(skillId);
        // baseLevel is used, so creative players count as level 99.
        final int elevelLevel = cape.isEmpty()
            ? 0
            : baseLevel(player, cape.get().skillId());
        final SkillCapeEligibilityPolicy.PurchaseDecision decision =
            SkillCapeEligibilityPolicy.evaluatePurchase(
                skillId,
                elevelLevel,
                CoinPouchData.carried(player)
            );
        if (decision == SkillCapeEligibilityPolicy.PurchaseDecision.UNKNOWN_CAPE) {
            player.sendSystemMessage(Component.literal("That skill cape does not exist.")
                .withStyle(ChatFormatting.RED));
            return false;
        }
        if (decision == SkillCapeEligibilityPolicy.PurchaseDecision.LEVEL_REQUIRED) {
            player.sendSystemMessage(Component.literal(
                "You need level 99 " + cape.get().displayName().replace(" cape", "")
                    + " to buy this cape."
            ).withStyle(ChatFormatting.RED));
            return false;
        }

        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            cape.get().itemId()
        );
        final Item item = BuiltInRegistries.ITEM.get(id);
        // A missing id resolves to the registry's default item, whose key differs from id; the
        // mismatch marks an unregistered cape.
        if (!id.equals(BuiltInRegistries.ITEM.getKey(item))) {
            player.sendSystemMessage(Component.literal("This skill cape is not registered.")
                .withStyle(ChatFormatting.RED));
            return false;
        }

        // An INSUFFICIENT_FUNDS decision short-circuits before spendCarried; otherwise the coins
        // are spent here, and a failed spend also rejects the purchase.
        if (decision == SkillCapeEligibilityPolicy.PurchaseDecision.INSUFFICIENT_FUNDS
                || !CoinPouchData.spendCarried(player, MAX_CAPE_PRICE)) {
            player.sendSystemMessage(Component.literal(
                "You need 99,000 carried GP to buy " + cape.get().displayName() + "."
            ).withStyle(ChatFormatting.RED));
            return false;
        }

        // Given through SkillCapeAccessEvents.giveOrDropOwned instead of the local giveOrDrop.
        SkillCapeAccessEvents.giveOrDropOwned(player, new ItemStack(item));
        player.sendSystemMessage(Component.literal(
            "Purchased " + cape.get().displayName() + " for 99,000 GP."
        ).withStyle(ChatFormatting.GOLD));
        player.serverLevel().playSound(
            null,
            player.blockPosition(),
            SoundEvents.PLAYER_LEVELUP,
            SoundSource.PLAYERS,
            0.8F,
            1.2F
        );
        return true;
    }

    /**
     * Creative players skip the level check but still pay MAX_CAPE_PRICE from carried coins.
     */
    public static boolean purchaseMaxCape(final ServerPlayer player) {
        if (!player.isCreative() && !hasMaxedSkills(player)) {
            player.sendSystemMessage(Component.literal(
                "Every skill must be level 99 before you can buy a Max cape."
            ).withStyle(ChatFormatting.RED));
            return false;
        }

        if (!CoinPouchData.spendCarried(player, MAX_CAPE_PRICE)) {
            player.sendSystemMessage(Component.literal(
                "You need 99,000 carried GP to buy a Max cape."
            ).withStyle(ChatFormatting.RED));
            return false;
        }

        giveOrDrop(player, new ItemStack(OsrsGeneratedContent.MAX_CAPE.get()));
        player.sendSystemMessage(Component.literal(
            "Purchased a Max cape for 99,000 GP."
        ).withStyle(ChatFormatting.GOLD));

        player.serverLevel().playSound(
            null,
            player.blockPosition(),
            SoundEvents.PLAYER_LEVELUP,
            SoundSource.PLAYERS,
            0.8F,
            1.2F
        );
        return true;
    }

    /**
     * Sends the server-wide unlock announcement once per player, the first time every skill is at
     * 99.
     */
    private static void announceMaxCapeUnlockIfEligible(final ServerPlayer player) {
        final CompoundTag root = root(player);
        if (root.getBoolean(MAX_CAPE_UNLOCK_ANNOUNCED_TAG)
                || !hasMaxedSkills(player)) {
            return;
        }

        // The flag is set before the legacy check, so players with the older max-cape flag are
        // marked announced without the broadcast.
        root.putBoolean(MAX_CAPE_UNLOCK_ANNOUNCED_TAG, true);
        player.getPersistentData().put(PLAYER_TAG, root);
        if (root.getBoolean(LEGACY_MAX_CAPE_GRANTED_TAG)) {
            return;
        }

        final Component message = Component.literal(
            player.getGameProfile().getName()
                + " has fully maxed the Skills Book and unlocked the 99,000 GP Max cape purchase!"
        ).withStyle(ChatFormatting.GOLD);
        // Broadcast to every player on the server, followed by particles and a sound at the
        // unlocking player's position.
        player.server.getPlayerList().broadcastSystemMessage(message, false);
        player.serverLevel().sendParticles(
            net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
            player.getX(),
            player.getY() + 1.0,
            player.getZ(),
            80,
            1.1,
            1.2,
            1.1,
            0.12
        );
        player.serverLevel().sendParticles(
            net.minecraft.core.particles.ParticleTypes.FIREWORK,
            player.getX(),
            player.getY() + 1.0,
            player.getZ(),
            60,
            1.0,
            1.0,
            1.0,
            0.08
        );
        player.serverLevel().playSound(
            null,
            player.blockPosition(),
            SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
            SoundSource.PLAYERS,
            1.0F,
            1.0F
        );
    }

    /**
     * Maps the effective level, boosts included, through SkillBenefits.scaledBonus.
     */
    public static double scaledBonus(
            final Player player,
            final String skillId,
            final double maxBonus
    ) {
        final int level = level(player, skillId);
        return SkillBenefits.scaledBonus(level, maxBonus);
    }

    /**
     * Returns the same value as scaledBonus for the given maximum.
     */
    public static double chance(
            final Player player,
            final String skillId,
            final double maxChance
    ) {
        return scaledBonus(player, skillId, maxChance);
    }

    /**
     * Returns the stored compound when present, else a new tag not attached to the player; writers
     * must put it back under PLAYER_TAG.
     */
    private static CompoundTag root(final Player player) {
        final CompoundTag persistent = player.getPersistentData();
        return persistent.contains(PLAYER_TAG)
            ? persistent.getCompound(PLAYER_TAG)
            : new CompoundTag();
    }

    /**
     * Consumes the player's backup entry, if any, and merges it with the current progress.
     */
    private static void restoreDeathBackup(final ServerPlayer player) {
        final CompoundTag backup = DEATH_BACKUPS.remove(player.getUUID());
        if (backup == null) return;

        final CompoundTag merged = mergeProgress(backup, root(player));
        if (!merged.isEmpty()) {
            player.getPersistentData().put(PLAYER_TAG, merged);
        }
    }

    /**
     * Starts from the preserved tag and overlays the current tag, so current values win on shared
     * keys; then per skill the higher experience is kept, as is the higher cracker count. E.g.
     * preserved attack 5000 and current attack 0 merge to 5000. The result is always marked
     * initialized.
     */
    private static CompoundTag mergeProgress(
            final CompoundTag preserved,
            final CompoundTag current
    ) {
        // With nothing preserved the current tag is just copied, or an empty tag is returned when
        // it is null.
        if (preserved == null || preserved.isEmpty()) {
            return current == null ? new CompoundTag() : current.copy();
        }

        final CompoundTag merged = preserved.copy();
        if (current != null && !current.isEmpty()) {
            merged.merge(current.copy());
        }

        // Keep the higher experience of the backup and the current data for each skill.
        final CompoundTag experience = new CompoundTag();
        final CompoundTag preservedExperience = preserved.getCompound(EXPERIENCE_TAG);
        final CompoundTag currentExperience = current == null
            ? new CompoundTag()
            : current.getCompound(EXPERIENCE_TAG);
        // Only ids in SkillsBookData.SKILLS reach the merged experience; any other key in either
        // experience tag is dropped.
        for (SkillsBookData.SkillEntry entry : SkillsBookData.SKILLS) {
            experience.putLong(entry.id(), Math.max(
                preservedExperience.getLong(entry.id()),
                currentExperience.getLong(entry.id())
            ));
        }
        merged.put(EXPERIENCE_TAG, experience);
        merged.putInt(
            STARTER_CHRISTMAS_CRACKERS_GRANTED_COUNT_TAG,
            Math.max(
                preserved.getInt(STARTER_CHRISTMAS_CRACKERS_GRANTED_COUNT_TAG),
                current == null
                    ? 0
                    : current.getInt(STARTER_CHRISTMAS_CRACKERS_GRANTED_COUNT_TAG)
            )
        );
        merged.putBoolean(INITIALIZED_TAG, true);
        return merged;
    }

    /**
     * Maps the alias "digger" to "archaeology"; any other id, null included, passes through
     * unchanged.
     */
    private static String normalize(final String skillId) {
        return "digger".equals(skillId)
            ? "archaeology"
            : skillId;
    }

    /**
     * Creative players read as combat 126.
     */
    public static int combatLevel(final Player player) {
        return player != null && player.isCreative()
            ? 126
            : earnedCombatLevel(player);
    }

    private static boolean isCombatRating(final String skillId) {
        return "combat".equals(skillId);
    }

    /**
     * Combat rating from the earned, unboosted levels of the seven combat skills.
     */
    private static int earnedCombatLevel(final Player player) {
        return OsrsCombatLevel.calculate(
            earnedLevel(player, "attack"),
            earnedLevel(player, "strength"),
            earnedLevel(player, "defence"),
            earnedLevel(player, "hitpoints"),
            earnedLevel(player, "ranged"),
            earnedLevel(player, "magic"),
            earnedLevel(player, "prayer")
        );
    }

    /**
     * Uses the SKILLS title for a known id; otherwise underscores become spaces and the first
     * letter is capitalised, e.g. "wood_cutting" becomes "Wood cutting", and an empty id gives
     * "Skill".
     */
    private static String displayName(final String id) {
        for (SkillsBookData.SkillEntry entry : SkillsBookData.SKILLS) {
            if (entry.id().equals(id)) return entry.title();
        }
        final String text = id.replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
        return text.isEmpty()
            ? "Skill"
            : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

}
