/*
 * Adds equipment-based bonuses to skill XP and runecrafting rune yield, keeps potion effects on
 * players wearing full outfits, and builds outfit tooltips. Each check reads the head, chest, legs
 * and feet slots in that order and compares the worn item's registry path against per-slot name
 * tables, so every outfit table must keep that same slot order. Bonus fractions that are too small
 * to award yet are carried between calls in the player's persistent data, one remainder per skill
 * id and one for runes, so small percentages still add up over many awards. tickSetEffects does
 * its work only on ticks that are multiples of 20.
 */
package com.alsavia.anotherscape.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class SkillingOutfitBonuses {
    /**
     * Key of a compound in persistent data that holds one double remainder per skill id, written
     * by apply.
     */
    private static final String REMAINDERS_TAG = "AnotherscapeSkillingOutfitXpRemainders";
    private static final String RAIMENT_RUNE_REMAINDER_TAG = "AnotherscapeRaimentRuneRemainder";

    /**
     * XP fractions per slot, indexed like ARMOR_SLOTS: head 0.4%, chest 0.8%, legs 0.6%, feet
     * 0.2%. These sum to 2.0%, and with FULL_SET_BONUS a full set gives 2.5%.
     */
    private static final double[] PIECE_BONUSES = { 0.004D, 0.008D, 0.006D, 0.002D };
    private static final double FULL_SET_BONUS = 0.005D;
    /**
     * Effects last 60 ticks and are renewed once fewer than 40 ticks remain. Checks run every 20
     * ticks, so a worn set renews the effect before it runs out.
     */
    private static final int EFFECT_DURATION = 60;

    /**
     * The index into this array is the slot index used by every piece table, PIECE_BONUSES and
     * GRACEFUL_SUFFIXES.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    private static final String[] FARMER_PIECES = {
            "farmers_strawhat",
            "farmers_jacket",
            "farmers_boro_trousers",
            "farmers_boots"
    };

    private static final String[] ANGLER_PIECES = {
            "angler_hat",
            "angler_top",
            "angler_waders",
            "angler_boots"
    };

    private static final String[] PROSPECTOR_PIECES = {
            "prospector_helmet",
            "prospector_jacket",
            "prospector_legs",
            "prospector_boots"
    };

    private static final String[] RAIMENT_PIECES = {
            "hat_of_the_eye",
            "robe_top_of_the_eye",
            "robe_bottoms_of_the_eye",
            "boots_of_the_eye"
    };

    private static final String[] FORESTRY_PIECES = {
            "forestry_hat",
            "forestry_top",
            "forestry_legs",
            "forestry_boots"
    };

    /**
     * Graceful pieces are matched by the "graceful_" prefix plus one of these suffixes, so any
     * path such as graceful_x_hood counts for the head slot.
     */
    private static final String[] GRACEFUL_SUFFIXES = {
            "hood",
            "top",
            "legs",
            "boots"
    };

    private SkillingOutfitBonuses() {
    }

    /**
     * Sums the bonus fractions that apply to skillId and returns experience plus the whole part of
     * experience times that sum. Only the outfit whose skill equals skillId contributes, but the
     * druidic robes add 10% to every skill. Example: mining with a full prospector set (0.025),
     * experience 100 and a stored remainder of 0.3 gives an exact 2.8, so the bonus is 2, 0.8 is
     * stored and 102 is returned.
     */
    public static long apply(ServerPlayer player, String skillId, long experience) {
        // Zero or negative experience is returned as is, and the remainders stay untouched.
        if (experience <= 0L) {
            return experience;
        }

        double multiplier = 0.0D;
        multiplier += setBonus(player, skillId, "farming", FARMER_PIECES);
        multiplier += setBonus(player, skillId, "fishing", ANGLER_PIECES);
        multiplier += setBonus(player, skillId, "mining", PROSPECTOR_PIECES);
        multiplier += setBonus(player, skillId, "woodcutting", FORESTRY_PIECES);
        multiplier += gracefulBonus(player, skillId);
        if (wearsDruidicRobes(player)) {
            multiplier += 0.10D;
        }
        if (multiplier <= 0.0D) {
            return experience;
        }

        CompoundTag persisted = player.getPersistentData();
        // An absent compound reads as empty, so the first award starts from a remainder of 0.
        // Putting it back below makes sure a newly created compound is saved.
        CompoundTag remainders = persisted.getCompound(REMAINDERS_TAG);
        double exact = experience * multiplier + remainders.getDouble(skillId);
        // The small epsilon lets a sum such as 2.9999999999 floor to 3 instead of 2.
        long bonus = (long) Math.floor(exact + 1.0E-9D);
        remainders.putDouble(skillId, exact - bonus);
        persisted.put(REMAINDERS_TAG, remainders);

        // Caps the result at Long.MAX_VALUE instead of letting the addition wrap negative.
        return bonus > Long.MAX_VALUE - experience ? Long.MAX_VALUE : experience + bonus;
    }

    /**
     * Each Raiment piece adds 10% crafted runes, and a full set adds another 20%, for 60% in
     * total. Fractions carry over in RAIMENT_RUNE_REMAINDER_TAG.
     */
    public static int applyRunecraftingRuneYield(ServerPlayer player, int baseRunes) {
        // A null player or a non-positive count returns the count clamped to 0, without touching
        // the stored remainder.
        if (player == null || baseRunes <= 0) {
            return Math.max(0, baseRunes);
        }

        int pieces = 0;
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            if (isRaimentPiece(itemPath(player, ARMOR_SLOTS[index]), index)) {
                pieces++;
            }
        }
        if (pieces == 0) {
            return baseRunes;
        }

        // Example: full set gives 4 * 0.10 + 0.20 = 0.60. Five base runes with a remainder of 0
        // give an exact 3.0, so 8 runes are returned.
        double multiplier = pieces * 0.10D + (pieces == RAIMENT_PIECES.length ? 0.20D : 0.0D);
        CompoundTag persisted = player.getPersistentData();
        double exactBonus = baseRunes * multiplier
                + persisted.getDouble(RAIMENT_RUNE_REMAINDER_TAG);
        int bonus = (int) Math.floor(exactBonus + 1.0E-9D);
        persisted.putDouble(RAIMENT_RUNE_REMAINDER_TAG,
                exactBonus - bonus);

        return baseRunes + bonus;
    }

    /**
     * Prospector and forestry sets both grant Haste. applyEffect never replaces a stronger effect
     * the player already has.
     */
    public static void tickSetEffects(ServerPlayer player) {
        if (player.tickCount % 20 != 0) {
            return;
        }

        if (wearsFullSet(player, FARMER_PIECES)) {
            applyEffect(player, MobEffects.LUCK);
        }
        if (wearsFullSet(player, ANGLER_PIECES)) {
            applyEffect(player, MobEffects.WATER_BREATHING);
            applyEffect(player, MobEffects.DOLPHINS_GRACE);
        }
        if (wearsFullSet(player, PROSPECTOR_PIECES) || wearsFullSet(player, FORESTRY_PIECES)) {
            applyEffect(player, MobEffects.DIG_SPEED);
        }
        if (wearsFullGracefulSet(player)) {
            applyEffect(player, MobEffects.MOVEMENT_SPEED);
        }
    }

    /**
     * Raiment pieces are checked first because their coloured variant paths are in no other table.
     * Items that are not outfit pieces get an empty list.
     */
    public static List<Component> tooltipLines(ItemStack stack) {
        int raimentPieceIndex = raimentPieceIndex(itemPath(stack));
        if (raimentPieceIndex >= 0) {
            return List.of(
                    Component.literal("Raiments of the Eye").withStyle(ChatFormatting.GOLD),
                    Component.literal("Piece: +10% crafted runes").withStyle(ChatFormatting.GREEN),
                    Component.literal("Full set: +60% crafted runes; bonus runes grant no XP")
                            .withStyle(ChatFormatting.AQUA));
        }

        OutfitPiece piece = outfitPiece(itemPath(stack));
        if (piece == null) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>(List.of(
                Component.literal("Skilling outfit").withStyle(ChatFormatting.GOLD),
                Component.literal("Piece: +" + formatPercent(PIECE_BONUSES[piece.slotIndex()])
                                + " " + piece.skillName() + " XP")
                        .withStyle(ChatFormatting.GREEN),
                Component.literal("Full set: +" + formatPercent(totalFullSetBonus())
                                + " " + piece.skillName() + " XP; " + piece.effectDescription())
                        .withStyle(ChatFormatting.BLUE)));
        // The prospector helmet also gets a lamp on/off line and a toggle hint, both as
        // translation keys.
        if (ProspectorHelmetLamp.isProspectorHelmet(stack)) {
            boolean enabled = ProspectorHelmetLamp.isEnabled(stack);
            lines.add(Component.translatable(enabled
                            ? "item.anotherscape.prospector_helmet.lamp_on"
                            : "item.anotherscape.prospector_helmet.lamp_off")
                    .withStyle(enabled ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
            lines.add(Component.translatable("item.anotherscape.prospector_helmet.lamp_toggle")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // Returns an unmodifiable copy, so every branch returns an unmodifiable list.
        return List.copyOf(lines);
    }

    public static boolean isOutfitPiece(ItemStack stack) {
        String path = itemPath(stack);
        return raimentPieceIndex(path) >= 0 || outfitPiece(path) != null;
    }

    /**
     * Returns 0 unless target equals skillId. Otherwise it adds the bonus for each slot holding
     * that slot's named piece, plus FULL_SET_BONUS when all four match. Example: angler hat and
     * boots for fishing give 0.004 + 0.002 = 0.006.
     */
    private static double setBonus(ServerPlayer player, String skillId, String target, String[] pieces) {
        if (!target.equals(skillId)) {
            return 0.0D;
        }

        double bonus = 0.0D;
        int equipped = 0;
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            if (pieces[index].equals(itemPath(player, ARMOR_SLOTS[index]))) {
                bonus += PIECE_BONUSES[index];
                equipped++;
            }
        }

        return equipped == ARMOR_SLOTS.length ? bonus + FULL_SET_BONUS : bonus;
    }

    /**
     * Works like setBonus for agility, but matches pieces by the graceful name pattern instead of
     * exact names.
     */
    private static double gracefulBonus(ServerPlayer player, String skillId) {
        if (!"agility".equals(skillId)) {
            return 0.0D;
        }

        double bonus = 0.0D;
        int equipped = 0;
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            String path = itemPath(player, ARMOR_SLOTS[index]);
            if (isGracefulPiece(path, index)) {
                bonus += PIECE_BONUSES[index];
                equipped++;
            }
        }
        return equipped == ARMOR_SLOTS.length ? bonus + FULL_SET_BONUS : bonus;
    }

    /**
     * Needs only the top in the chest slot and the bottom in the legs slot; the head and feet
     * slots are ignored.
     */
    private static boolean wearsDruidicRobes(ServerPlayer player) {
        return "third_age_druidic_robe_top".equals(itemPath(player, EquipmentSlot.CHEST))
                && "third_age_druidic_robe_bottom".equals(itemPath(player, EquipmentSlot.LEGS));
    }

    private static boolean wearsFullSet(ServerPlayer player, String[] pieces) {
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            if (!pieces[index].equals(itemPath(player, ARMOR_SLOTS[index]))) {
                return false;
            }
        }
        return true;
    }

    private static boolean wearsFullGracefulSet(ServerPlayer player) {
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            if (!isGracefulPiece(itemPath(player, ARMOR_SLOTS[index]), index)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGracefulPiece(String path, int slotIndex) {
        // The suffix is checked with a leading "_", so graceful_boots matches index 3. An empty
        // path fails the prefix test.
        return path.startsWith("graceful_") && path.endsWith("_" + GRACEFUL_SUFFIXES[slotIndex]);
    }

    /**
     * Searches the farmer, angler, prospector and forestry tables, then the graceful pattern, and
     * returns the first match. Returns null when nothing matches.
     */
    private static OutfitPiece outfitPiece(String itemPath) {
        OutfitPiece piece = outfitPiece(itemPath, FARMER_PIECES,
                "Farming", "Luck I");
        if (piece != null) {
            return piece;
        }

        piece = outfitPiece(itemPath, ANGLER_PIECES,
                "Fishing", "Water Breathing + Dolphin's Grace I");
        if (piece != null) {
            return piece;
        }

        piece = outfitPiece(itemPath, PROSPECTOR_PIECES,
                "Mining", "Haste I");
        if (piece != null) {
            return piece;
        }

        piece = outfitPiece(itemPath, FORESTRY_PIECES,
                "Woodcutting", "Haste I");
        if (piece != null) {
            return piece;
        }

        for (int index = 0; index < GRACEFUL_SUFFIXES.length; index++) {
            if (isGracefulPiece(itemPath, index)) {
                return new OutfitPiece(index, "Agility", "Speed I");
            }
        }
        return null;
    }

    private static OutfitPiece outfitPiece(
            String itemPath,
            String[] pieces,
            String skillName,
            String effectDescription) {
        for (int index = 0; index < pieces.length; index++) {
            if (pieces[index].equals(itemPath)) {
                return new OutfitPiece(index, skillName, effectDescription);
            }
        }
        return null;
    }

    /**
     * Returns the slot index of a Raiment path, or -1 when it is none.
     */
    private static int raimentPieceIndex(String itemPath) {
        for (int index = 0; index < RAIMENT_PIECES.length; index++) {
            if (isRaimentPiece(itemPath, index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Matches the exact base name, or the base followed by "_" and ending in _blue, _green or
     * _red. && binds tighter than ||, so the colour test applies only to the prefixed form.
     */
    private static boolean isRaimentPiece(String itemPath, int index) {
        String base = RAIMENT_PIECES[index];
        return base.equals(itemPath)
                || itemPath.startsWith(base + "_")
                        && (itemPath.endsWith("_blue")
                                || itemPath.endsWith("_green")
                                || itemPath.endsWith("_red"));
    }

    private static void applyEffect(ServerPlayer player, Holder<MobEffect> effect) {
        MobEffectInstance current = player.getEffect(effect);
        // Adds the effect only when it is missing, or when it is at level 0 with under 40 ticks
        // left. A higher-amplifier effect from another source is left alone. The new instance is
        // level 0, ambient, has no particles and shows its icon.
        if (current == null || current.getAmplifier() == 0 && current.getDuration() < 40) {
            player.addEffect(new MobEffectInstance(effect, EFFECT_DURATION, 0, true, false, true));
        }
    }

    private static double totalFullSetBonus() {
        double total = FULL_SET_BONUS;
        for (double pieceBonus : PIECE_BONUSES) {
            total += pieceBonus;
        }
        return total;
    }

    private static String formatPercent(double value) {
        // Locale.ROOT keeps a dot as the decimal separator, so 0.025 becomes "2.5%".
        return String.format(Locale.ROOT, "%.1f%%", value * 100.0D);
    }

    private static String itemPath(ServerPlayer player, EquipmentSlot slot) {
        return itemPath(player.getItemBySlot(slot));
    }

    private static String itemPath(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Items from other namespaces, including air in an empty slot, map to "". That matches no
        // table and fails the graceful prefix test.
        return "anotherscape".equals(id.getNamespace()) ? id.getPath() : "";
    }

    /**
     * slotIndex indexes PIECE_BONUSES for the tooltip's per-piece line.
     */
    private record OutfitPiece(int slotIndex, String skillName, String effectDescription) {
    }
}
