/*
 * Scales combat damage by OSRS-style attack and defence bonuses worn in armor slots, taking each
 * item's stats from a generated catalog. channelFor classifies a hit as stab, slash, crush,
 * ranged, arrow, bolt or magic. The attacker's and the defender's worn bonuses for that channel
 * are then summed. modifyDirectDamage turns both totals into a clamped multiplier, with a weaker,
 * narrower range when both sides are players. modifyUnattributedIncomingDamage applies defence
 * alone and does not clamp. Catalog entries not marked per-piece are treated as full-set stats and
 * split across slots by a fixed share, and tooltipLines prints the resulting per-item stats.
 */
package com.alsavia.anotherscape.combat;

import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.generated.OsrsGeneratedArmorBonusCatalog;
import com.alsavia.anotherscape.item.MagicWeaponItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

public final class EquipmentCombatBonuses {
    /**
     * Each bonus point moves the multiplier by 0.4 percent; for example, attack 50 gives 1 + 50 ×
     * 0.004 = 1.2.
     */
    private static final float BONUS_POINT_SCALE = 0.004F;
    /**
     * Bounds on the combined attack-times-defence multiplier outside PvP.
     */
    private static final float MIN_DAMAGE_MULTIPLIER = 0.20F;
    private static final float MAX_DAMAGE_MULTIPLIER = 1.80F;
    /**
     * PvP halves the per-point effect and narrows the clamp to 0.7–1.3.
     */
    private static final float PVP_BONUS_POINT_SCALE = 0.002F;
    private static final float PVP_MIN_DAMAGE_MULTIPLIER = 0.70F;
    private static final float PVP_MAX_DAMAGE_MULTIPLIER = 1.30F;

    private EquipmentCombatBonuses() {
    }

    public enum DamageChannel {
        STAB("Stab"),
        SLASH("Slash"),
        CRUSH("Crush"),
        RANGED("Range"),
        ARROW("Arrow"),
        BOLT("Bolt"),
        MAGIC("Magic");

        private final String label;

        DamageChannel(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public static float modifyDirectDamage(
        DamageSource source, LivingEntity attacker, LivingEntity defender, ItemStack weapon, float amount
    ) {
        // A null channel means the hit could not be classified, so the amount passes through
        // unchanged.
        DamageChannel channel = channelFor(source, weapon);
        if (channel == null || amount <= 0.0F) {
            return amount;
        }

        int attack = totalAttack(attacker, channel);
        int defence = totalDefence(defender, channel);
        // With no bonuses on either side, the amount is returned as is, without any rounding
        // through the multiplier math.
        if (attack == 0 && defence == 0) {
            return amount;
        }

        // Counts as PvP only when both the attacker and the defender are players.
        boolean pvp = attacker instanceof Player && defender instanceof Player;
        float scale = pvp ? PVP_BONUS_POINT_SCALE : BONUS_POINT_SCALE;
        float attackMultiplier = 1.0F + attack * scale;
        // The 0.15 floor keeps the divisor positive when the defence total is very negative. A
        // worked non-PvP case: attack 50 and defence 100 give 1.2 / 1.4 ≈ 0.857, so 10 damage
        // becomes about 8.57.
        float defenceMultiplier = 1.0F / Math.max(0.15F, 1.0F + defence * scale);
        // Clamping caps both extremes; for example, attack 300 against defence 0 outside PvP would
        // give 2.2, which is cut to 1.8.
        return amount * clamp(
            attackMultiplier * defenceMultiplier,
            pvp ? PVP_MIN_DAMAGE_MULTIPLIER : MIN_DAMAGE_MULTIPLIER,
            pvp ? PVP_MAX_DAMAGE_MULTIPLIER : MAX_DAMAGE_MULTIPLIER);
    }

    /**
     * Applies the defender's generated OSRS-equipment defence to damage that has
     * no known attacking weapon.
     */
    public static float modifyUnattributedIncomingDamage(LivingEntity defender, DamageSource source, float amount) {
        // Passing EMPTY means the magic-weapon check never matches, and a living attacker with no
        // weapon falls through to the melee rules and gets SLASH.
        DamageChannel channel = channelFor(source, ItemStack.EMPTY);
        if (channel == null || amount <= 0.0F) {
            return amount;
        }
        int defence = totalDefence(defender, channel);
        // Always uses the non-PvP scale and no clamp; defence 100 divides damage by 1.4, and
        // defence 0 leaves it unchanged.
        return defence == 0 ? amount
            : amount / Math.max(0.15F, 1.0F + defence * BONUS_POINT_SCALE);
    }

    public static List<Component> tooltipLines(ItemStack stack) {
        OsrsGeneratedArmorBonusCatalog.Stats stats = statsFor(stack);
        // An item whose fourteen stats are all zero, including any non-armor item, gets no tooltip
        // lines.
        if (!hasStats(stats)) {
            return List.of();
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Combat bonuses").withStyle(ChatFormatting.GOLD));
        lines.add(statLine(
            "Attack", stats.attackStab(), stats.attackSlash(), stats.attackCrush())
            .copy().withStyle(ChatFormatting.GREEN));
        // This line is labelled Ranged but also carries magic attack, matching the four-value
        // statLine layout.
        lines.add(statLine(
            "Ranged", stats.attackRanged(), stats.attackArrow(),
            stats.attackBolt(), stats.attackMagic())
            .copy().withStyle(ChatFormatting.GREEN));
        lines.add(statLine(
            "Defence", stats.defenceStab(), stats.defenceSlash(), stats.defenceCrush())
            .copy().withStyle(ChatFormatting.AQUA));
        lines.add(statLine(
            "Defence", stats.defenceRanged(), stats.defenceArrow(),
            stats.defenceBolt(), stats.defenceMagic())
            .copy().withStyle(ChatFormatting.AQUA));
        return lines;
    }

    /**
     * The order decides ties. A magic projectile's own style wins first, then a magic weapon, then
     * an arrow's launcher, then any projectile-tagged damage, then melee when the causing entity
     * is living. Anything else, such as damage with no living cause, returns null.
     */
    public static DamageChannel channelFor(DamageSource source, ItemStack weapon) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof MagicProjectile projectile) {
            return switch (projectile.getCombatStyle()) {
                case MELEE -> DamageChannel.SLASH;
                case RANGED -> DamageChannel.RANGED;
                case MAGIC -> DamageChannel.MAGIC;
            };
        }
        if (weapon.getItem() instanceof MagicWeaponItem) {
            return DamageChannel.MAGIC;
        }
        if (direct instanceof AbstractArrow arrow) {
            ItemStack projectileWeapon = arrow.getWeaponItem();
            // An arrow that records no launcher is still treated as ARROW.
            return projectileWeapon == null || projectileWeapon.isEmpty()
                ? DamageChannel.ARROW : rangedChannel(projectileWeapon);
        }
        if (source.is(DamageTypeTags.IS_PROJECTILE)) {
            return rangedChannel(weapon);
        }
        if (source.getEntity() instanceof LivingEntity) {
            return meleeChannel(weapon);
        }
        return null;
    }

    /**
     * Item classes are checked before registry ids. "crossbow" must be tested before "bow",
     * because every crossbow id also contains "bow". Ranged weapons matching neither fall back to
     * plain RANGED.
     */
    private static DamageChannel rangedChannel(ItemStack weapon) {
        if (weapon.getItem() instanceof CrossbowItem) {
            return DamageChannel.BOLT;
        }
        if (weapon.getItem() instanceof BowItem) {
            return DamageChannel.ARROW;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(weapon.getItem());
        String id = key == null ? "" : key.getPath();
        if (id.contains("crossbow")) {
            return DamageChannel.BOLT;
        }
        if (id.contains("bow")) {
            return DamageChannel.ARROW;
        }
        return DamageChannel.RANGED;
    }

    /**
     * Stab fragments are checked before crush fragments, so an id containing both counts as STAB;
     * anything unmatched, including an empty hand, is SLASH.
     */
    private static DamageChannel meleeChannel(ItemStack weapon) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(weapon.getItem());
        String id = key == null ? "" : key.getPath();
        if (containsAny(id, "spear", "lance", "rapier", "dagger", "fang", "khopesh")) {
            return DamageChannel.STAB;
        }
        if (containsAny(id, "mace", "maul", "warhammer", "hammer", "bludgeon", "bulwark")) {
            return DamageChannel.CRUSH;
        }
        return DamageChannel.SLASH;
    }

    /**
     * Sums the bonuses over armor slots only; held items and non-armor stacks add nothing, because
     * statsFor returns NONE for them.
     */
    private static int totalAttack(LivingEntity entity, DamageChannel channel) {
        int total = 0;
        for (ItemStack stack : entity.getArmorSlots()) {
            total += attackFor(statsFor(stack), channel);
        }
        return total;
    }

    private static int totalDefence(LivingEntity entity, DamageChannel channel) {
        int total = 0;
        for (ItemStack stack : entity.getArmorSlots()) {
            total += defenceFor(statsFor(stack), channel);
        }
        return total;
    }

    private static int attackFor(OsrsGeneratedArmorBonusCatalog.Stats stats, DamageChannel channel) {
        return switch (channel) {
            case STAB -> stats.attackStab();
            case SLASH -> stats.attackSlash();
            case CRUSH -> stats.attackCrush();
            case RANGED -> stats.attackRanged();
            // Arrow and bolt hits add the general ranged bonus to the specific one, so a piece
            // with ranged +10 and arrow +5 gives 15 for ARROW but 10 for plain RANGED.
            case ARROW -> stats.attackRanged() + stats.attackArrow();
            case BOLT -> stats.attackRanged() + stats.attackBolt();
            case MAGIC -> stats.attackMagic();
        };
    }

    private static int defenceFor(OsrsGeneratedArmorBonusCatalog.Stats stats, DamageChannel channel) {
        return switch (channel) {
            case STAB -> stats.defenceStab();
            case SLASH -> stats.defenceSlash();
            case CRUSH -> stats.defenceCrush();
            case RANGED -> stats.defenceRanged();
            // Defence uses the same additive rule as attack for arrows and bolts.
            case ARROW -> stats.defenceRanged() + stats.defenceArrow();
            case BOLT -> stats.defenceRanged() + stats.defenceBolt();
            case MAGIC -> stats.defenceMagic();
        };
    }

    /**
     * Non-armor items have no stats. Per-piece catalog entries are used as stored, and all other
     * entries are multiplied by the slot's share of a full set.
     */
    private static OsrsGeneratedArmorBonusCatalog.Stats statsFor(ItemStack stack) {
        if (!(stack.getItem() instanceof ArmorItem armor)) {
            return OsrsGeneratedArmorBonusCatalog.Stats.NONE;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        OsrsGeneratedArmorBonusCatalog.Stats setStats = OsrsGeneratedArmorBonusCatalog.statsFor(key);
        return OsrsGeneratedArmorBonusCatalog.usesPerPieceStats(key)
            ? setStats
            : scale(setStats, slotScale(armor));
    }

    private static OsrsGeneratedArmorBonusCatalog.Stats scale(OsrsGeneratedArmorBonusCatalog.Stats stats, float scale) {
        // Returns NONE by identity so that it never allocates a new Stats object.
        if (stats == OsrsGeneratedArmorBonusCatalog.Stats.NONE || scale == 1.0F) {
            return stats;
        }
        return new OsrsGeneratedArmorBonusCatalog.Stats(
            scale(stats.attackStab(), scale), scale(stats.attackSlash(), scale),
            scale(stats.attackCrush(), scale), scale(stats.attackRanged(), scale),
            scale(stats.attackArrow(), scale), scale(stats.attackBolt(), scale),
            scale(stats.attackMagic(), scale), scale(stats.defenceStab(), scale),
            scale(stats.defenceSlash(), scale), scale(stats.defenceCrush(), scale),
            scale(stats.defenceRanged(), scale), scale(stats.defenceArrow(), scale),
            scale(stats.defenceBolt(), scale), scale(stats.defenceMagic(), scale));
    }

    private static int scale(int value, float scale) {
        // Rounds to the nearest integer; for example, 45 × 0.22 = 9.9 becomes 10.
        return Math.round(value * scale);
    }

    /**
     * The shares sum to 1.00, so a matching helmet, body, legs and boots together give roughly the
     * full-set stats, differing only by per-piece rounding.
     */
    private static float slotScale(ArmorItem armor) {
        return switch (armor.getType()) {
            case HELMET -> 0.22F;
            case CHESTPLATE, BODY -> 0.38F;
            case LEGGINGS -> 0.30F;
            case BOOTS -> 0.10F;
        };
    }

    private static boolean hasStats(OsrsGeneratedArmorBonusCatalog.Stats stats) {
        return stats.attackStab() != 0
            || stats.attackSlash() != 0
            || stats.attackCrush() != 0
            || stats.attackRanged() != 0
            || stats.attackArrow() != 0
            || stats.attackBolt() != 0
            || stats.attackMagic() != 0
            || stats.defenceStab() != 0
            || stats.defenceSlash() != 0
            || stats.defenceCrush() != 0
            || stats.defenceRanged() != 0
            || stats.defenceArrow() != 0
            || stats.defenceBolt() != 0
            || stats.defenceMagic() != 0;
    }

    private static Component statLine(
        String label, int first, int second, int third
    ) {
        return Component.literal(
            label + ": Stab " + signed(first)
                + " | Slash " + signed(second)
                + " | Crush " + signed(third));
    }

    private static Component statLine(
        String label, int ranged, int arrow, int bolt, int magic
    ) {
        return Component.literal(
            label + ": Range " + signed(ranged)
                + " | Arrow " + signed(arrow)
                + " | Bolt " + signed(bolt)
                + " | Magic " + signed(magic));
    }

    private static String signed(int value) {
        // Zero and positive values get an explicit plus sign, so zero shows as "+0".
        return value >= 0 ? "+" + value : Integer.toString(value);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Matching is by plain substring, so a fragment also matches inside longer words in the id.
     */
    private static boolean containsAny(String value, String... fragments) {
        for (String fragment : fragments) {
            if (value.contains(fragment)) {
                return true;
            }
        }
        return false;
    }
}
