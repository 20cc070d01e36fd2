/*
 * Works out the damage multiplier for a spell hit from the target's entity type id and tells the
 * caster when a bonus applied. The weaknessFor overloads go from entity to registry key to
 * lowercased path, then match fixed substrings in order, falling back to a hash bucket so that
 * every non-player id gets some element. isDemonic matches its own substring list, and apply joins
 * both checks into a DamageResult. announceWeakness takes that result to send the caster a message
 * and play particles and a sound.
 */
package com.alsavia.anotherscape.magic;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** OSRS-style elemental weakness table and demonbane multiplier. */
public final class ElementalWeaknesses {
    public static final float ELEMENTAL_MULTIPLIER = 1.5f;
    public static final float DEMONBANE_MULTIPLIER = 1.6f;

    private ElementalWeaknesses() {}

    /**
     * weaknessFor never returns DEMONBANE, so at most one bonus can apply. Examples: 10 base fire
     * damage on an id containing "ice" gives 15, and 10 demonbane damage on an id containing
     * "demon" gives 16. The result reports DEMONBANE after a demonbane hit, and otherwise the
     * target's weakness even if no bonus applied.
     */
    public static DamageResult apply(LivingEntity target, SpellElement attackElement, float baseDamage) {
        SpellElement weakness = weaknessFor(target);
        boolean elementalHit = weakness != SpellElement.NONE && weakness == attackElement;
        boolean demonbaneHit = attackElement == SpellElement.DEMONBANE && isDemonic(target);
        float multiplier = elementalHit ? ELEMENTAL_MULTIPLIER : demonbaneHit ? DEMONBANE_MULTIPLIER : 1.0f;
        // Clamps negative damage from a negative base value to 0.
        float damage = Math.max(0.0f, baseDamage * multiplier);
        boolean bonusApplied = elementalHit || demonbaneHit;
        return new DamageResult(damage, bonusApplied, demonbaneHit ? SpellElement.DEMONBANE : weakness,
                multiplier);
    }

    public static SpellElement weaknessFor(LivingEntity target) {
        // Players never have a weakness, so elemental bonuses cannot apply in PvP.
        if (target == null || target instanceof Player) return SpellElement.NONE;
        return weaknessFor(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()));
    }

    public static SpellElement weaknessFor(ResourceLocation entityId) {
        if (entityId == null) return SpellElement.NONE;
        return weaknessForId(entityId.getPath());
    }

    /**
     * The first match wins, so order matters: "lava_dragon" stops at the fire rule and gets WATER,
     * and "hellhound" gets WATER from "hell" while also counting as demonic.
     */
    public static SpellElement weaknessForId(String entityId) {
        String id = entityId == null ? "" : entityId.toLowerCase(Locale.ROOT);
        if (containsAny(id, "green_dragon", "blue_dragon", "red_dragon", "black_dragon")) return SpellElement.WATER;
        if (containsAny(id, "bronze_dragon", "iron_dragon", "steel_dragon", "mithril_dragon",
                "adamant_dragon", "rune_dragon")) return SpellElement.EARTH;
        if (containsAny(id, "fire", "flame", "lava", "magma", "hell", "infernal", "pyre", "smoke",
                "tzhaar", "heat", "sun", "tztok", "tzkal", "jal_", "tz_", "tok_", "yt_", "ket_"))
            return SpellElement.WATER;
        if (containsAny(id, "ice", "frost", "chilled", "snow", "waterfiend", "kraken", "sea_",
                "shark", "crab", "lobster", "aquatic", "siren")) return SpellElement.FIRE;
        if (containsAny(id, "earth", "rock", "stone", "granite", "marble", "golem", "gargoyle",
                "tekton", "zalcano")) return SpellElement.AIR;
        if (containsAny(id, "aviansie", "bird", "bat", "harpie", "killerwatt", "storm", "wind",
                "tornado", "vulture", "mosquito", "dragonfly", "kreearra", "gryphon", "vespula"))
            return SpellElement.EARTH;
        // Ids matching no list fall into one of four buckets; floorMod keeps negative hash codes
        // within 0..3, and String.hashCode is fixed for a given string, so the same id always gets
        // the same element.
        return switch (Math.floorMod(id.hashCode(), 4)) {
            case 0 -> SpellElement.AIR;
            case 1 -> SpellElement.WATER;
            case 2 -> SpellElement.EARTH;
            default -> SpellElement.FIRE;
        };
    }

    public static boolean isDemonic(LivingEntity target) {
        return target != null && isDemonic(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()));
    }

    public static boolean isDemonic(ResourceLocation entityId) {
        return entityId != null && isDemonicId(entityId.getPath());
    }

    public static boolean isDemonicId(String entityId) {
        // Shares weaknessForId's rule: ids are lowercased first and matched by substring anywhere
        // in the path.
        String id = entityId == null ? "" : entityId.toLowerCase(Locale.ROOT);
        return containsAny(id, "demon", "fiend", "hellhound", "nechry", "abyssal", "skotizo",
                "kril", "cerberus", "balfrug", "tstanon", "zakln", "imp");
    }

    public static void announceWeakness(LivingEntity target, LivingEntity owner, DamageResult result) {
        // Nothing is shown for hits without a bonus, so colorFor's fallback colour is only reached
        // by a weakness value outside the five named cases.
        if (!result.bonusApplied()) return;
        if (owner instanceof ServerPlayer player) {
            String label = result.weakness() == SpellElement.DEMONBANE
                    ? "Demonbane weakness" : result.weakness().displayName() + " weakness";
            // The percent comes from the multiplier: (1.5 - 1) * 100 gives 50, and for demonbane
            // Math.round turns float 1.6's slightly inexact 60.000002 into 60. The true flag sends
            // the text to the action bar, not chat.
            player.displayClientMessage(Component.literal(label + "! +"
                    + Math.round((result.multiplier() - 1.0f) * 100.0f) + "% damage")
                    .withStyle(colorFor(result.weakness())), true);
        }
        if (target.level() instanceof ServerLevel serverLevel) {
            // Seven enchant particles spread around 65% of the target's height, with the spread
            // scaled to its hitbox.
            serverLevel.sendParticles(ParticleTypes.ENCHANT,
                    target.getX(), target.getY() + target.getBbHeight() * 0.65, target.getZ(),
                    7, target.getBbWidth() * 0.175D, target.getBbHeight() * 0.1D,
                    target.getBbWidth() * 0.175D, 0.125D);
            // Passing null as the player means every nearby player hears the sound, the caster
            // included.
            serverLevel.playSound(null, target.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.HOSTILE, 0.45F, 1.45F);
        }
    }

    private static String entityId(LivingEntity target) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        return key == null ? target.getType().toString().toLowerCase(Locale.ROOT)
                : key.getPath().toLowerCase(Locale.ROOT);
    }

    private static ChatFormatting colorFor(SpellElement element) {
        return switch (element) {
            case AIR -> ChatFormatting.WHITE;
            case WATER -> ChatFormatting.AQUA;
            case EARTH -> ChatFormatting.GREEN;
            case FIRE -> ChatFormatting.RED;
            case DEMONBANE -> ChatFormatting.GOLD;
            default -> ChatFormatting.LIGHT_PURPLE;
        };
    }

    /**
     * Matching is case-sensitive, which is why callers lowercase ids before passing them in.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }

    /**
     * Holds the final damage, whether a bonus applied, the element to show the caster, and the
     * multiplier that produced the damage.
     */
    public record DamageResult(float damage, boolean bonusApplied,
                               SpellElement weakness, float multiplier) {}
}
