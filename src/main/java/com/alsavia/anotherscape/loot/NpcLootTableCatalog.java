/*
 * Builds the sorted list of loot sources, each an NpcEntry that holds display drops and search
 * text. npcEntries scans entity types registered under the anotherscape namespace. It keeps every
 * monster, plus any other entity that has generated drops, and looks up its boss profile,
 * elemental weakness, demonic flag and display drops. entries() merges these with activity reward
 * sources from ActivityLootCatalog. When an NPC id is also an activity source, only the activity
 * entry is kept. The NpcEntry compact constructor normalizes names, descriptions and drop order
 * for every entry, whichever list it comes from.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.generated.OsrsGeneratedBossMechanics;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.magic.ElementalWeaknesses;
import com.alsavia.anotherscape.magic.SpellElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobCategory;

public final class NpcLootTableCatalog {
    private NpcLootTableCatalog() {}

    public static List<NpcEntry> entries() {
        List<NpcEntry> entries = new ArrayList<>(npcEntries().stream()
                .filter(entry -> ActivityLootCatalog.find(entry.id()) == null)
                .toList());
        for (ActivityRewardSources.Source source : ActivityLootCatalog.entries()) {
            entries.add(new NpcEntry(
                    source.id(), source.name(), false, SpellElement.NONE, false, source.drops(),
                    true, source.description()
            ));
        }
        // Booleans sort false before true, so reversed() puts true first. The result is bosses,
        // then activities (which are never bosses), then other NPCs. Within each group entries go
        // by lowercase name, and the id decides ties, so the order stays stable when names match.
        return entries.stream()
                .sorted(Comparator.comparing(NpcEntry::boss).reversed()
                        .thenComparing(Comparator.comparing(NpcEntry::activity).reversed())
                        .thenComparing(entry -> entry.name().toLowerCase(Locale.ROOT))
                        .thenComparing(entry -> entry.id().toString()))
                .toList();
    }

    public static List<NpcEntry> npcEntries() {
        return BuiltInRegistries.ENTITY_TYPE.entrySet().stream()
                .filter(entry -> "anotherscape".equals(entry.getKey().location().getNamespace()))
                .filter(entry -> entry.getValue().getCategory() == MobCategory.MONSTER
                        || hasConfiguredDrops(entry.getKey().location()))
                .map(entry -> {
                    ResourceLocation id = entry.getKey().location();
                    // A blank description name falls back to the id path in the compact
                    // constructor.
                    String name = entry.getValue().getDescription().getString();
                    // An NPC counts as a boss exactly when it has a generated boss mechanics
                    // profile.
                    boolean boss = OsrsGeneratedBossMechanics.profileFor(id) != null;
                    return new NpcEntry(id, name, boss, ElementalWeaknesses.weaknessFor(id),
                            ElementalWeaknesses.isDemonic(id), OsrsNpcDrops.displayDrops(id));
                })
                .sorted(Comparator.comparing(NpcEntry::boss).reversed()
                        .thenComparing(entry -> entry.name().toLowerCase(Locale.ROOT))
                        .thenComparing(entry -> entry.id().toString()))
                .toList();
    }

    private static boolean hasConfiguredDrops(ResourceLocation id) {
        OsrsGeneratedContent.NpcLoot loot = OsrsGeneratedContent.npcLoot(id);
        // A missing loot entry and an empty drop list both count as having no configured drops.
        return loot != null && !loot.drops().isEmpty();
    }

    public record NpcEntry(
            ResourceLocation id,
            String name,
            boolean boss,
            SpellElement weakness,
            boolean demonbaneWeak,
            List<OsrsNpcDrops.DisplayDrop> drops,
            boolean activity,
            String description
    ) {
        /**
         * Used for NPC entries: it marks them as non-activity and gives them an empty description.
         */
        public NpcEntry(
                ResourceLocation id, String name, boolean boss,
                SpellElement weakness, boolean demonbaneWeak,
                List<OsrsNpcDrops.DisplayDrop> drops
        ) {
            this(id, name, boss, weakness, demonbaneWeak, drops, false, "");
        }

        public NpcEntry {
            // A null or blank name becomes the id path, e.g. anotherscape:cave_troll shows as
            // "cave_troll". This means id must not be null whenever the name is blank.
            name = name == null || name.isBlank() ? id.getPath() : name;
            description = description == null ? "" : description;
            // Drops are sorted by ascending displayRarity into an immutable list. drops itself
            // must not be null.
            drops = drops.stream()
                    .sorted(Comparator.comparing(OsrsNpcDrops.DisplayDrop::displayRarity))
                    .toList();
        }

        /** Searchable text describing the source itself, without its drops. */
        public String sourceSearchText() {
            StringBuilder search = new StringBuilder(name)
                    .append(' ').append(id.getPath().replace('_', ' '))
                    .append(' ').append(description);
            // Activities get fixed keywords in place of a weakness. NPCs get the weakness display
            // name followed by "weakness".
            if (activity) {
                search.append(" activity minigame side activity rewards");
            } else {
                search.append(' ').append(weakness.displayName()).append(" weakness");
            }
            if (demonbaneWeak) search.append(" demon demonbane weakness");
            // Lowercasing with Locale.ROOT gives the same text whatever the default locale is.
            return search.toString().toLowerCase(Locale.ROOT);
        }

        /** Source text plus the name and id of every drop. */
        public String searchText() {
            StringBuilder search = new StringBuilder(sourceSearchText());
            for (OsrsNpcDrops.DisplayDrop drop : drops) {
                // Each drop adds its hover name, its full id and its path with spaces, e.g.
                // minecraft:iron_ingot also adds "iron ingot".
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(drop.stack().getItem());
                search.append(' ').append(drop.stack().getHoverName().getString());
                if (itemId != null) search.append(' ').append(itemId).append(' ').append(itemId.getPath().replace('_', ' '));
            }
            return search.toString().toLowerCase(Locale.ROOT);
        }
    }
}
