/*
 * Defines each runic enchantment as an enum constant that carries an id, a display name, a
 * description, a level cap and its own rule for which item stacks it may go on. Eligibility goes
 * through supports, which rejects the anotherscape black_mask and requires the item to be from
 * that namespace or to be an armor or shield item, then hands off to the constant's supportsTarget
 * override. Those overrides mix instanceof checks against vanilla item classes with substring or
 * exact matches on the item's registry path, using shared static helpers. The three barrage
 * constants conflict with one another.
 */
package com.alsavia.anotherscape.enchanting;

import com.alsavia.anotherscape.item.MagicWeaponItem;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;

public enum RunicEnchantmentType {
    /**
     * The MagicWeaponItem exclusion is evaluated first, so a magic weapon is rejected even if it
     * is also an instance of one of the melee classes that follow.
     */
    BLADE_ECHO("blade_echo", "Blade Echo", "Raises the minimum and maximum melee hit roll.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            Item item = stack.getItem();
            return !(item instanceof MagicWeaponItem)
                    && (item instanceof net.minecraft.world.item.SwordItem
                    || item instanceof net.minecraft.world.item.AxeItem
                    || item instanceof net.minecraft.world.item.PickaxeItem
                    || item instanceof net.minecraft.world.item.MaceItem
                    || item instanceof net.minecraft.world.item.TridentItem);
        }
    },
    ARCANE_CONDUIT("arcane_conduit", "Arcane Conduit", "Raises magic hit-roll bounds and projectile speed.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return stack.getItem() instanceof MagicWeaponItem;
        }
    },
    /**
     * ProjectileWeaponItem is the vanilla base for bows and crossbows, so both qualify here, as
     * does any subclass.
     */
    DEADEYE("deadeye", "Deadeye", "Raises the minimum and maximum ranged hit roll.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            Item item = stack.getItem();
            return item instanceof ProjectileWeaponItem;
        }
    },
    /**
     * Uses the same tests as supportsShield; path checks are substring matches, so any path
     * containing "ward" or "defender" qualifies.
     */
    BULWARK_WARD("bulwark_ward", "Bulwark Ward", "Held shields and defenders reduce incoming damage by 4% per level.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return stack.getItem() instanceof ShieldItem
                    || idContains(stack, "shield")
                    || idContains(stack, "defender")
                    || idContains(stack, "ward")
                    || idContains(stack, "bulwark");
        }
    },
    /**
     * LIFESTEAL, POISON and FREEZE share supportsOffensiveWeapon and so accept the same stacks,
     * which include magic and projectile weapons, unlike BLADE_ECHO.
     */
    LIFESTEAL("lifesteal", "Lifesteal", "Weapon hits heal 9% to 15% of damage, with a small cap.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsOffensiveWeapon(stack);
        }
    },
    POISON("poison", "Poison", "Weapon hits poison the target.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsOffensiveWeapon(stack);
        }
    },
    FREEZE("freeze", "Freeze", "Weapon hits chill and slow; player durations are reduced.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsOffensiveWeapon(stack);
        }
    },
    BERSERKERS_EDGE("berserkers_edge", "Berserker's Edge", "Swords and axes gain up to 8% damage per level at critical health.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsSwordOrAxe(stack);
        }
    },
    /**
     * Checks only for "boots" in the registry path, with no ArmorItem test; the namespace-or-armor
     * gate in supports still applies.
     */
    ABYSSAL_STEP("abyssal_step", "Abyssal Step", "Boots move faster in hostile dimensions, caves, and darkness.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsBoots(stack);
        }
    },
    LUCKY_CATCH("lucky_catch", "Lucky Catch", "Fishing rods pull better bonus catches.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return stack.getItem() instanceof FishingRodItem || idContains(stack, "fishing_rod");
        }
    },
    ORB_CHARGE("orb_charge", "Orb Charge", "Staffs, wands, and tridents can fire extra magic projectiles.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsMagicFocus(stack);
        }
    },
    PRAYERFUL_PROTECTION("prayerful_protection", "Prayerful Protection", "Crouch-blocking reduces damage, capped at 24%.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsArmor(stack) || supportsShield(stack);
        }
    },
    /**
     * Capped at level 2, and shields are judged by supportsHolyHeartsShield, which turns away
     * defender paths that supportsShield would accept.
     */
    HOLY_HEARTS("holy_hearts", "Holy Hearts", "Grants half a heart per level, capped at three extra hearts.", 2) {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsArmor(stack) || supportsHolyHeartsShield(stack);
        }
    },
    FROST_WARD("frost_ward", "Frost Ward", "Armor prevents freezing.", 1) {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsArmor(stack);
        }
    },
    SAGES_FAVOR("sages_favor", "Sage's Favor", "Armor increases XP gained by 2.5% per level.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsArmor(stack);
        }
    },
    /**
     * Accepted exactly when combatTriangleArmorSet maps the path to a set name.
     */
    GUTHIX_BALANCE("guthix_balance", "Guthix Balance", "Boosts its set's combat style and shifts defenses by the combat triangle.") {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return combatTriangleArmorSet(stack) != null;
        }
    },
    /**
     * Exact path matches, so only items whose path is exactly one of these two strings qualify.
     */
    LIGHTNING_STRIKE("lightning_strike", "Lightning Strike", "Voidwaker and Thunder Khopesh hits call down lightning.", 1) {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return idPathEquals(stack, "voidwaker") || idPathEquals(stack, "thunder_khopesh");
        }
    },
    FIRE_BARRAGE("fire_barrage", "Fire Barrage", "Dragon Hunter Wand hits can summon a 3x3 patch of fire.", 1) {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return idPathEquals(stack, "dragon_hunter_wand");
        }
    },
    ICE_BARRAGE("ice_barrage", "Ice Barrage", "Staff hits can summon a 3x3 patch of icy fire that slows without burning.", 1) {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return idPathEquals(stack, "holy_sanguinesti_staff")
                    || idPathEquals(stack, "dragon_hunter_wand")
                    || idPathEquals(stack, "purging_staff");
        }
    },
    BLOOD_BARRAGE("blood_barrage", "Blood Barrage", "Selected staffs and wands summon rising blood particles and siphon health.", 1) {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return idPathEquals(stack, "twinflame_staff")
                    || idPathEquals(stack, "dragon_hunter_wand")
                    || idPathEquals(stack, "purging_staff")
                    || idPathEquals(stack, "sanguinesti_staff");
        }
    },
    /**
     * Capped at level 2 through the four-argument constructor.
     */
    BLAST_MINE("blast_mine", "Blast Mine", "Pickaxes mine 4 blocks at level I or 9 blocks at level II.", 2) {
        @Override
        protected boolean supportsTarget(ItemStack stack) {
            return supportsPickaxe(stack);
        }
    };

    /**
     * Level cap for constants built with the three-argument constructor; constants passing a
     * fourth argument use that value instead.
     */
    public static final int MAX_LEVEL = 3;

    private final String id;
    private final String displayName;
    private final String description;
    private final int maxLevel;

    RunicEnchantmentType(String id, String displayName, String description) {
        this(id, displayName, description, MAX_LEVEL);
    }

    RunicEnchantmentType(String id, String displayName, String description, int maxLevel) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.maxLevel = maxLevel;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    /**
     * GUTHIX_BALANCE gets a four-line breakdown in place of its one-line description; every other
     * constant returns a one-element list holding description.
     */
    public List<String> descriptionLines() {
        if (this == GUTHIX_BALANCE) {
            return List.of(
                    "Boosts damage for its armor style.",
                    "Torva: resists ranged, weak to magic.",
                    "Masori: resists magic, weak to melee.",
                    "Ancestral: resists melee, weak to ranged."
            );
        }
        return List.of(description);
    }

    /**
     * Single-level enchantments never show a numeral: FROST_WARD (cap 1) is always "Frost Ward",
     * while HOLY_HEARTS at level 2 gives "Holy Hearts II". The level goes straight to roman
     * without being compared to maxLevel.
     */
    public String displayName(int level) {
        return maxLevel <= 1 ? displayName : displayName + " " + roman(level);
    }

    public int maxLevel() {
        return maxLevel;
    }

    /**
     * True only for two different barrage constants: FIRE_BARRAGE with ICE_BARRAGE is true,
     * FIRE_BARRAGE with itself is false, and any pairing with a non-barrage constant is false.
     */
    public boolean conflictsWith(RunicEnchantmentType other) {
        return this != other && isBarrage(this) && isBarrage(other);
    }

    /**
     * Final, so every constant passes the same gate before its own rule runs. A vanilla diamond
     * sword fails the gate (wrong namespace, neither ArmorItem nor ShieldItem) even though
     * BLADE_ECHO's supportsTarget would accept a SwordItem; a vanilla shield passes as a
     * ShieldItem and BULWARK_WARD then accepts it.
     */
    public final boolean supports(ItemStack stack) {
        // Checked before the armor rules, which would otherwise accept this path because it
        // contains "mask".
        if (isAnotherScapeItem(stack) && idPathEquals(stack, "black_mask")) {
            return false;
        }
        return (isAnotherScapeItem(stack) || stack.getItem() instanceof ArmorItem || stack.getItem() instanceof ShieldItem) && supportsTarget(stack);
    }

    protected abstract boolean supportsTarget(ItemStack stack);

    /**
     * Compares only the namespace of the item's registry key with "anotherscape".
     */
    public static boolean isAnotherScapeItem(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("anotherscape");
    }

    /**
     * Accepts magic weapons, the vanilla melee tool and weapon classes, and projectile weapons,
     * using class checks only with no path matching.
     */
    private static boolean supportsOffensiveWeapon(ItemStack stack) {
        Item item = stack.getItem();
        return item instanceof MagicWeaponItem
                || item instanceof net.minecraft.world.item.SwordItem
                || item instanceof net.minecraft.world.item.AxeItem
                || item instanceof net.minecraft.world.item.PickaxeItem
                || item instanceof net.minecraft.world.item.MaceItem
                || item instanceof net.minecraft.world.item.TridentItem
                || item instanceof ProjectileWeaponItem;
    }

    /**
     * Magic weapons are rejected up front, so a magic item whose path contains "sword" or "fang"
     * still fails.
     */
    private static boolean supportsSwordOrAxe(ItemStack stack) {
        Item item = stack.getItem();
        if (supportsMagicFocus(stack)) {
            return false;
        }
        return item instanceof net.minecraft.world.item.SwordItem
                || item instanceof net.minecraft.world.item.AxeItem
                || idContains(stack, "sword")
                || idContains(stack, "scimitar")
                || idContains(stack, "longsword")
                || idContains(stack, "khopesh")
                || idContains(stack, "fang")
                || idContains(stack, "maul")
                || idContains(stack, "halberd")
                || idContains(stack, "battleaxe")
                || idContains(stack, "hatchet")
                || isAxeId(stack);
    }

    private static boolean supportsMagicFocus(ItemStack stack) {
        return stack.getItem() instanceof MagicWeaponItem;
    }

    private static boolean supportsShield(ItemStack stack) {
        return stack.getItem() instanceof ShieldItem
                || idContains(stack, "shield")
                || idContains(stack, "defender")
                || idContains(stack, "ward")
                || idContains(stack, "bulwark");
    }

    /**
     * The defender exclusion overrides everything else, including a ShieldItem instance: a path
     * like "iron_defender" fails, while one containing "shield", "ward" or "bulwark" passes.
     * Public and reads the path once instead of going through idContains.
     */
    public static boolean supportsHolyHeartsShield(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return !path.contains("defender")
                && (stack.getItem() instanceof ShieldItem
                || path.contains("shield")
                || path.contains("ward")
                || path.contains("bulwark"));
    }

    private static boolean supportsPickaxe(ItemStack stack) {
        return stack.getItem() instanceof net.minecraft.world.item.PickaxeItem || idContains(stack, "pickaxe");
    }

    private static boolean supportsBoots(ItemStack stack) {
        return idContains(stack, "boots");
    }

    /**
     * Matching is by substring, so "helm" also covers "helmet" and "legs" covers "platelegs";
     * "hat" counts only when the path does not also contain "hatchet".
     */
    private static boolean supportsArmor(ItemStack stack) {
        Item item = stack.getItem();
        return item instanceof ArmorItem
                || idContains(stack, "helmet") || idContains(stack, "helm") || idContains(stack, "hood") || (idContains(stack, "hat") && !idContains(stack, "hatchet")) || idContains(stack, "mask")
                || idContains(stack, "body") || idContains(stack, "platebody") || idContains(stack, "chestplate") || idContains(stack, "robe_top")
                || idContains(stack, "legs") || idContains(stack, "platelegs") || idContains(stack, "leggings") || idContains(stack, "skirt") || idContains(stack, "chaps")
                || idContains(stack, "boots");
    }

    /**
     * Maps an item's registry path to a set name, or null when none applies, which makes
     * GUTHIX_BALANCE reject the stack. Checks run top to bottom and the first match wins:
     * "torva_platebody" and "avernic_treads" both give "torva", and a "dragon_" path counts only
     * on an ArmorItem, otherwise falling through the later prefixes.
     */
    static String combatTriangleArmorSet(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (path.startsWith("sanguine_torva_")) return "sanguine_torva";
        if ((stack.getItem() instanceof ArmorItem) && path.startsWith("dragon_")) return "dragon";
        if (path.equals("primordial_boots")) return "primordial_boots";
        if (path.equals("pegasian_boots")) return "pegasian_boots";
        if (path.equals("eternal_boots")) return "eternal_boots";
        if (path.equals("slayer_helmet_i")) return "slayer_helmet_i";
        if (path.equals("serpentine_helm")) return "serpentine_helm";
        if (path.startsWith("torva_") || path.equals("avernic_treads")) return "torva";
        if (path.startsWith("masori_")) return "masori";
        if (path.startsWith("ancestral_")) return "ancestral";
        if (path.startsWith("mystic_")) return "mystic";
        if (path.startsWith("bandos_")) return "bandos";
        if (path.startsWith("armadyl_")) return "armadyl";
        if (path.startsWith("virtus_")) return "virtus";
        if (path.startsWith("crystal_")) return "crystal";
        if (path.startsWith("inquisitors_")) return "inquisitor";
        if (path.startsWith("justiciar_")) return "justiciar";
        return null;
    }

    /**
     * "rune_axe" returns true; the extra suffix test keeps pickaxe paths out.
     */
    private static boolean isAxeId(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.endsWith("_axe") && !path.endsWith("_pickaxe");
    }

    /**
     * Only the path is compared, not the namespace, so an item from any namespace with the same
     * path matches.
     */
    private static boolean idPathEquals(ItemStack stack, String value) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().equals(value);
    }

    private static boolean idContains(ItemStack stack, String value) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains(value);
    }

    /**
     * Exactly these three constants count as barrages for conflictsWith.
     */
    private static boolean isBarrage(RunicEnchantmentType enchantment) {
        return enchantment == FIRE_BARRAGE || enchantment == ICE_BARRAGE || enchantment == BLOOD_BARRAGE;
    }

    /**
     * Values 1 to 5 become numerals; anything else, such as 0 or 7, falls back to decimal digits.
     */
    private static String roman(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> Integer.toString(value);
        };
    }
}
