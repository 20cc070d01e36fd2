/*
 * Builds, once at class load, a per-skill index of guide entries for the Skills Book, each with
 * requirements, instruction text and location text. createEntries starts with an empty list for
 * every skill in SkillsBookData.SKILLS, then fills them in a fixed order: hand-written training
 * entries, level unlocks, Hunter content, and entries generated from production, fuel, resource,
 * spell, teleport, prayer, potion, thieving, sailing, milestone and cape catalogs. Each list is
 * then sorted by the level that entry needs in that skill, then by title, and the map is frozen.
 * Two agility views are derived from the finished map: progression without shortcuts, and
 * shortcuts merged by title and requirements. Every public accessor returns these precomputed
 * lists.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.economy.CoinEconomyEvents;
import com.alsavia.anotherscape.economy.ThievingRewards;
import com.alsavia.anotherscape.entity.SailingActivityCatalog;
import com.alsavia.anotherscape.entity.SailingBoatKind;
import com.alsavia.anotherscape.entity.SailingCourseCatalog;
import com.alsavia.anotherscape.entity.SailingPart;
import com.alsavia.anotherscape.fishing.FishingProgression;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.herblore.HerblorePotionProgression;
import com.alsavia.anotherscape.magic.CombatSpell;
import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.poh.PohFurnitureCatalog;
import com.alsavia.anotherscape.prayer.PrayerType;
import com.alsavia.anotherscape.world.OsrsThievingStallCatalog;
import com.alsavia.anotherscape.world.TeleportBookDestination;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityShortcuts;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityTeleports;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * Static-only holder; the private constructor keeps it from being instantiated. All data is built
 * during class initialisation, so an exception in any catalog lookup here makes the whole class
 * unusable.
 */
public final class SkillGuideCatalog {
    /**
     * Must stay the first static field: the two fields below call forSkill, which reads ENTRIES,
     * and Java runs static initialisers in textual order. If they ran first, forSkill would call
     * getOrDefault on null and class loading would fail.
     */
    private static final Map<String, List<SkillGuideEntry>> ENTRIES = createEntries();
    /**
     * Drops the "Shortcut" category, which addProgression gives to every OSRS agility shortcut.
     * Training, milestone, benefit and rooftop entries remain, in the same level-then-title order
     * as forSkill("agility").
     */
    private static final List<SkillGuideEntry> AGILITY_PROGRESSION = forSkill("agility").stream().filter(entry -> !entry.category().equals("Shortcut")).toList();
    /**
     * Built after ENTRIES so it can read the sorted agility list. The category string "Shortcut"
     * must match the one used when shortcut entries are created.
     */
    private static final List<SkillGuideEntry> AGILITY_SHORTCUTS = createAgilityShortcuts();

    private SkillGuideCatalog() {
    }

    /**
     * Unknown skill ids give an empty immutable list rather than null. Known ids give the sorted,
     * unmodifiable list built by createEntries, so callers cannot add or remove entries.
     */
    public static List<SkillGuideEntry> forSkill(String skillId) {
        return ENTRIES.getOrDefault(skillId, List.of());
    }

    /**
     * skillId must not be null, since equals is called on it. Only agility has a separate
     * progression view; for every other skill this is the same list as forSkill.
     */
    public static List<SkillGuideEntry> progressionForSkill(String skillId) {
        return skillId.equals("agility") ? AGILITY_PROGRESSION : forSkill(skillId);
    }

    /**
     * Returns the merged shortcut entries in the order of their first member in the sorted agility
     * list, so lower-level groups come first.
     */
    public static List<SkillGuideEntry> agilityShortcuts() {
        return AGILITY_SHORTCUTS;
    }

    /**
     * Grouping key for shortcuts. As a record it compares by title and requirements, so two
     * shortcuts match only when the title is equal and the requirement lists are equal element by
     * element and in the same order. addProgression sorts each shortcut's requirements by skill id
     * so that this order does not depend on map iteration.
     */
    private record ShortcutGroup(String title, List<SkillGuideEntry.Requirement> requirements) {
    }

    /**
     * Merges shortcut entries that share a title and requirements into one guide entry, so the
     * book shows one row per route type instead of one per entrance or direction.
     */
    private static List<SkillGuideEntry> createAgilityShortcuts() {
        // LinkedHashMap keeps groups in first-seen order, which is the level-then-title order of
        // the agility list.
        Map<ShortcutGroup, List<SkillGuideEntry>> groups = new LinkedHashMap<>();
        for (SkillGuideEntry entry : forSkill("agility")) {
            if (entry.category().equals("Shortcut")) {
                // The first entry seen creates its group's list; later matches are appended behind
                // it, so group.getFirst() is always the earliest one in sorted order.
                groups.computeIfAbsent(new ShortcutGroup(entry.title(), entry.requirements()), ignored -> new ArrayList<>()).add(entry);
            }
        }
        return groups.values().stream().map(group -> {
            // Every group holds at least one entry because it was created by the add above, so
            // getFirst never finds an empty list.
            SkillGuideEntry first = group.getFirst();
            // The merged entry reuses the first member's id, title, category and requirements. For
            // example, three matching entries with two distinct location strings give instructions
            // ending "This entry covers 3 entrances…" and a location made of two paragraphs
            // separated by a blank line. A single-member group keeps its text unchanged. Identical
            // location strings are collapsed by distinct().
            return new SkillGuideEntry(first.id(), first.title(), first.category(), first.requirements(), first.instructions() + (group.size() == 1 ? "" : " This entry covers " + group.size() + " entrances and travel directions with the same requirements. Open Location for all routes."), group.stream().map(SkillGuideEntry::location).distinct().collect(Collectors.joining("\n\n")));
        }).toList();
    }

    /**
     * Builds the complete mutable index, sorts every list, and returns an immutable copy. The
     * insertion order below only breaks ties, because the final sort is stable for entries with
     * equal level and title.
     */
    private static Map<String, List<SkillGuideEntry>> createEntries() {
        Map<String, List<SkillGuideEntry>> result = new LinkedHashMap<>();
        // Each skill gets its list up front because add() and the direct add calls use
        // result.get(skill).add. A skill id not listed in SkillsBookData.SKILLS would give null
        // there and fail class initialisation with a NullPointerException.
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            result.put(skill.id(), new ArrayList<>());
        }
        addTraining(result);
        addProgression(result);
        addHunter(result);
        // One entry per product recipe. The same entry object goes into the list of each skill it
        // requires, so a product that needs two skills appears in both lists and sorts by its own
        // level for that skill.
        ProductionSkillRules.productsById().forEach((id, rule) -> {
            // Strips the namespace. For "ns:iron_bar" the path is "iron_bar". Without a colon,
            // indexOf gives -1, so substring(0) keeps the whole id.
            String path = id.substring(id.indexOf(':') + 1);
            // The method text is chosen by skill and path. Cooking gets the station sentence
            // whatever the path. Smithing gets the smelting sentence only for paths ending in
            // "_bar". Everything else, including smithing items that are not bars, gets the
            // crafting-grid sentence.
            String method = rule.skill().equals("cooking") ? "Cook at a furnace, smoker, campfire or Estate Triple Range." : rule.skill().equals("smithing") && path.endsWith("_bar") ? "Smelt or craft this metal using its recipe." : "Use the crafting grid and the recipe viewer for ingredients.";
            List<ProductionSkillRules.Rule> requirements = ProductionSkillRules.productRequirements(id);
            // The requirement list and the "Requires X and Y" sentence are both built from the
            // same productRequirements result, so they always agree. For example, a product
            // needing smithing 30 and crafting 20 reads "Requires Smithing 30 and Crafting 20".
            SkillGuideEntry entry = new SkillGuideEntry("production_" + path, words(path), "Production unlock", requirements.stream().map(required -> new SkillGuideEntry.Requirement(required.skill(), required.level(), false)).toList(), method + " Requires " + requirements.stream().map(required -> words(required.skill()) + " " + required.level()).collect(Collectors.joining(" and ")) + " before ingredients are consumed. Temporary boosts count.", "Crafting stations at your base. Open a furnace, range or automated crafter to set its operator; hopper inputs use that operator's levels.");
            // Adds the one shared entry to the list of each required skill. A product with no
            // requirements is added to no list.
            requirements.forEach(required -> result.get(required.skill()).add(entry));
        });
        ProductionSkillRules.fuelsById().forEach((id, fuel) -> {
            // Same namespace-stripping rule as for products.
            String path = id.substring(id.indexOf(':') + 1);
            // One coal burns for 1600 ticks and smelts 8 items
            int coal = fuel.ticks() / 1600;
            // coal is an integer division by 1600, so fractions are dropped. A fuel of 4800 ticks
            // reads "equal to 3 coal (24 ordinary furnace items)", and anything under 1600 ticks
            // reads 0 coal. Fuel entries always go to Firemaking at the fuel's own level.
            add(result, "firemaking", "fuel_" + path, words(path) + " fuel", fuel.level(), "Fuel unlock", "One log burns for " + fuel.ticks() + " ticks, equal to " + coal + " coal (" + coal * 8 + " ordinary furnace items). Consuming a log grants " + fuel.experience() + " Firemaking XP to the online operator. Campfire log queues grant 75% of that XP and no items. Temporary boosts count.", "Open a furnace, smoker, blast furnace or Estate Triple Range, then place logs in its fuel slot. Unclaimed stations use level 1; offline operators use their last saved earned levels.");
        });
        // Each OSRS resource kind not flagged as a persistent minigame resource gets one entry in
        // the skill it reports. Minigame resources are left out entirely.
        for (OsrsResourceKind resource : OsrsResourceKind.values()) {
            if (!resource.isPersistentMinigameResource()) {
                // The base text only tells axe from pickaxe by isTree; each clause below appends
                // to or replaces it.
                String instructions = (resource.isTree() ? "Chop with an axe. " : "Mine with a pickaxe. ") + resource.experience() + " XP per resource. Depleted resources regrow.";
                if (resource.isTree()) {
                    // Uses the singular or plural noun by count, so a limit of 1 reads "1
                    // successful harvest" and 4 reads "4 successful harvests".
                    instructions += " Each tree allows " + resource.harvestsBeforeDepletion() + (resource.harvestsBeforeDepletion() == 1 ? " successful harvest" : " successful harvests") + " before depletion, shared by all players. Remaining harvests survive world reloads.";
                    // Only redwood gets the Woodcutting Guild bark-section note, appended after
                    // the general tree text.
                    if (resource == OsrsResourceKind.REDWOOD) {
                        instructions += " At the Woodcutting Guild, click a bark section once to keep chopping. Each section has its own allowance and regrows after 20 seconds.";
                    }
                }
                // Dramen and the two essence kinds are handled in exclusive branches; the Dramen
                // note is appended to the tree or pickaxe text already built.
                if (resource == OsrsResourceKind.DRAMEN) {
                    instructions += " The Dramen Tree Spirit encounter must allow the harvest first.";
                } else if (resource == OsrsResourceKind.RUNE_ESSENCE || resource == OsrsResourceKind.DENSE_ESSENCE) {
                    // For essence the text is replaced outright (=, not +=), so the pickaxe,
                    // regrowth and any tree sentences built above are discarded. Only the item
                    // wording differs between rune essence and dense essence.
                    instructions = "Left- or right-click once with a pickaxe to AFK mine 3 " + (resource == OsrsResourceKind.RUNE_ESSENCE ? "rune essence" : "dark essence fragments") + " every 5 seconds for " + resource.experience() + " Mining XP per harvest. Mining automatically waits for the same face to recharge. Essence stacks to 999,000 per inventory slot. Move, sneak, switch tools, take damage or interact elsewhere to stop; a full inventory also stops mining.";
                    if (resource == OsrsResourceKind.DENSE_ESSENCE) {
                        // Dense essence alone gets the Rune Altar sentence, appended after the
                        // shared essence text.
                        instructions += " Use each fragment directly on a Rune Altar to make 5 runes for 5 times that rune's listed Runecrafting XP once you meet its level requirement.";
                    }
                }
                // The location comes from SkillGuideLocations.RESOURCES keyed by serialized name.
                // Pay-dirt has a fixed Motherlode text when it has no such key, and every other
                // missing key falls back to a generic search line using the lowercased display
                // name.
                add(result, resource.skill(), "resource_" + resource.getSerializedName(), resource.displayName(), resource.requiredLevel(), "Resource", instructions, SkillGuideLocations.RESOURCES.containsKey(resource.getSerializedName()) ? SkillGuideLocations.RESOURCES.get(resource.getSerializedName()).description() : resource == OsrsResourceKind.PAY_DIRT ? "Motherlode Mine. Use the Teleport Book's Motherlode destination, then mine the veins and wash pay-dirt at the hopper." : "Gielinor: look for " + resource.displayName().toLowerCase(Locale.ROOT) + " resources. These requirements apply to OSRS resources; ordinary Minecraft blocks use their normal tools.");
            }
        }
        // One Magic entry per combat spell, at its required Magic level.
        for (CombatSpell spell : CombatSpell.values()) {
            // The rune list reads "count Name" per cost, joined by commas, with each rune id
            // passed through words. For example, an id "air" with a count of 2 becomes "2 Air".
            add(result, "magic", "spell_" + spell.id(), spell.displayName(), spell.requiredMagicLevel(), "Spell", spell.summary() + ". Select it in the " + spell.book().displayName() + " combat spellbook. Runes per cast: " + spell.runeCosts().entrySet().stream().map(cost -> cost.getValue() + " " + words(cost.getKey().id())).collect(Collectors.joining(", ")) + ".", "Library > Spells. Carry the required runes and use a compatible spell weapon or rune.");
        }
        // One Magic entry per Teleport Book destination, titled with the label plus " teleport".
        for (TeleportBookDestination destination : TeleportBookDestination.values()) {
            // Newlines in the book cost are turned into spaces so the cost fits inside one
            // sentence. Spawn and Minecraft get fixed location texts; every other destination gets
            // its OSRS tile and plane.
            add(result, "magic", "teleport_" + destination.id(), destination.label() + " teleport", destination.magicLevel(), "Travel", "Use the Teleport Book. Runes: " + destination.bookCost().replace('\n', ' ') + ". Travel restrictions still apply.", destination == TeleportBookDestination.SPAWN ? "Spawn Hub." : destination == TeleportBookDestination.MINECRAFT ? "Minecraft Overworld, beside the Spawn Hub portal near world spawn." : destination.label() + " in Gielinor. OSRS map tile " + destination.x() + ", " + destination.y() + " (plane " + destination.plane() + "). These are OSRS map tiles, not Minecraft coordinates.");
        }
        for (PrayerType prayer : PrayerType.values()) {
            // Only three prayers get an extra unlock sentence; every other prayer gets an empty
            // string, so its description runs straight into the drain sentence.
            String extra = switch (prayer) {
                case RIGOUR -> " Read a Dexterous prayer scroll first.";
                case AUGURY -> " Read an Arcane prayer scroll first.";
                // Locale.ROOT with %,d groups digits with commas, so this always prints
                // "6,000,000" whatever the default locale is.
                case GUTHIXS_BALANCE -> " Complete every quest and pay " + String.format(Locale.ROOT, "%,d", 6_000_000L) + " GP to unlock it.";
                default -> "";
            };
            add(result, "prayer", "prayer_" + prayer.id(), prayer.displayName(), prayer.requiredLevel(), "Prayer", prayer.description() + extra + " Active prayers drain Prayer points.", "Library > Prayers. Pray at an altar in Gielinor to restore points.");
        }
        // Potion rules are keyed by namespaced id; only ids in the anotherscape namespace become
        // guide entries, and the rest are skipped.
        HerblorePotionProgression.knownRules().forEach((id, rule) -> {
            if (!id.startsWith("anotherscape:")) {
                return;
            }
            String path = id.substring(id.indexOf(':') + 1);
            // Ids ending in "_unfinished" get the herb-into-water-bottle step; every other potion
            // gets the secondary-ingredient step.
            add(result, "herblore", "potion_" + path, words(path), rule.requiredLevel(), "Potion", "Brew at a brewing stand for " + rule.experience() + " XP per bottle. Open the stand first to claim it as your active brewer." + (path.endsWith("_unfinished") ? " Add the herb to a water bottle." : " Add the secondary ingredient to its unfinished potion."), "A brewing stand at your base. Herb seeds come from grass; grow herbs on dirt or farmland outside Gielinor.");
        });
        // One pickpocket entry per generated thieving NPC. The map key is a bare path, so it is
        // rebuilt into an anotherscape ResourceLocation to look up the profile.
        OsrsGeneratedContent.thievingNpcNames().forEach((id, name) -> {
            OsrsGeneratedContent.ThievingProfile profile = OsrsGeneratedContent.thievingProfile(ResourceLocation.fromNamespaceAndPath("anotherscape", id));
            // Known NPC ids point to fixed Spawn Hub spots, and the two guard ids share one text.
            // Any other id falls back to a search line that uses the NPC's display name.
            String location = switch (id) {
                case "man" -> "Spawn Hub market and saloon: look for Man.";
                case "woman", "ham_member" -> "Spawn Hub saloon: look for " + name + ".";
                case "farmer" -> "Spawn Hub farm: look for Hub Farmer.";
                case "master_farmer" -> "Spawn Hub farm: look for Farm Steward.";
                case "falador_guard", "varrock_guard" -> "Spawn Hub gates: look for the named Falador or Varrock guards.";
                case "wealthy_citizen" -> "Spawn Hub saloon: look for Saloon Patron or Travelling Noble.";
                case "paladin" -> "Spawn Hub south gate: look for Thieving Tier 4 - Paladin.";
                case "vyrewatch_sentinel" -> "Spawn Hub east side: look for Thieving Tier 5 - Vyrewatch.";
                case "elf_archer" -> "Spawn Hub, east of the farm: look for Elf.";
                default -> "Look for " + name + ". Named residents of this NPC type may use a different display name.";
            };
            // The base XP comes from ThievingRewards using the profile's coin range and tier. Only
            // "man" gets the GP cap sentence, and only "master_farmer" gets the herb-seed
            // sentence.
            add(result, "thieving", "pickpocket_" + id, name, profile.requiredLevel(), "Pickpocket NPC", "Shift-right-click to pickpocket this Tier " + profile.tier() + " NPC. Requires Thieving " + profile.requiredLevel() + ". Grants " + ThievingRewards.pickpocketExperience(profile.minimumCoins(), profile.maximumCoins(), profile.tier()) + " base XP per success, plus GP that scales with your Thieving level. Attempts are spaced 0.8 seconds apart; getting caught stuns you for two seconds." + (id.equals("man") ? " Man pays at most 30 GP per success." : "") + (id.equals("master_farmer") ? " Each success also gives one random herb seed unlocked by your Farming level." : ""), location);
        });
        // Stall ids are the row index in OsrsThievingStallCatalog.TYPES, so reordering that table
        // changes the ids, the STALLS location keys and which rows get the index-14 and index-15
        // texts below.
        for (int type = 0; type < OsrsThievingStallCatalog.TYPES.length; type++) {
            String[] stall = OsrsThievingStallCatalog.TYPES[type];
            // Column 0 of a row is the stall name. number(type, 1), number(type, 2) and
            // number(type, 4) supply the level, the XP and the GP shown. Row 14 gets the rune-loot
            // sentence and row 15 the scimitar sentence; any other row gets neither. A row without
            // a STALLS location gets a generic market search line.
            add(result, "thieving", "stall_" + type, stall[0], OsrsThievingStallCatalog.number(type, 1), "Stall", "Right-click once to start AFK stealing every 4 seconds. Grants " + OsrsThievingStallCatalog.number(type, 2) + " XP and " + OsrsThievingStallCatalog.number(type, 4) + " GP plus any item loot per theft. XP is half a level-appropriate pickpocket reward, at a slower pace. Move, sneak, take damage or interact elsewhere to stop. A full inventory stops item-loot stalls." + (type == 14 ? " Each theft gives 10-20 air, water, earth, fire, mind or body runes, or 5-10 chaos, cosmic, nature or law runes. All ten rune types are equally common." : type == 15 ? " Each theft has a 1-in-128 chance to also give one bronze, iron, steel, black, white, mithril, adamant, rune, dragon, Guthix rune, Saradomin rune or Zamorak rune scimitar, with equal odds for each. Gilded scimitars are excluded." : ""), SkillGuideLocations.STALLS.containsKey(type) ? SkillGuideLocations.STALLS.get(type).description() : "Gielinor markets: look for an active " + stall[0].toLowerCase(Locale.ROOT) + ". Decorative stalls cannot be stolen from.");
        }
        // Sailing entries come after the stalls; their position only affects tie order, because
        // everything is sorted below.
        addShips(result);
        // Every skill gets the same "level_99_rewards" id, so ids are only unique within one
        // skill's list, not across the map.
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            // The requirement flag is true here, as in the other entries whose text asks for an
            // earned base level (Motherlode upper floor, Hunter rumours); add() always passes
            // false.
            result.get(skill.id()).add(new SkillGuideEntry("level_99_rewards", "Level 99 rewards", "Milestone", List.of(new SkillGuideEntry.Requirement(skill.id(), 99, true)), "Earn base level 99 in this skill to automatically receive " + SkillMasteryRewards.description() + ". Awarded once per skill. Temporary boosts and imported Hiscores levels do not award these rewards.", "GP goes to your carried coin pouch. The casket goes to your inventory, or drops at your feet if it is full."));
        }
        // Capes are added to the skill each cape names, which must be a key from
        // SkillsBookData.SKILLS or get would return null.
        for (SkillCapeCatalog.SkillCape cape : SkillCapeCatalog.CAPES) {
            // Formatted with Locale.ROOT, so the price always reads "99,000".
            result.get(cape.skillId()).add(new SkillGuideEntry("skill_cape", cape.displayName(), "Milestone", List.of(new SkillGuideEntry.Requirement(cape.skillId(), 99, true)), "Earn base level 99, then buy this cape for " + String.format(Locale.ROOT, "%,d", 99_000L) + " GP. Temporary boosts do not qualify.", "Spawn Hub: visit the Skillcape Shopkeeper on the west market lane, between the fishing and gem stalls. You can also select this skill in the Skills Book to buy its cape."));
        }
        // Each list is sorted by the level that entry reports for the list's own skill, then by
        // title. A shared production or boat entry can therefore sit at different positions in
        // different skills. The explicit lambda type lets thenComparing infer SkillGuideEntry.
        // Stream.toList makes each list unmodifiable.
        result.replaceAll((skillId, entries) -> entries.stream().sorted(Comparator.comparingInt((SkillGuideEntry entry) -> entry.levelFor(skillId)).thenComparing(SkillGuideEntry::title)).toList());
        // Map.copyOf freezes the key set as well, so the public accessors expose no way to change
        // the index.
        return Map.copyOf(result);
    }

    /**
     * Adds the hand-written training, encounter and milestone entries that do not come from a
     * catalog.
     */
    private static void addTraining(Map<String, List<SkillGuideEntry>> entries) {
        // Each of these skills gets an entry with the same id, "combat_training", at level 1 with
        // the shared location text.
        for (String skill : List.of("attack", "strength", "defence", "hitpoints", "ranged", "magic", "slayer")) {
            String text = switch (skill) {
                // The three melee skills read their display title from MeleeTrainingSkill.
                // orElseThrow would stop class loading if one of these ids had no match.
                case "attack", "strength", "defence" ->
                        "Select " + MeleeTrainingSkill.byId(skill).orElseThrow().title() + " using the Melee training buttons in the Skills Book, then hit enemies with a melee weapon. Melee hits award XP only to your chosen melee skill and Hitpoints. Your choice is saved when you close the book. Taking damage also trains Defence and Hitpoints, with 1 XP per damage point in each.";
                case "hitpoints" ->
                        "Dealing and taking damage trains Hitpoints and increases maximum health.";
                case "ranged" ->
                        "Hit enemies with bows, crossbows or other projectile weapons.";
                case "magic" ->
                        "Hit enemies with magic projectiles. Individual spells have their own level and rune requirements.";
                // Only "slayer" reaches the default branch from the fixed list above.
                default ->
                        "Kill hostile AnotherScape monsters. Slayer assignments offer additional goals and rewards.";
            };
            add(entries, skill, "combat_training", "Combat training", 1, "Training", text, "Explore Gielinor's monster areas or fight hostile mobs in the Overworld. Slayer XP requires hostile AnotherScape monsters.");
        }
        add(entries, "prayer", "offerings", "Bones and demonic ashes", 1, "Training", "Right-click bones to bury them, or demonic ashes to scatter them, for Prayer XP. Offer bones at a gilded house altar or a Wilderness altar for 3.5x burial XP.", "Collect offerings from defeated creatures. Use bones on your gilded house altar or an altar in the Wilderness for bonus XP.");
        add(entries, "prayer", "experience_bottles", "Bottles o' Enchanting", 1, "Training", "Sneak-right-click a Bottle o' Enchanting in your main hand into the air to bury one for 15 Prayer XP, equal to big bones. Use it on a gilded house altar or Wilderness altar for 53 Prayer XP (3.5x). Normal right-click still throws it for Minecraft XP.", "Guaranteed drops from hostile monsters. AnotherScape monsters drop one extra bottle per 25 combat levels, up to a stack of 64. Monsters also have a 1% chance to drop a Greater Bottle o' Enchanting: right-click it to gain exactly 4 Minecraft levels. To bank your own Minecraft levels, sneak-right-click an empty glass bottle. Right-click the resulting Stored XP Bottle to reclaim the exact XP and glass bottle, or offer it at a gilded house altar or Wilderness altar for 53 Prayer XP. Offering consumes the bottle and all its stored XP, including in Creative. Greater Bottles cannot be offered for Prayer.");
        add(entries, "cooking", "cooked_food", "Cooked food", 1, "Training", "Foods unlock at the Cooking levels listed below. Open a furnace, smoker or range to set its operator before cooking; campfires check the player adding food. Collecting furnace or smoker food grants XP and can produce an extra serving. Campfires and ranges award their online cook when the serving finishes.", "Build cooking stations at your base. Catch fish at fishing spots or collect raw meat from animals.");
        add(entries, "woodcutting", "minecraft_logs", "Minecraft logs and stems", 1, "Training", "Chop logs and stems with an axe to earn XP and a chance of an extra log.", "Overworld forests and Nether fungi.");
        add(entries, "fletching", "ranged_crafting", "Arrows, bolts and bows", 1, "Training", "Craft ammunition and ranged weapons to earn Fletching XP.", "Use a crafting grid and the recipe viewer to find ingredients.");
        add(entries, "fishing", "water_fishing", "Rod fishing", 1, "Training", "Cast a fishing rod into water and reel in successful catches for Fishing XP.", "Water in the Overworld.");
        add(entries, "fishing", "osrs_spots", "Gielinor fishing spots", 1, "Training", "Right-click to inspect the Fishing levels for each fish, then left-click with the matching tool. Only fish unlocked by your effective Fishing level and tool can be caught. Temporary Fishing boosts count. Mixed spots keep their lower-level fish available. Each catch grants 8 base XP, doubled with Spirit flakes. Spot catch timing and tool substitutes follow AnotherScape rules.", "Lumbridge Swamp coast: small net / bait spots near OSRS map tile 3245, 3152. The river north of Lumbridge has lure / bait spots near 3239, 3241. These are OSRS map tiles, not Minecraft coordinates.");
        add(entries, "fishing", "tempoross", "Tempoross", 1, "Encounter", "Catch harpoonfish, cook them and load ammunition to help defeat Tempoross. Follow the encounter's instructions.", "Start Rift of Tides with the Wise Old Man in the Spawn Hub for the introduction to Tempoross.");
        add(entries, "firemaking", "fires", "Fires and campfires", 1, "Training", "Light fires, place campfires or consume unlocked OSRS logs as station fuel for Firemaking XP. Coal and other non-log fuels grant no Firemaking XP. Each log has its own required level and coal value; rosewood equals 50 coal. Ordinary Minecraft fuels remain available at level 1.", "Use a safe open area at your base.");
        add(entries, "firemaking", "campfire_logs", "AFK campfire logs", 1, "Training", "Right-click a normal or soul campfire with unlocked OSRS logs to load up to one stack. The lit campfire burns one log every 5 seconds for 75% of its normal Firemaking XP, with no item output. Fractional XP carries over. The same Firemaking level requirements apply. Burning pauses while you are offline, the fire is out or your level is too low. Queued logs survive world reloads; breaking the campfire returns unburned logs. Food cooking uses separate slots.", "Place a campfire at your base and load a stack of one log type. Stay online with the campfire's chunk loaded; add more matching logs as the queue empties.");
        add(entries, "firemaking", "wintertodt", "Wintertodt", 1, "Encounter", "Gather bruma roots and tend braziers during the Wintertodt encounter. Follow the encounter's instructions.", "Start Ashes of the North with the Wise Old Man in the Spawn Hub.");
        add(entries, "crafting", "crafting_grid", "Crafting and ingredient saving", 1, "Training", "OSRS gems, jewellery and assembled items unlock at the Crafting levels listed below. Requirements are checked before taking the result, including shift-click crafting. Higher Crafting can return one eligible ingredient.", "Your inventory crafting grid or a crafting table.");
        add(entries, "smithing", "metalwork", "Smelting and metalwork", 1, "Training", "OSRS bars, metal weapons and armour require their listed Smithing levels before making them. Smelt copper, tin, iron, silver and gold ores in a furnace (10 seconds) or Minecraft blast furnace (5 seconds) for Smithing XP. Other bars use their crafting recipes. Higher levels can duplicate smelted metal outputs and reduce component-repair XP costs.", "Use furnaces, blast furnaces and crafting stations at your base. Open the furnace first to set its operator; hopper inputs use that operator's levels. Check the recipe viewer for metal recipes.");
        add(entries, "mining", "minecraft_mining", "Minecraft stone and ores", 1, "Training", "Mine stone, deepslate and ores with the appropriate pickaxe. Higher Mining improves bonus-drop chances.", "Overworld caves and mines; Nether ores in the Nether.");
        // Added directly instead of through add() so the Mining 57 requirement can carry the true
        // flag used for earned-level checks.
        entries.get("mining").add(new SkillGuideEntry("motherlode_upper", "Motherlode upper floor", "Unlock", List.of(new SkillGuideEntry.Requirement("mining", 57, true)), "Pay 50 golden nuggets for permanent access. The purchase requires base Mining 57; you must still meet Mining 57 when entering.", "Motherlode Mine: right-click the ladder to the upper floor. Use the Teleport Book to reach the mine."));
        add(entries, "herblore", "vanilla_potions", "Minecraft potions", 1, "Potion", "All Minecraft potions can be brewed at level 1. Each bottle grants the XP shown in its tooltip.", "A brewing stand at your base; open it first to claim brewing XP.");
        // Level 41 is a milestone, so this sorts after the level-1 Herblore entries.
        add(entries, "herblore", "potion_tier", "Bonus potion tier", 41, "Milestone", "Freshly brewed potions can rarely gain an extra effect tier.", "Your active brewing stand.");
        add(entries, "agility", "movement", "Travel and parkour", 1, "Training", "Right-click the Spawn Hub start wall. Land on all 22 coloured platforms in order, then return to the first platform for a full lap. Solid tightropes and a course jump boost keep the route accessible; impossible gaps teleport you to the next platform. Falling to the ground, flying, leaving or timing out resets the run. Complete laps award 300-599 XP and 1-2 marks of grace. Use /agility for records or /agility reset to restart.", "Spawn Hub parkour course. Spend marks with Grace beside the parkour gate or in Burthorpe's Rogues' Den: standard, Brimhaven and Hallowed four-piece sets cost 190, 210 and 230 marks. Paths of Grace from the Wise Old Man introduces Agility systems.");
        // Levels 87 and 99 place these two jump milestones at the end of the agility progression
        // list.
        add(entries, "agility", "jump_87", "Higher jumps", 87, "Milestone", "Your base jump gains 1 block of height.", "Passive benefit while jumping on foot.");
        add(entries, "agility", "jump_99", "Master jumps", 99, "Milestone", "Your base jump gains 1.5 blocks of height, replacing the level-87 bonus.", "Passive benefit while jumping on foot.");
        add(entries, "thieving", "pickpocket", "Pickpocketing", 1, "Training", "Shift-right-click a supported NPC. Thieving XP and GP rewards are doubled. Attempts are spaced 0.8 seconds apart across all targets; getting caught stuns you for two seconds. Higher Thieving improves success.", "Gielinor towns: look for pickpocket targets. NPC tiers determine their own level requirements.");
        add(entries, "farming", "planting", "Crops, herbs and saplings", 1, "Training", "Plant crops, sugar cane and tree saplings; harvest mature crops for XP. Herb seeds come from grass.", "Grow herbs on dirt or vanilla farmland outside Gielinor. Imported OSRS herb patches are scenery.");
        // Farming milestones at 20 and 50; the level-50 text describes how it changes the level-20
        // behaviour.
        add(entries, "farming", "replant", "Automatic replanting", 20, "Milestone", "Harvest mature crops without sneaking to replant using one harvested seed, when a seed is available.", "Your mature crop fields.");
        add(entries, "farming", "free_replant", "Free replanting", 50, "Milestone", "Automatic replanting no longer consumes a harvested seed. Sneak to remove the crop instead.", "Your mature crop fields.");
        add(entries, "runecrafting", "runes", "Runes and essence", 1, "Training", "Use essence on a rune altar once you meet that rune's Runecrafting level. Higher-level runes grant more XP per rune; see each rune's entry. Each use consumes one essence: rune essence makes 1 rune, pure essence makes 2, and dark essence fragments make 5, awarding 1, 2 or 5 times the listed XP. Raiments add bonus runes without extra XP. Rune recipes award the listed XP per output rune and require the listed level; automatic crafters cannot make level-locked runes.", "The Runecrafting altar hall beneath World Spawn. Aubury beside the spawn stairhouse or inside the hall offers a free Rune Essence Mine teleport. Bring a pickaxe and use the gold mine portals to return; the Teleport Book and Worldweaver Hotspots also reach the mine.");
        add(entries, "runecrafting", "guardian_assistance", "Guardian assistance", 1, "Training", "Guardians of the Rift lets you make guardian stones and charge cells below a portal's rune level. Assisted essence grants reduced XP and no rune items; meet the rune's level to receive runes.", "Active portals inside the Guardians of the Rift minigame.");
        add(entries, "hunter", "birds", "Birds", 1, "Training", "Right-click a supported Hunter bird while holding a Bird Snare.", "Gielinor hunting areas. Look for Hunter birds.");
        add(entries, "hunter", "lizards", "Lizards and salamanders", 1, "Training", "Right-click a supported lizard or salamander while holding a Lizard Net. Each species has its own Hunter level requirement.", "Overworld wetlands, arid, tropical, highland and warm grassland biomes day and night; see each creature entry.");
        add(entries, "hunter", "animals", "Chinchompas and other catches", 1, "Training", "Right-click chinchompas, kebbits, herbiboar, antelope, larupia, graahk, kyatt, pyre foxes and jerboas with an empty hand or Hunter tool. Check each creature's Hunter level first. Temporary boosts count for catches.", "Gielinor hunting areas and Overworld day and night habitats. See the creature entries for locations and rumour eligibility.");
        add(entries, "construction", "building", "Building blocks", 1, "Training", "Place crafted building blocks such as planks, bricks, glass, walls and stairs for XP.", "Build at your Overworld base or Player-Owned House.");
        add(entries, "sailing", "travel", "Swimming and boat travel", 1, "Training", "Swim or travel by boat for Sailing XP. Higher levels increase swim speed and boat momentum.", "Overworld rivers and oceans.");
        add(entries, "archaeology", "excavation", "Excavation", 1, "Training", "Use a shovel on dirt, sand, gravel, clay and other shovel blocks for XP and a chance of buried treasure.", "Overworld riverbanks, beaches and excavation areas.");
        // Three archaeology treasure milestones. The level is 40 + i * 20, so gold nuggets unlock
        // at 40, emeralds at 60 and diamonds at 80.
        for (int i = 0; i < 3; i++) {
            // The array is indexed by i, so its order sets which treasure gets which level.
            String treasure = new String[]{"Gold nuggets", "Emeralds", "Diamonds"}[i];
            // The lowercased name is placed in the sentence, for example "…can now include
            // emeralds."
            add(entries, "archaeology", "treasure_" + i, treasure, 40 + i * 20, "Milestone", "Excavation treasure rolls can now include " + treasure.toLowerCase(Locale.ROOT) + ". These are chance rewards, not guaranteed drops.", "Use a shovel on suitable blocks while excavating in the Overworld.");
        }
    }

    /**
     * Adds level unlocks generated from progression catalogs: runes, fish, per-skill benefits,
     * repair discounts, house furniture, herb seeds, rooftop courses, shortcuts and implings.
     */
    private static void addProgression(Map<String, List<SkillGuideEntry>> entries) {
        for (RunecraftingProgression.Rune rune : RunecraftingProgression.RUNES) {
            // Runes with an altar point to the altar hall; runes without one point to the
            // crafting-grid recipe, in both the instructions and the location.
            add(entries, "runecrafting", "rune_" + rune.id(), rune.displayName(), rune.level(), "Rune unlock", "Requires Runecrafting " + rune.level() + ". Grants " + rune.experiencePerRune() + " Runecrafting XP per rune before outfit bonuses. " + (rune.hasAltar() ? "Use essence on the matching altar. " : "Craft this rune's recipe at a crafting grid. ") + "Locked attempts consume no ingredients. These are rune crafting requirements; obtaining or using runes does not require Runecrafting levels.", rune.hasAltar() ? "The Runecrafting altar hall beneath World Spawn." : "Use the recipe viewer at a crafting grid.");
        }
        for (FishingProgression.Catch fish : FishingProgression.CATCHES) {
            // The fish's tool supplies both its label and an extra instruction sentence; the
            // location comes straight from the catch data.
            add(entries, "fishing", "fish_" + fish.itemPath(), fish.name(), fish.level(), "Fishing unlock", "Requires Fishing " + fish.level() + ". Left-click a spot listing this fish with " + fish.tool().label + ". " + fish.tool().instructions + " Only unlocked fish for that tool enter the catch pool. These are OSRS Fishing levels; AnotherScape spots do not add OSRS quest or secondary-skill requirements.", fish.location());
        }
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            // Every milestone level that SkillBenefits lists for a skill becomes a "Boost" entry
            // in that skill's list.
            for (int level : SkillBenefits.milestones(skill.id())) {
                // Level 1 is titled "Level benefits" and has no extra note. Every other level gets
                // the note that the benefits are totals at that level rather than stacking
                // rewards.
                add(entries, skill.id(), "benefit_" + level, level == 1 ? "Level benefits" : "Level " + level + " boosts", level, "Boost", SkillBenefits.describe(skill.id(), level) + (level == 1 ? "" : " These are total benefits at this level, not stacking rewards. Passive bonuses improve between milestones too."), "Automatic while training or using this skill. Notes show your current level's benefits.");
            }
        }
        for (int level : List.of(25, 50, 75)) {
            // The cost is 5 - level / 25 Minecraft levels, so the three entries read 4 at level
            // 25, 3 at level 50 and 2 at level 75.
            add(entries, "smithing", "repair_" + level, "Cheaper component repairs", level, "Unlock", "Supported AnotherScape component repairs now cost " + (5 - level / 25) + " Minecraft XP levels at an anvil. Required repair components are still consumed.", "An anvil at your base. Use the equipment's matching repair component.");
        }
        for (PohFurnitureCatalog.Entry furniture : PohFurnitureCatalog.entries()) {
            // The price is printed with comma grouping in Locale.ROOT. The function text is the
            // enum constant name, lowercased and passed through words.
            add(entries, "construction", "furniture_" + furniture.objectId(), furniture.name(), furniture.constructionLevel(), "Furniture", "Buy for " + String.format(Locale.ROOT, "%,d", (long) furniture.price()) + " GP and place in your Player-Owned House. Function: " + words(furniture.function().name().toLowerCase(Locale.ROOT)) + ".", "The Demon Butler's furniture shop in your Player-Owned House. Use /poh to enter.");
        }
        for (HerbloreContent.HerbEntry herb : HerbloreContent.HERBS) {
            // Herb seed unlocks go to Farming, not Herblore, at each herb's farming level.
            add(entries, "farming", "herb_seed_" + herb.id(), herb.displayName() + " seed drops", herb.farmingLevel(), "Seed unlock", "Breaking grass and ferns can now drop this herb's seeds. Higher-level seeds join the existing reward pool. Plant the seeds on dirt or farmland to grow herbs for Herblore.", "Grass and ferns in the Overworld. Grow herbs outside Gielinor's decorative herb patches.");
        }
        for (OsrsAgilityTeleports.Course course : OsrsAgilityTeleports.courses()) {
            // Non-rooftop courses are skipped here.
            if (!course.rooftop()) continue;
            // The first obstacle is taken as the entrance, so a rooftop course must have at least
            // one obstacle or getFirst throws.
            OsrsAgilityTeleports.Obstacle entrance = course.obstacles().getFirst();
            // Shows per-obstacle XP, completion bonus and lap XP side by side, all read from the
            // course rather than calculated here.
            add(entries, "agility", "rooftop_" + course.id(), course.name() + " Rooftop Course", course.requiredLevel(), "Rooftop course", "Right-click each obstacle in order. Requires Agility " + course.requiredLevel() + "; temporary boosts count. Each cleared obstacle awards " + course.obstacleXp() + " base XP. The final obstacle also awards a " + course.completionBonusXp() + " XP completion bonus (" + course.lapXp() + " base XP per full lap). Skipped or repeated obstacles award no XP or marks. Each rewarded obstacle has a 1 in 10 chance of a Mark of Grace.", "Gielinor: start at the " + entrance.label().toLowerCase(Locale.ROOT) + " in " + course.name() + ". OSRS map tile " + entrance.x() + ", " + entrance.y() + " (plane " + entrance.plane() + "). These are OSRS map tiles, not Minecraft coordinates.");
        }
        for (OsrsAgilityShortcuts.Shortcut shortcut : OsrsAgilityShortcuts.shortcuts()) {
            // Requirements are sorted by skill id so that shortcuts with the same skills build
            // equal, same-ordered lists; ShortcutGroup depends on this to merge them. The category
            // "Shortcut" is the value that AGILITY_PROGRESSION filters out.
            entries.get("agility").add(new SkillGuideEntry(shortcut.id(), shortcut.name(), "Shortcut", shortcut.skills().entrySet().stream().sorted(Map.Entry.comparingByKey()).map(skillEntry -> new SkillGuideEntry.Requirement(skillEntry.getKey(), skillEntry.getValue(), false)).toList(), "Right-click the shortcut or nearby ground at its entrance. Requires " + shortcut.requirements() + ". Use /agility shortcuts to find nearby routes.", "Gielinor: OSRS map tiles " + shortcut.source().x() + ", " + shortcut.source().y() + " (plane " + shortcut.source().plane() + ") to " + shortcut.destination().x() + ", " + shortcut.destination().y() + " (plane " + shortcut.destination().plane() + "). These are OSRS map tiles, not Minecraft coordinates."));
        }
        // The fixed tier list sets which implings get entries; each id is the tier plus
        // "_impling", and CoinEconomyEvents gives its level and XP.
        for (String tier : List.of("baby", "young", "gourmet", "earth", "essence", "eclectic", "nature", "magpie", "ninja", "crystal", "dragon", "lucky")) {
            String id = tier + "_impling";
            // Only the crystal tier gets the Prifddinas location; every other tier shares the
            // Puro-Puro text.
            add(entries, "hunter", id, words(id), CoinEconomyEvents.implingLevel(id), "Impling", "Use a Butterfly Net with an empty Impling Jar in your inventory. Catching grants " + CoinEconomyEvents.implingExperience(id) + " Hunter XP and fills one jar. Killing gives no Hunter XP. Implings do not receive the ordinary bonus-catch roll or count towards Hunter rumours.", tier.equals("crystal") ? "Prifddinas in Gielinor, or Overworld woodlands day and night." : "Puro-Puro in Gielinor, or Overworld temperate fields day and night.");
        }
    }

    /**
     * Adds Hunter creatures, rumour masters and three fixed Hunter NPC entries.
     */
    private static void addHunter(Map<String, List<SkillGuideEntry>> entries) {
        for (HunterCatalog.Creature creature : HunterCatalog.CREATURES) {
            // A creature with an empty part is marked as not used for rumours. Otherwise the text
            // shows the method's rare-part odds and the creature's pity threshold, for example
            // "1/N per catch, guaranteed by M matching catches".
            String rumour = creature.part().isEmpty() ? " This creature is not assigned for rumours." : " On an assigned rumour, find " + creature.part() + ": 1/" + creature.method().rarePartOneIn + " per catch, guaranteed by " + creature.pityThreshold() + " matching catches. Bonus loot does not add another roll.";
            // Only butterfly-method creatures show an XP figure, taken from
            // HunterCatalog.butterflyExperience; the others get a general XP-and-loot sentence.
            add(entries, "hunter", "creature_" + creature.id(), creature.name(), creature.level(), "Hunter creature", "Right-click with " + creature.method().tool + ". Requires Hunter " + creature.level() + "; temporary boosts count. " + (creature.method() == HunterCatalog.Method.BUTTERFLY ? "Catching grants " + HunterCatalog.butterflyExperience(creature.id()) + " Hunter XP and fills one jar. " : "Catching grants Hunter XP and loot. ") + "Killing gives no Hunter XP or rumour progress. " + rumour, creature.location());
        }
        for (HunterCatalog.Master master : HunterCatalog.MASTERS) {
            HunterCatalog.Tier tier = master.tier();
            // The rumour requirement uses the tier's level with the true flag, matching the
            // "earned Hunter" wording. The coin formula is only text here; for example, a
            // multiplier of 1 at earned level 50 describes 2 x 1 x (50 + 150) = 400 coins.
            entries.get("hunter").add(new SkillGuideEntry("rumour_" + master.id(), master.name() + " - " + tier.label, "Hunter rumour", List.of(new SkillGuideEntry.Requirement("hunter", tier.level, true)), "Right-click for a creature assignment, hunt its rare part, then return to this same master. Requires earned Hunter " + tier.level + ". Only matching catches while this master's rumour is active count. Completion gives " + tier.experience + " Hunter XP, coins (2 x " + tier.rewardMultiplier + " x (50 + 3 x earned Hunter level)), and a 1/1,000 baby chinchompa chance. Switch masters to pause and resume saved rumours. Unfinished rumours held by other masters block their creatures. Evidence survives death and logout without inventory space. Use /task to check progress. Speak again after claiming for another rumour.", "Hunter Guild in Varlamore: the Burrow below the guild. World Spawn representatives are scattered around the hub: Gilman by the north pond, Cervus east of the farm, Ornus on the southern lawn, Aco beside the stable approach, Teco by the travel court, Wolf near the southeast cherry grove, Verity by the northwest guild and Apatura by the south commons. Overworld villages: Gilman in plains, Cervus in taiga, Ornus and Aco in savanna, Teco in desert, and Wolf in snowy villages."));
        }
        // Fixed NPC entries at level 1, so they sort among the other level-1 Hunter entries by
        // title.
        add(entries, "hunter", "guild_scribe_verity", "Guild Scribe Verity", 1, "Hunter NPC", "Right-click for active rumour progress and total completions. Sneak-right-click to toggle back-to-back assignments. Avoiding repeats is enabled by default; a repeat is possible if it is the only unblocked target.", "Hunter Guild in Varlamore: the Burrow below the guild. World Spawn representatives are scattered around the hub: Gilman by the north pond, Cervus east of the farm, Ornus on the southern lawn, Aco beside the stable approach, Teco by the travel court, Wolf near the southeast cherry grove, Verity by the northwest guild and Apatura by the south commons. Overworld villages: Gilman in plains, Cervus in taiga, Ornus and Aco in savanna, Teco in desert, and Wolf in snowy villages.");
        add(entries, "hunter", "guildmaster_apatura", "Guildmaster Apatura", 1, "Hunter NPC", "Explains rumours and the four earned-level tiers: novice 46, adept 57, expert 72 and master 91.", "Hunter Guild entrance in Varlamore, or by the south commons at World Spawn.");
        add(entries, "hunter", "aleck", "Aleck's Hunter Emporium", 1, "Hunter NPC", "Buy Hunter supplies, including Bird Snares, Lizard Nets, Butterfly Nets, empty Butterfly Jars and empty Impling Jars.", "Yanille Hunter shop, or the Hunter supplies representative on the west market lane at World Spawn.");
    }

    /**
     * Adds Sailing courses, task types, trawling shoals, salvage sites, boats and fittings.
     */
    private static void addShips(Map<String, List<SkillGuideEntry>> entries) {
        for (SailingCourseCatalog.Course course : SailingCourseCatalog.all()) {
            // One entry per sailing course, with its level, XP and mark reward.
            add(entries, "sailing", "course_" + course.id(), course.name(), course.level(), "Sailing course", "Pilot a skiff with a helm and sails through the marked rings in order, then return to the start. Complete a lap for " + course.xp() + " Sailing XP, " + course.marks() + " sailing marks and a keg on your first completion. Personal bests are saved.", "Use /sailing for start coordinates, records and port keg trading. Dismounting or teleporting ends the run; each course has a 15-minute limit.");
        }
        add(entries, "sailing", "keg_upgrades", "Better boat kegs", 33, "Ship supplies", "Craft filled kegs from an empty keg and two brewing ingredients, earn first-lap kegs from sailing courses, or buy them at an OSRS port with coins or sailing marks. Higher tiers restore more food and grant longer regeneration; each drink uses one wheat from cargo and has a shared 30-second cooldown.", "Use /sailing kegs, or the Sailing courses & kegs button at port boards and ledgers. Filled kegs need Sailing 33 and Construction 25 to install on a skiff or sloop.");
        add(entries, "sailing", "port_courier_tasks", "Port courier tasks", 1, "Training", "Choose a courier job at an OSRS port notice board. Pilot a boat with a cargo hold to the origin ledger, load its crates, then sail to the destination ledger to deliver them for Sailing XP and coins.", "Use /porttasks or /task to track assignments. Task slots increase at Sailing 7, 28, 56 and 84.");
        add(entries, "sailing", "port_bounty_tasks", "Port bounty tasks", 30, "Training", "Choose a bounty at an OSRS port board. Kill the requested sea creatures while piloting your boat; trophies collect in cargo, then your inventory. Mounted cannons also target assigned sea birds.", "Claim with all required trophies at any port ledger or port master. The task menu gives the nearest habitat coordinates.");
        add(entries, "sailing", "open_water_trawling", "Open-water trawling", 23, "Training", "Install a trawling net and cargo hold on a skiff or sloop. Press N to lower the net and sail to catch common fish and earn Fishing and Sailing XP. Shoals improve catches but are optional.", "Any open water. OSRS shoals follow fixed routes and offer deep-sea fish and higher XP.");
        // Remembers fish species already added so that each species gets a single trawling entry.
        HashSet<String> species = new HashSet<>();
        for (SailingActivityCatalog.Shoal shoal : SailingActivityCatalog.shoals()) {
            // HashSet.add returns false for a repeated species, so only the first shoal of each
            // fish supplies its level and net tier; later shoals of that fish are skipped.
            if (!species.add(shoal.fish())) continue;
            // minNetTier indexes the four net names, so it must be 0 to 3: 0 reads "rope or
            // better" and 3 reads "cotton or better". Any other value throws.
            add(entries, "fishing", "trawl_" + shoal.fish(), words(shoal.fish()), shoal.fishingLevel(), "Trawling shoal", "Follow this shoal with lowered trawling nets and room in the boat chest. A Fathom Stone locates the nearest shoal. Catching grants bonus Fishing and Sailing XP.", "OSRS world only. Required net: " + List.of("rope", "linen", "hemp", "cotton").get(shoal.minNetTier()) + " or better.");
        }
        for (SailingActivityCatalog.Salvage salvage : SailingActivityCatalog.salvage()) {
            // Salvage ids are used as given, with no prefix added.
            add(entries, "sailing", salvage.id(), salvage.name(), salvage.level(), "Salvaging", "Stop beside the corresponding OSRS shipwreck and click the installed hook or press B. Hauls repeat into cargo and grant Sailing XP. Sort salvage at a port bench, crafted bench or boat station for loot and more XP.", "OSRS shipwrecks. Full cargo, sailing away or leaving the boat stops hauling. Click the hook again to stop.");
        }
        for (SailingBoatKind kind : SailingBoatKind.values()) {
            // One entry object needs both Sailing and Construction at the boat kind's level, and
            // is added to both lists below.
            SkillGuideEntry entry = new SkillGuideEntry("boat_" + kind.id, words(kind.id), "Boat", List.of(new SkillGuideEntry.Requirement("sailing", kind.level, false), new SkillGuideEntry.Requirement("construction", kind.level, false)), "Craft matching planks, a hull and a timber keel from logs, then assemble the boat at a crafting table. All seven woods are supported; launching also requires the wood tier's level. Place it on water, then install a helm. This vessel has " + kind.utilitySlots + " optional utility station(s).", "Open water with room for the hull. The recipe viewer shows the required materials.");
            entries.get("sailing").add(entry);
            // Both skill lists hold the same entry instance; each list sorts it by its own skill's
            // level.
            entries.get("construction").add(entry);
        }
        for (SailingPart part : SailingPart.all()) {
            // Fittings can need different Sailing and Construction levels. Whether the fitting
            // takes a utility station or a core station depends on its facility's utility flag.
            SkillGuideEntry entry = new SkillGuideEntry("fitting_" + part.id(), part.name(), "Fitting", List.of(new SkillGuideEntry.Requirement("sailing", part.sailing(), false), new SkillGuideEntry.Requirement("construction", part.construction(), false)), "Craft and use the fitting on a launched raft, skiff or sloop. The hull's skill requirements also apply. " + (part.facility().utility ? "Occupies an optional utility station." : "Uses a dedicated core station."), "Click a side to place utility fittings. V: sails, I: cargo, B: salvage, N: nets. Cannons fire outwards from their side.");
            entries.get("sailing").add(entry);
            entries.get("construction").add(entry);
        }
    }

    /**
     * The common entry builder: a single requirement on the entry's own skill at the given level,
     * with the flag false. skill must be a key that createEntries set up, or get returns null and
     * the add throws.
     */
    private static void add(Map<String, List<SkillGuideEntry>> entries, String skill, String id, String title, int level, String category, String instructions, String location) {
        entries.get(skill).add(new SkillGuideEntry(id, title, category, List.of(new SkillGuideEntry.Requirement(skill, level, false)), instructions, location));
    }

    /**
     * Turns a snake_case id into a title by replacing underscores with spaces and capitalising
     * only the first character, so "rune_essence" becomes "Rune essence".
     */
    private static String words(String id) {
        String text = id.replace('_', ' ');
        // charAt(0) throws on an empty string, so every id passed here must be non-empty. Later
        // words keep their original case.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
