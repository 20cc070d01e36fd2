/*
 * An enum of storage kinds. Each constant carries a translation key for the menu title, tooltip
 * text, a slot count and a column count, and the row count is derived from the last two. accepts
 * decides what each kind may hold, using item tags, registry path patterns, or herb and seed items
 * listed in HerbloreContent.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.magic.RuneType;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;

public enum PortableStorageType {
    RUNE_POUCH("menu.anotherscape.rune_pouch", "Stores up to four rune types.", 4, 4),
    HERB_SACK("menu.anotherscape.herb_sack", "Stores clean and grimy herbs only.", 28, 7),
    SEED_BOX("menu.anotherscape.seed_box", "Stores Farming seeds only.", 28, 7),
    GEM_BAG("menu.anotherscape.gem_bag", "Stores gems only.", 28, 7),
    LOG_BASKET("menu.anotherscape.log_basket", "Stores logs only.", 28, 7),
    PLANK_SACK("menu.anotherscape.plank_sack", "Stores planks only.", 28, 7);

    private final String titleKey;
    private final String restriction;
    private final int slots;
    private final int columns;

    PortableStorageType(String titleKey, String restriction, int slots, int columns) {
        this.titleKey = titleKey;
        this.restriction = restriction;
        this.slots = slots;
        this.columns = columns;
    }

    public String titleKey() {
        return titleKey;
    }

    public String restriction() {
        return restriction;
    }

    public int slots() {
        return slots;
    }

    public int columns() {
        return columns;
    }

    public int rows() {
        // Ceiling division: 28 slots in 7 columns gives (28 + 6) / 7 = 4 rows, and 4 slots in 4
        // columns gives 1 row.
        return (slots + columns - 1) / columns;
    }

    public boolean accepts(ItemStack stack) {
        // Empty stacks, and any portable or fishing storage item, are refused for every type, so
        // storage items can't be placed inside one another.
        if (stack.isEmpty()
                || stack.getItem() instanceof PortableStorageItem
                || stack.getItem() instanceof FishingStorageItem) {
            return false;
        }
        return switch (this) {
            case RUNE_POUCH -> RuneType.fromStack(stack) != null;
            case HERB_SACK -> isHerb(stack);
            case SEED_BOX -> isSeed(stack);
            case GEM_BAG -> {
                // Only the registry path is checked, not the namespace. Either a name in the fixed
                // set or any path starting with "uncut_" is accepted.
                String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
                yield Set.of("diamond","emerald","amethyst_shard","sapphire","ruby","opal","jade","red_topaz","dragonstone","onyx","zenyte").contains(path) || path.startsWith("uncut_");
            }
            // Accepts the logs tag or any path ending in "_logs".
            case LOG_BASKET -> stack.is(ItemTags.LOGS) || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("_logs");
            // Accepts the planks tag, a path of exactly "plank", or a path ending in "_plank".
            case PLANK_SACK -> stack.is(ItemTags.PLANKS) || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().equals("plank") || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("_plank");
        };
    }

    private static boolean isHerb(ItemStack stack) {
        // An herb listed in HerbloreContent passes at once. Otherwise only items in the
        // anotherscape namespace whose path starts with "grimy_" and ends with "_herb" pass.
        if (HerbloreContent.HERBS.stream().anyMatch(herb -> stack.is(herb.herb().get()))) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null || !"anotherscape".equals(id.getNamespace())) {
            return false;
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.startsWith("grimy_") && path.endsWith("_herb");
    }

    private static boolean isSeed(ItemStack stack) {
        // A seed listed in HerbloreContent passes at once. Otherwise any item from any namespace
        // passes if its path ends in "_seed" or "_seeds".
        if (HerbloreContent.HERBS.stream().anyMatch(herb -> stack.is(herb.seed().get()))) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.endsWith("_seed") || path.endsWith("_seeds");
    }
}
