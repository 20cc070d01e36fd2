/*
 * Keeps per-skill levels and experience, the chosen combat spell and the active spellbook inside
 * one compound in an item stack's custom data component. Every read copies the stack's custom data
 * and takes the root compound from that copy. Every write edits a copy and sets the whole
 * component back on the stack, so keys outside the root compound survive each write. Level and XP
 * are tied by the experienceForLevel curve: writers take a level and derive its threshold XP, or
 * take XP and derive the level, then store both. ensureInitialized repairs a stack, and
 * addExperience runs it before reading. The legacy digger id is read as archaeology by the lookups
 * and migrated by ensureInitialized.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.magic.CombatSpell;
import com.alsavia.anotherscape.magic.SpellBookType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Stores levels and experience for every AnotherScape skill in a skills book's custom data. */
public final class SkillsBookData {
    /**
     * Floor enforced by clampLevel on every level that is read or written.
     */
    public static final int MIN_LEVEL = 1;
    /**
     * Cap enforced by clampLevel. experienceForLevel(MAX_LEVEL) also serves as the XP cap for
     * every experience writer, and with this curve it is 13,034,431.
     */
    public static final int MAX_LEVEL = 99;
    /**
     * Key of the compound inside the stack's custom data that holds all skills-book state, so
     * other custom data on the same item is left alone.
     */
    private static final String ROOT_TAG = "AnotherscapeSkillsBook";
    /**
     * Levels and Experience are sub-compounds keyed by skill id, holding int levels and long XP
     * respectively.
     */
    private static final String LEVELS_TAG = "Levels";
    private static final String EXPERIENCE_TAG = "Experience";
    /**
     * Holds a CombatSpell id string; ids that do not resolve read as CombatSpell.DEFAULT.
     */
    private static final String SELECTED_SPELL_TAG = "SelectedCombatSpell";
    /**
     * Holds a SpellBookType id; when it does not resolve, activeSpellBook falls back to the
     * selected spell's book.
     */
    private static final String ACTIVE_SPELLBOOK_TAG = "ActiveSpellbook";
    /**
     * Old id for archaeology. normalizeSkillId maps it on lookup, and ensureInitialized moves its
     * stored values under archaeology and deletes it.
     */
    private static final String LEGACY_DIGGER_ID = "digger";

    /** Ordered skill catalogue. */
    public static final List<SkillEntry> SKILLS = List.of(
            new SkillEntry("attack", "Attack",
                    "Select Attack under Melee training in this book to earn Attack XP from melee hits. Attack and Strength each add up to 10% melee damage at level 99.",
                    "Choose Attack, Strength or Defence in the Melee training buttons. Melee hits train only your chosen skill, plus Hitpoints. Your choice is saved; browsing skill pages does not change it. Attack is the default. Both damage skills together grant +20% melee damage at 99, or +12% in PvP."),
            new SkillEntry("defence", "Defence",
                    "Taking damage or selecting Defence for melee training earns Defence XP. Defence reduces incoming damage by up to 12% at level 99.",
                    "Choose Defence, then fight with a melee weapon. Melee hits train Defence and Hitpoints until you select Attack or Strength. Taking damage grants 1 XP per damage point in both Defence and Hitpoints, regardless of your melee training choice. Higher Defence makes you more resilient in every encounter."),
            new SkillEntry("strength", "Strength",
                    "Select Strength under Melee training in this book to earn Strength XP from melee hits. Strength adds up to 10% melee damage at level 99.",
                    "Choose Strength, then fight with a melee weapon. Melee hits train Strength and Hitpoints until you choose another melee skill. Attack and Strength damage bonuses add together; each contributes up to +6% in PvP. Progression shows boost milestones."),
            new SkillEntry("hitpoints", "Hitpoints",
                    "Taking and dealing damage trains Hitpoints; level 99 grants 6 bonus hearts.",
                    "Stay active in combat. Maximum health scales steadily with Hitpoints level. Progression shows the total extra hearts at each milestone."),
            new SkillEntry("ranged", "Ranged",
                    "Projectile hits gain Ranged XP and deal up to 20% more damage at level 99.",
                    "Use bows, crossbows, and other projectile weapons. Distance combat directly trains and benefits from Ranged."),
            new SkillEntry("magic", "Magic",
                    "Casting spells gains Magic XP, with extra XP based on hit damage. Magic deals up to 20% more damage at level 99.",
                    "Cast rune spells or use AnotherScape spell weapons to earn at least 5 Magic XP per cast, even when you miss. Stronger Magic increases their damage."),
            new SkillEntry("prayer", "Prayer",
                    "Prayer unlocks draining combat buffs and increases experience-orb value by up to 25% at level 99.",
                    "Right-click bones to bury them or demonic ashes to scatter them for Prayer XP. Open Prayers from this book to activate buffs, and pray at an altar in Gielinor to restore points."),
            new SkillEntry("cooking", "Cooking",
                    "Cooking levels unlock different foods; collecting cooked food grants XP and can create an extra serving.",
                    "Use the food unlock list for required levels. Open furnaces, smokers or the Estate Triple Range to set their operator; campfires check Cooking when you add food. Higher Cooking improves the extra-serving chance. Furnaces and smokers award XP on collection; campfires and ranges award the online cook on completion."),
            new SkillEntry("woodcutting", "Woodcutting",
                    "Chopping logs grants XP, bonus logs and stronger tool benefits.",
                    "Axes gain reach, breaking speed and durability savings with Woodcutting. Skilled Axeman unlocks at 50, sometimes chopping connected matching blocks; sneak to disable."),
            new SkillEntry("fletching", "Fletching",
                    "Crafting arrows, bolts, bows, and similar ammunition grants Fletching XP.",
                    "Craft ranged ammunition and weapons to train Fletching. Imported Old School RuneScape Fletching XP is preserved exactly."),
            new SkillEntry("fishing", "Fishing",
                    "Gielinor fishing spots require OSRS Fishing levels and matching tools. Rod catches can yield an extra catch.",
                    "Right-click a spot to inspect its unlocks; left-click with the matching gear to fish. Progression lists every supported spot catch, tool and location: shrimps 1, trout 20, lobster 40, swordfish 50, monkfish 62, shark 76, anglerfish 82, dark crab 85 and sacred eel 87. Mixed spots only award fish unlocked by your current effective Fishing level. Temporary Fishing boosts count. AnotherScape uses its existing tools and catch XP; OSRS quest and secondary-skill gates are not added."),
            new SkillEntry("firemaking", "Firemaking",
                    "Burn OSRS log fuel for full XP, or load a campfire for AFK training at 75% XP.",
                    "Open your furnace, smoker, blast furnace or Estate Triple Range before adding log fuel. Each consumed OSRS log grants full Firemaking XP to its online operator; coal and other non-log fuels grant none. Right-click a campfire with logs to queue one stack: it burns one log every 5 seconds for 75% XP and no items while lit and you are online. The same log levels apply. Lighting fires and placing campfires still trains Firemaking."),
            new SkillEntry("crafting", "Crafting",
                    "Crafting levels unlock OSRS gems, jewellery and assembled items.",
                    "Check the unlock list before crafting. Locked results cannot be taken or shift-clicked; ingredients stay in the grid. Higher Crafting gives up to a 25% chance to return one eligible ingredient."),
            new SkillEntry("smithing", "Smithing",
                    "Smithing levels unlock OSRS bars, armour and weapons you can make.",
                    "Check the metal and equipment unlocks in the guide. Copper, tin, iron, silver and gold ores smelt in 10 seconds in a furnace or 5 seconds in a Minecraft blast furnace. Other bars use their crafting recipes. Requirements apply to crafting grids and smelting stations, including automated inputs. Higher Smithing can duplicate smelted metal and reduces component-repair XP costs."),
            new SkillEntry("mining", "Mining",
                    "Mining stone and ores grants XP, bonus ore drops and stronger tool benefits.",
                    "Pickaxes gain reach, breaking speed and durability savings with Mining. Vein Miner unlocks at 50, sometimes mining connected matching blocks; sneak to disable."),
            new SkillEntry("herblore", "Herblore",
                    "OSRS potions require Herblore levels and award potion-specific XP; every Minecraft potion stays available at level 1.",
                    "Open a brewing stand to claim it as the active brewer. OSRS potion requirements range from level 3 to 90, while Minecraft potions always require level 1. Each completed bottle grants the XP shown in its tooltip; from level 41, a freshly brewed potion can rarely gain one extra effect tier."),
            new SkillEntry("agility", "Agility",
                    "Clear obstacles and complete laps for Agility XP and marks of grace.",
                    "In Gielinor, right-click rooftop obstacles in order for small XP drops and a larger finish drop. Each rooftop course has an Agility requirement; see its guide entry for levels, rewards and the entrance. At the Spawn Hub, right-click the start wall, land on every coloured platform, then return to the first platform. Falling to the ground resets the hub lap. Use /agility for hub records. Normal travel still trains Agility; levels 87 and 99 improve jumps outside the course."),
            new SkillEntry("thieving", "Thieving",
                    "AFK at market stalls for slower XP, or actively pickpocket NPCs for faster training. Your level adds up to +50 percentage points to pickpocket success at level 99.",
                    "Right-click a supported OSRS market stall once to start stealing every 4 seconds. Each theft awards half the XP of a pickpocket target available at that stall's required level, plus the existing 20-400 GP and item loot. Higher-level stalls give better XP; low-level stalls do not scale with your level. Move, sneak, take damage or interact elsewhere to stop. Item-loot stalls stop when the loot will not fit. Shift-right-click a Thieving NPC for double pickpocket GP and XP, with attempts spaced 0.8 seconds apart. All thieving shares that minimum attempt delay. Getting caught briefly damages you and blocks all thieving for two seconds. An equipped dodgy necklace has 10 charges and a 25% chance to prevent both penalties, consuming one charge when it saves you. Higher NPC tiers retain their level requirements and lower base rates; the level bonus scales from +0% at level 1 to its +50% cap at level 99. At level 99, NPCs requiring level 89 or less have at least a 99.5% success chance."),
            new SkillEntry("slayer", "Slayer",
                    "Killing hostile AnotherScape monsters grants XP and up to 20% bonus damage.",
                    "Hunt Slayer monsters in towers, corridors, rooms, and raids. Every hostile AnotherScape kill advances the skill."),
            new SkillEntry("farming", "Farming",
                    "Planting crops, sugar cane, and tree saplings grants XP; harvesting mature crops grants XP and can add a bonus crop drop.",
                    "Plant crops, sugar cane, or any tree sapling to train Farming. Herb seeds come from grass and grow on plain dirt or vanilla farmland outside the OSRS world. Imported OSRS herb patches are scenery only."),
            new SkillEntry("runecrafting", "Runecrafting",
                    "Unlock different runes as your Runecrafting level rises.",
                    "Use essence on an unlocked rune altar beneath World Spawn, or craft unlocked rune recipes. Open the guide for each rune's required level. Crafting runes or essence at a grid can return one ingredient."),
            new SkillEntry("hunter", "Hunter",
                    "Catch level-appropriate creatures for XP and loot, and investigate Hunter Guild rumours for extra rewards.",
                    "Progression lists all 37 ordinary Hunter creatures, their level requirements, tools and habitats, plus all 12 impling tiers. Birds need a Bird Snare; lizards and salamanders need a Lizard Net; butterflies and moths need a Butterfly Net and an empty Butterfly Jar; other ordinary animals can be caught empty-handed. Implings need a Butterfly Net and an empty Impling Jar. Rumours unlock at earned Hunter 46/57/72/91: Gilman; Cervus or Ornus; Aco or Teco; Wolf. Hunt the assigned creature until its rare part is found, then return to that master for XP, coins and a baby chinchompa pet roll. Each master remembers your rumour when you switch. Use /task to check progress; Verity tracks completions and repeat settings, and Apatura explains the guild. All guild staff and Aleck's supplies are available at World Spawn. Implings do not count toward rumours."),
            new SkillEntry("construction", "Construction",
                    "Placing crafted building blocks grants XP and unlocks stronger boats and ship fittings.",
                    "Place planks, bricks, glass, walls, stairs, and other building blocks. Craft a raft and helm at level 1, a skiff at level 15, or a sloop at level 50 in Construction and Sailing. Install cache-based sails, cargo holds, salvaging hooks, and cannons."),
            new SkillEntry("sailing", "Sailing",
                    "Boat travel and swimming train Sailing; levels unlock stronger boats and ship fittings.",
                    "Travel by boat or swim. Sailing scales swim speed and boat momentum up to +100%. Rafts require level 1 skiffs require level 15, and sloops require level 50 in Sailing and Construction. Use the Sail, Cargo, and Salvage keys while aboard. Rafts hold one optional utility, skiffs three, and sloops five. Sailing hulls float at the waterline and resurface when submerged."),
            new SkillEntry("archaeology", "Archaeologist",
                    "AnotherScape-only excavation progress starts at level 1 and can uncover buried materials and treasure.",
                    "Excavate dirt, sand, gravel, clay, and ancient-looking blocks with a shovel. This local skill is deliberately separate from the Old School RuneScape account profile."));

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private SkillsBookData() {}

    /** Creates the full map for a fresh skills book, with every skill at level one. */
    public static Map<String, Integer> defaultLevels() {
        // toMap into a LinkedHashMap keeps catalogue order. The merge function keeps the first
        // entry if two catalogue entries shared an id. The result is wrapped unmodifiable, so
        // callers must copy it before editing.
        return SKILLS.stream().collect(Collectors.collectingAndThen(Collectors.toMap(
                SkillEntry::id,
                id -> MIN_LEVEL,
                (left, right) -> left,
                LinkedHashMap::new), Collections::unmodifiableMap));
    }

    /**
     * Zero-XP counterpart of defaultLevels, in the same order and also unmodifiable; zero matches
     * level one because experienceForLevel(1) is 0.
     */
    public static Map<String, Long> defaultExperience() {
        return SKILLS.stream().collect(Collectors.collectingAndThen(Collectors.toMap(
                SkillEntry::id,
                id -> 0L,
                (left, right) -> left,
                LinkedHashMap::new), Collections::unmodifiableMap));
    }

    /** Returns a complete ordered level map; absent or malformed values default to level one. */
    public static Map<String, Integer> levels(ItemStack stack) {
        // getCompound yields an empty compound when Levels is missing, so an untouched stack reads
        // as all level one without any write.
        CompoundTag storedLevels = rootTag(stack).getCompound(LEVELS_TAG);
        // Per skill: the stored value if present, else the legacy digger value for archaeology,
        // else MIN_LEVEL. clampLevel then folds out-of-range values, so a stored 150 reads as 99
        // and a stored 0 reads as 1.
        return SKILLS.stream().collect(Collectors.collectingAndThen(Collectors.toMap(
                SkillEntry::id,
                skill -> clampLevel(storedLevels.contains(skill.id())
                        ? storedLevels.getInt(skill.id())
                        : ("archaeology".equals(skill.id()) && storedLevels.contains(LEGACY_DIGGER_ID)
                        ? storedLevels.getInt(LEGACY_DIGGER_ID)
                        : MIN_LEVEL)),
                (left, right) -> left,
                LinkedHashMap::new), Collections::unmodifiableMap));
    }

    /**
     * Turns any id-to-level map into a complete, catalogue-ordered map. Ids outside the catalogue
     * are dropped, missing skills become level one, archaeology takes a digger entry when it has
     * none of its own, and every value is clamped. Example: {attack=120, digger=7} gives attack
     * 99, archaeology 7 and 1 for the rest.
     */
    public static Map<String, Integer> normalizedLevels(Map<String, Integer> source) {
        return SKILLS.stream().collect(Collectors.collectingAndThen(Collectors.toMap(
                SkillEntry::id,
                skill -> clampLevel(source.getOrDefault(skill.id(),
                        "archaeology".equals(skill.id())
                                ? source.getOrDefault(LEGACY_DIGGER_ID, MIN_LEVEL)
                                : MIN_LEVEL)),
                (left, right) -> left,
                LinkedHashMap::new), Collections::unmodifiableMap));
    }

    /**
     * Collects experience(stack, id) for each skill in catalogue order, so a skill with no stored
     * XP reports its stored level's threshold rather than zero. The stack's data is copied again
     * for each skill.
     */
    public static Map<String, Long> experiences(ItemStack stack) {
        return SKILLS.stream().collect(Collectors.collectingAndThen(Collectors.toMap(
                SkillEntry::id,
                skill -> experience(stack, skill.id()),
                (left, right) -> left,
                LinkedHashMap::new), Collections::unmodifiableMap));
    }

    /**
     * XP counterpart of normalizedLevels: missing skills get 0, archaeology may inherit digger XP,
     * and each value is clamped into 0 through the level-99 threshold. Levels are not consulted,
     * so the result can disagree with a separately normalized level map.
     */
    public static Map<String, Long> normalizedExperience(Map<String, Long> source) {
        // Computed once here instead of once per skill, since each call sums 98 terms.
        long maximum = experienceForLevel(MAX_LEVEL);
        return SKILLS.stream().collect(Collectors.collectingAndThen(Collectors.toMap(
                SkillEntry::id,
                skill -> Math.max(0L, Math.min(maximum, source.getOrDefault(skill.id(),
                        "archaeology".equals(skill.id()) ? source.getOrDefault(LEGACY_DIGGER_ID, 0L) : 0L))),
                (left, right) -> left,
                LinkedHashMap::new), Collections::unmodifiableMap));
    }

    /** Returns one skill's level, defaulting absent or malformed values to level one. */
    public static int level(ItemStack stack, String id) {
        // Map the legacy id first so a lookup by digger returns archaeology's level.
        String canonicalId = normalizeSkillId(id);
        // Unknown ids return level one without building the full map.
        if (!isKnownSkill(canonicalId)) return MIN_LEVEL;
        // levels already applies the digger fallback and clamping, so for catalogue ids the
        // default here is not reached.
        return levels(stack).getOrDefault(canonicalId, MIN_LEVEL);
    }

    /**
     * Returns a skill's stored XP, floored at zero. Unknown ids give 0. A skill with a level but
     * no XP entry reports the minimum XP of that level; a stored level 3 with no XP reads as 174.
     */
    public static long experience(ItemStack stack, String id) {
        String canonicalId = normalizeSkillId(id);
        if (!isKnownSkill(canonicalId)) return 0L;
        CompoundTag root = rootTag(stack);
        CompoundTag experience = root.getCompound(EXPERIENCE_TAG);
        // A stored value wins even if it disagrees with the stored level; negative values read as
        // 0.
        if (experience.contains(canonicalId)) return Math.max(0L, experience.getLong(canonicalId));
        // Fall back to XP saved under the legacy Digger id.
        if ("archaeology".equals(canonicalId) && experience.contains(LEGACY_DIGGER_ID)) {
            return Math.max(0L, experience.getLong(LEGACY_DIGGER_ID));
        }
        // With no XP stored, derive it from the level so XP-based callers such as addExperience
        // start from the right threshold.
        return experienceForLevel(level(stack, canonicalId));
    }

    /** Migrates legacy data, drops unknown skills and clamps damaged values, writing back only on change. */
    public static void ensureInitialized(ItemStack stack) {
        // Empty stacks are never written to.
        if (stack.isEmpty()) return;
        // copyTag gives a separate copy, so the edits below reach the stack only through the
        // stack.set at the end.
        CompoundTag customTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Each missing level of nesting is replaced by a new compound, so the steps below can edit
        // without further checks.
        CompoundTag root = customTag.contains(ROOT_TAG) ? customTag.getCompound(ROOT_TAG) : new CompoundTag();
        CompoundTag levels = root.contains(LEVELS_TAG) ? root.getCompound(LEVELS_TAG) : new CompoundTag();
        CompoundTag experience = root.contains(EXPERIENCE_TAG) ? root.getCompound(EXPERIENCE_TAG) : new CompoundTag();
        // A missing root, Levels or Experience compound forces a write even if every later check
        // passes, so a fresh book gets its full maps stored on the first call.
        boolean changed = !customTag.contains(ROOT_TAG) || !root.contains(LEVELS_TAG) || !root.contains(EXPERIENCE_TAG);
        // Any stored id that does not name a known spell becomes CombatSpell.DEFAULT, and that id
        // is written back.
        CombatSpell spell = CombatSpell.byId(root.getString(SELECTED_SPELL_TAG)).orElse(CombatSpell.DEFAULT);
        if (!spell.id().equals(root.getString(SELECTED_SPELL_TAG))) {
            root.putString(SELECTED_SPELL_TAG, spell.id());
            changed = true;
        }
        // Migrate before deleting. Digger values are copied to archaeology only when archaeology
        // has no entry of its own, so an existing archaeology value is kept.
        if (!levels.contains("archaeology") && levels.contains(LEGACY_DIGGER_ID)) {
            levels.putInt("archaeology", clampLevel(levels.getInt(LEGACY_DIGGER_ID)));
            changed = true;
        }
        if (!experience.contains("archaeology") && experience.contains(LEGACY_DIGGER_ID)) {
            experience.putLong("archaeology", Math.max(0L, experience.getLong(LEGACY_DIGGER_ID)));
            changed = true;
        }
        // Digger keys are removed whether or not they were copied, leaving only catalogue ids in
        // both compounds.
        if (levels.contains(LEGACY_DIGGER_ID)) {
            levels.remove(LEGACY_DIGGER_ID);
            changed = true;
        }
        if (experience.contains(LEGACY_DIGGER_ID)) {
            experience.remove(LEGACY_DIGGER_ID);
            changed = true;
        }
        // Iterate a snapshot of the keys so removals inside the loop do not modify the set being
        // iterated.
        for (String key : List.copyOf(levels.getAllKeys())) {
            if (!isKnownSkill(key)) {
                levels.remove(key);
                changed = true;
            }
        }
        for (String key : List.copyOf(experience.getAllKeys())) {
            if (!isKnownSkill(key)) {
                experience.remove(key);
                changed = true;
            }
        }
        // Repair each catalogue skill so level and XP agree: clamp the level, lift XP to at least
        // that level's threshold and cap it at the level-99 threshold, then raise the level to
        // what the XP earns. The level is never lowered to match the XP.
        for (SkillEntry skill : SKILLS) {
            // A missing level starts at MIN_LEVEL. A wrongly typed entry reads as 0, clamps to 1
            // and is rewritten.
            int oldLevel = levels.contains(skill.id()) ? levels.getInt(skill.id()) : MIN_LEVEL;
            int newLevel = clampLevel(oldLevel);
            // Missing XP is seeded from the clamped level's threshold; the contains check below
            // still forces it to be written.
            long oldXp = experience.contains(skill.id())
                    ? Math.max(0L, experience.getLong(skill.id()))
                    : experienceForLevel(newLevel);
            // Example: level 5 with 0 XP becomes 388 XP, the level-5 threshold. Level 1 with 200
            // XP keeps 200 and is raised to level 3 on the next line, because 174 <= 200 < 276.
            long newXp = Math.max(experienceForLevel(newLevel),
                    Math.min(experienceForLevel(MAX_LEVEL), oldXp));
            newLevel = Math.max(newLevel, levelForExperience(newXp));
            // oldLevel is the raw stored value, so an out-of-range entry such as 0 or 150 differs
            // from its clamped value and is rewritten.
            if (!levels.contains(skill.id()) || oldLevel != newLevel) {
                levels.putInt(skill.id(), newLevel);
                changed = true;
            }
            if (!experience.contains(skill.id()) || oldXp != newXp) {
                experience.putLong(skill.id(), newXp);
                changed = true;
            }
        }
        // Write only when something changed, so a repeat call on an already repaired stack leaves
        // the component untouched.
        if (changed) {
            // Put the edited compounds back explicitly, because they may be new instances created
            // above rather than children of root.
            root.put(LEVELS_TAG, levels);
            root.put(EXPERIENCE_TAG, experience);
            customTag.put(ROOT_TAG, root);
            // Setting a new CustomData is what publishes the change; the copied tags are not
            // attached to the stack.
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customTag));
        }
    }

    /**
     * Sets a skill to the requested level, clamped to 1-99, and resets its XP to that level's
     * threshold, discarding progress within the level. Example: 120 stores level 99 and 13,034,431
     * XP. Unknown ids and empty stacks are ignored.
     */
    public static void setLevel(ItemStack stack, String id, int requestedLevel) {
        String skillId = normalizeSkillId(id);
        if (stack.isEmpty() || !isKnownSkill(skillId)) return;
        int level = clampLevel(requestedLevel);
        writeProgress(stack, skillId, level, experienceForLevel(level));
    }

    /** Adds experience and returns how many whole levels were gained. */
    public static int addExperience(ItemStack stack, String id, long amount) {
        // Non-positive amounts, empty stacks and unknown ids change nothing and report zero levels
        // gained.
        String skillId = normalizeSkillId(id);
        if (stack.isEmpty() || amount <= 0L || !isKnownSkill(skillId)) return 0;
        // Repair first so the level and XP read below agree; otherwise a damaged stack could
        // report a level that does not match its XP, and the returned gain would be off.
        ensureInitialized(stack);
        int oldLevel = level(stack, skillId);
        // New XP is capped at the level-99 threshold, and any XP beyond it is dropped. Example: 0
        // XP plus 200 gives 200, level 3, and a return of 2.
        long experienceAmount = Math.min(experienceForLevel(MAX_LEVEL), experience(stack, skillId) + amount);
        int newLevel = levelForExperience(experienceAmount);
        writeProgress(stack, skillId, newLevel, experienceAmount);
        // Floored at zero. Because both values came from the repaired stack, the difference counts
        // the thresholds crossed by this gain.
        return Math.max(0, newLevel - oldLevel);
    }

    /**
     * Stores the requested XP, clamped into 0 through the level-99 threshold, with the level that
     * XP earns; this can lower the level. Example: 100 XP stores level 2.
     */
    public static void setExperience(ItemStack stack, String id, long requestedExperience) {
        String skillId = normalizeSkillId(id);
        if (stack.isEmpty() || !isKnownSkill(skillId)) return;
        long experienceAmount = Math.max(0L, Math.min(experienceForLevel(MAX_LEVEL), requestedExperience));
        writeProgress(stack, skillId, levelForExperience(experienceAmount), experienceAmount);
    }

    /**
     * Adds a signed number of levels through setLevel. Negative amounts lower the level, the
     * result is clamped to 1-99, and XP resets to the new level's threshold. Both steps normalize
     * the id, so digger targets archaeology throughout.
     */
    public static void addLevels(ItemStack stack, String id, int amount) {
        setLevel(stack, id, level(stack, id) + amount);
    }

    /**
     * Reads the chosen combat spell; a missing or unknown id yields CombatSpell.DEFAULT without
     * writing anything.
     */
    public static CombatSpell selectedCombatSpell(ItemStack stack) {
        return CombatSpell.byId(rootTag(stack).getString(SELECTED_SPELL_TAG)).orElse(CombatSpell.DEFAULT);
    }

    /**
     * Stores only the spell id and leaves level and XP data untouched. Unlike ensureInitialized,
     * it does not create the Levels or Experience compounds. Null spells and empty stacks are
     * ignored.
     */
    public static void setSelectedCombatSpell(ItemStack stack, CombatSpell spell) {
        if (stack.isEmpty() || spell == null) return;
        CompoundTag customTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag root = customTag.contains(ROOT_TAG) ? customTag.getCompound(ROOT_TAG) : new CompoundTag();
        root.putString(SELECTED_SPELL_TAG, spell.id());
        customTag.put(ROOT_TAG, root);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customTag));
    }

    /**
     * Returns the stored spellbook when its id resolves. Otherwise it returns the book of the
     * selected combat spell, which itself falls back to the default spell.
     */
    public static SpellBookType activeSpellBook(ItemStack stack) {
        CompoundTag root = rootTag(stack);
        // orElseGet defers the spell lookup so it runs only when no stored spellbook id resolves.
        return SpellBookType.byId(root.getString(ACTIVE_SPELLBOOK_TAG))
                .orElseGet(() -> selectedCombatSpell(stack).book());
    }

    /**
     * Same copy, edit and set pattern as setSelectedCombatSpell. The book is stored separately
     * from the selected spell, so the two can name different books.
     */
    public static void setActiveSpellBook(ItemStack stack, SpellBookType book) {
        if (stack.isEmpty() || book == null) return;
        CompoundTag customTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag root = customTag.contains(ROOT_TAG) ? customTag.getCompound(ROOT_TAG) : new CompoundTag();
        root.putString(ACTIVE_SPELLBOOK_TAG, book.id());
        customTag.put(ROOT_TAG, root);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customTag));
    }

    /** Sums the levels of every skill in the catalogue. */
    public static int totalLevel(ItemStack stack) {
        // With the catalogue's 25 skills, the result ranges from 25 to 2475. It sums clamped
        // levels, not XP.
        return levels(stack).values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Total XP needed to reach a level: the sum, over each lower level L, of floor(L + 300 *
     * 2^(L/7)), divided by 4 once at the end. Example: level 2 needs 332 / 4 = 83, and level 3
     * needs (332 + 367) / 4 = 174. Level 1 needs 0, and inputs outside 1-99 are clamped first.
     */
    public static long experienceForLevel(int requestedLevel) {
        int target = clampLevel(requestedLevel);
        long points = 0L;
        // Dividing the whole sum rather than each term keeps the fractional quarters that per-term
        // division would drop.
        for (int level = MIN_LEVEL; level < target; level++) {
            points += (long) Math.floor(level + 300.0D * Math.pow(2.0D, level / 7.0D));
        }
        return points / 4L;
    }

    /**
     * Finds the highest level whose threshold the XP reaches, testing 2, 3 and so on, and stopping
     * at the first level the XP falls short of. Example: 100 XP reaches 83 but not 174, so the
     * result is 2. Negative XP counts as 0, and XP at or above the level-99 threshold gives 99.
     */
    public static int levelForExperience(long rawExperience) {
        long experienceAmount = Math.max(0L, rawExperience);
        int current = MIN_LEVEL;
        for (int next = MIN_LEVEL + 1; next <= MAX_LEVEL; next++) {
            // Thresholds grow with level, so the first miss ends the search. Each test recomputes
            // the sum from level one.
            if (experienceAmount < experienceForLevel(next)) break;
            current = next;
        }
        return current;
    }

    /**
     * Fraction of the way from the current level's threshold to the next one, from 0 to 1.
     * Example: 100 XP is level 2, which is 17 XP into the 91 between 83 and 174, or about 0.19.
     */
    public static float progressToNextLevel(long rawExperience) {
        long experienceAmount = Math.max(0L, Math.min(experienceForLevel(MAX_LEVEL), rawExperience));
        int level = levelForExperience(experienceAmount);
        // Level 99 has no next threshold, so a full bar is returned.
        if (level >= MAX_LEVEL) return 1.0F;
        long levelStart = experienceForLevel(level);
        long nextStart = experienceForLevel(level + 1);
        // range is floored at 1 so the division below always has a positive divisor.
        long range = Math.max(1L, nextStart - levelStart);
        return (float) Math.max(0.0D, Math.min(1.0D, (experienceAmount - levelStart) / (double) range));
    }

    /** Clamps levels to the 1-99 range. */
    public static int clampLevel(int level) {
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }

    /**
     * Shared writer for one skill. It overwrites that skill's level and XP in copies of the
     * compounds, leaving other skills, the spell keys and other custom data intact. Values are
     * clamped again here, but nothing links them, so the caller must pass a level that matches the
     * XP.
     */
    private static void writeProgress(ItemStack stack, String id, int level, long experienceAmount) {
        CompoundTag customTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag root = customTag.contains(ROOT_TAG) ? customTag.getCompound(ROOT_TAG) : new CompoundTag();
        CompoundTag levels = root.contains(LEVELS_TAG) ? root.getCompound(LEVELS_TAG) : new CompoundTag();
        CompoundTag experience = root.contains(EXPERIENCE_TAG)
                ? root.getCompound(EXPERIENCE_TAG) : new CompoundTag();
        levels.putInt(id, clampLevel(level));
        experience.putLong(id, Math.max(0L, Math.min(experienceForLevel(MAX_LEVEL), experienceAmount)));
        root.put(LEVELS_TAG, levels);
        root.put(EXPERIENCE_TAG, experience);
        customTag.put(ROOT_TAG, root);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customTag));
    }

    /**
     * Maps the legacy digger id to archaeology and returns every other id unchanged, including
     * null or unknown ones, for isKnownSkill to judge.
     */
    private static String normalizeSkillId(String id) {
        return LEGACY_DIGGER_ID.equals(id) ? "archaeology" : id;
    }

    /**
     * Linear scan of the catalogue. A null id matches nothing because it is the argument to
     * equals, not the receiver.
     */
    private static boolean isKnownSkill(String id) {
        return SKILLS.stream().anyMatch(skill -> skill.id().equals(id));
    }

    /**
     * Returns the root compound from a copy of the custom data, or a new empty compound. Changes
     * to the result never reach the stack, so it is for reading only.
     */
    private static CompoundTag rootTag(ItemStack stack) {
        CompoundTag customTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return customTag.contains(ROOT_TAG) ? customTag.getCompound(ROOT_TAG) : new CompoundTag();
    }

    /**
     * id is the key used in both the Levels and Experience compounds and in every lookup; title,
     * overview and guide are free text carried with it.
     */
    public record SkillEntry(String id, String title, String overview, String guide) {}
}
