/*
 * Maps each listed CombatSpell to its GUI texture and that image's width and height in pixels,
 * built once when the class loads. createIcons fills an EnumMap through register, which builds
 * each texture path from the spell's id. It then freezes the map with Map.copyOf, and icon reads
 * from the frozen map. A spell that was never registered yields null, so callers must handle a
 * missing icon. Icons are not square in general, so drawing code should use the stored size.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.magic.CombatSpell;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Client-side catalogue of per-spell GUI textures with their dimensions. */
public final class CombatSpellIcons {
    /**
     * Built in the static initialiser and immutable afterwards, so lookups need no locking.
     */
    private static final Map<CombatSpell, Icon> ICONS = createIcons();

    private CombatSpellIcons() {
    }

    /**
     * Returns null for any spell with no register call below.
     */
    @Nullable
    public static Icon icon(CombatSpell spell) {
        return ICONS.get(spell);
    }

    private static Map<CombatSpell, Icon> createIcons() {
        // An EnumMap is used while building; a second register call for the same spell would
        // replace the first icon.
        Map<CombatSpell, Icon> icons = new EnumMap<>(CombatSpell.class);
        // Each call passes width then height. For example, WIND_STRIKE is 13 wide and 9 tall,
        // while the bolt spells below are 15 by 20.
        register(icons, CombatSpell.WIND_STRIKE, 13, 9);
        register(icons, CombatSpell.WATER_STRIKE, 14, 9);
        register(icons, CombatSpell.EARTH_STRIKE, 13, 9);
        register(icons, CombatSpell.FIRE_STRIKE, 13, 9);
        register(icons, CombatSpell.WIND_BOLT, 15, 20);
        register(icons, CombatSpell.WATER_BOLT, 15, 20);
        register(icons, CombatSpell.EARTH_BOLT, 15, 20);
        register(icons, CombatSpell.FIRE_BOLT, 15, 20);
        register(icons, CombatSpell.WIND_BLAST, 16, 16);
        register(icons, CombatSpell.WATER_BLAST, 16, 16);
        register(icons, CombatSpell.EARTH_BLAST, 16, 16);
        register(icons, CombatSpell.FIRE_BLAST, 16, 16);
        register(icons, CombatSpell.WIND_WAVE, 17, 17);
        register(icons, CombatSpell.WATER_WAVE, 17, 17);
        register(icons, CombatSpell.EARTH_WAVE, 17, 17);
        register(icons, CombatSpell.FIRE_WAVE, 17, 17);
        register(icons, CombatSpell.WIND_SURGE, 17, 17);
        register(icons, CombatSpell.WATER_SURGE, 17, 17);
        register(icons, CombatSpell.EARTH_SURGE, 17, 17);
        register(icons, CombatSpell.FIRE_SURGE, 17, 17);
        // The spells from here on have sizes that vary one by one rather than by spell tier, so
        // each is set individually.
        register(icons, CombatSpell.WEAKNESS, 20, 20);
        register(icons, CombatSpell.TELEKINETIC_GRAB, 12, 18);
        register(icons, CombatSpell.SNARE, 20, 19);
        register(icons, CombatSpell.HIGH_ALCHEMY, 20, 18);
        register(icons, CombatSpell.ENTANGLE, 20, 19);
        register(icons, CombatSpell.TELE_BLOCK, 20, 20);
        // The rush icons are wide and short at 18 by 7, while the blitz icons are the reverse at 7
        // by 18.
        register(icons, CombatSpell.SMOKE_RUSH, 18, 7);
        register(icons, CombatSpell.SHADOW_RUSH, 18, 7);
        register(icons, CombatSpell.BLOOD_RUSH, 18, 7);
        register(icons, CombatSpell.ICE_RUSH, 18, 7);
        register(icons, CombatSpell.SMOKE_BURST, 18, 15);
        register(icons, CombatSpell.SHADOW_BURST, 18, 15);
        register(icons, CombatSpell.BLOOD_BURST, 18, 15);
        register(icons, CombatSpell.ICE_BURST, 18, 15);
        register(icons, CombatSpell.SMOKE_BLITZ, 7, 18);
        register(icons, CombatSpell.SHADOW_BLITZ, 7, 18);
        register(icons, CombatSpell.BLOOD_BLITZ, 7, 18);
        register(icons, CombatSpell.ICE_BLITZ, 7, 18);
        register(icons, CombatSpell.SMOKE_BARRAGE, 19, 19);
        register(icons, CombatSpell.SHADOW_BARRAGE, 19, 19);
        register(icons, CombatSpell.BLOOD_BARRAGE, 19, 19);
        register(icons, CombatSpell.ICE_BARRAGE, 19, 19);
        register(icons, CombatSpell.GHOSTLY_GRASP, 20, 20);
        register(icons, CombatSpell.SKELETAL_GRASP, 20, 20);
        register(icons, CombatSpell.UNDEAD_GRASP, 20, 20);
        register(icons, CombatSpell.INFERIOR_DEMONBANE, 16, 20);
        register(icons, CombatSpell.SUPERIOR_DEMONBANE, 16, 20);
        register(icons, CombatSpell.DARK_DEMONBANE, 16, 20);
        register(icons, CombatSpell.RESURRECT_LESSER_GHOST, 20, 20);
        register(icons, CombatSpell.RESURRECT_LESSER_SKELETON, 20, 20);
        register(icons, CombatSpell.RESURRECT_LESSER_ZOMBIE, 20, 20);
        register(icons, CombatSpell.RESURRECT_SUPERIOR_GHOST, 20, 20);
        register(icons, CombatSpell.RESURRECT_SUPERIOR_SKELETON, 20, 20);
        register(icons, CombatSpell.RESURRECT_SUPERIOR_ZOMBIE, 20, 20);
        register(icons, CombatSpell.RESURRECT_GREATER_GHOST, 20, 20);
        register(icons, CombatSpell.RESURRECT_GREATER_SKELETON, 20, 20);
        register(icons, CombatSpell.RESURRECT_GREATER_ZOMBIE, 20, 20);
        register(icons, CombatSpell.MARK_OF_DARKNESS, 20, 20);
        register(icons, CombatSpell.WARD_OF_ARCEUUS, 20, 20);
        register(icons, CombatSpell.CURE_ME, 20, 20);
        register(icons, CombatSpell.DREAM, 24, 19);
        register(icons, CombatSpell.VENGEANCE, 16, 18);
        // Map.copyOf returns an unmodifiable map, so callers of icon cannot add or remove entries.
        return Map.copyOf(icons);
    }

    /**
     * The texture path is built from the spell's id. A spell whose id() returned abc would map to
     * anotherscape:textures/gui/spells/abc.png. The given width and height are stored alongside
     * the path.
     */
    private static void register(Map<CombatSpell, Icon> icons, CombatSpell spell, int width, int height) {
        icons.put(spell, new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape",
                "textures/gui/spells/" + spell.id() + ".png"), width, height));
    }

    /** Texture location of a spell icon and its size in pixels. */
    public record Icon(ResourceLocation texture, int width, int height) {
    }
}
