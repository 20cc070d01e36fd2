/*
 * Builds a fixed lookup table from string keys to icon textures and their pixel sizes, which the
 * teleport book screen uses to draw destination tiles, rune costs and skill requirements.
 * Destination icons are keyed by the destination id as it stands, rune icons by "rune_" plus the
 * rune id, and skill icons by "skill_" plus the skill name. A new destination, rune or skill needs
 * an entry whose key follows the same pattern. The table is filled once when the class initializes
 * and is read-only afterwards, so the three lookup methods only read shared, unchanging state.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.world.TeleportBookDestination;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Maps each destination, rune cost, and skill requirement to its icon texture and size. */
public final class TeleportBookIcons {
    /**
     * Built once during class initialization; holds the unmodifiable copy returned by createIcons.
     */
    private static final Map<String, Icon> ICONS = createIcons();

    private TeleportBookIcons() {
    }

    /**
     * Looks the destination id up as the key with no prefix. Map.get yields null for an unknown
     * id, and the screen's renderIcon reads the icon's fields, so every destination shown in the
     * book needs an entry here.
     */
    public static Icon destination(TeleportBookDestination destination) {
        return ICONS.get(destination.id());
    }

    /**
     * Prefixes the rune id, so a rune whose id is air resolves to the "rune_air" entry.
     */
    public static Icon rune(RuneType rune) {
        return ICONS.get("rune_" + rune.id());
    }

    /**
     * The screen passes "magic" and "mining", which resolve to the skill_magic and skill_mining
     * entries.
     */
    public static Icon skill(String skill) {
        return ICONS.get("skill_" + skill);
    }

    /**
     * Each width and height must match the texture's real pixel size, because renderIcon blits the
     * whole image at that size and only scales it down to fit its box. For example, a 28 by 28
     * destination icon drawn in the 26-pixel tile box is scaled by 26/28, about 0.93, while 20 by
     * 20 icons are drawn unscaled and centred.
     */
    private static Map<String, Icon> createIcons() {
        Map<String, Icon> icons = new HashMap<>();
        icons.put("spawn", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/spawn.png"), 20, 20));
        icons.put("lumbridge", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/lumbridge.png"), 20, 20));
        icons.put("varrock", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/varrock.png"), 20, 20));
        icons.put("falador", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/falador.png"), 20, 20));
        icons.put("camelot", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/camelot.png"), 20, 20));
        icons.put("ardougne", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/ardougne.png"), 20, 20));
        icons.put("kourend", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/kourend.png"), 20, 20));
        icons.put("catherby", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/catherby.png"), 20, 20));
        icons.put("motherlode", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/motherlode.png"), 23, 23));
        icons.put("arceuus", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/arceuus.png"), 20, 20));
        icons.put("draynor", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/draynor.png"), 20, 20));
        icons.put("battlefront", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/battlefront.png"), 20, 20));
        icons.put("mind_altar", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/mind_altar.png"), 20, 20));
        icons.put("hosidius", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/hosidius.png"), 28, 28));
        icons.put("salve", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/salve.png"), 20, 20));
        icons.put("rellekka", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rellekka.png"), 28, 28));
        icons.put("watchtower", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/watchtower.png"), 20, 20));
        icons.put("senntisten", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/senntisten.png"), 20, 20));
        icons.put("trollheim", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/trollheim.png"), 20, 20));
        icons.put("canifis", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/canifis.png"), 20, 20));
        icons.put("moonclan", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/moonclan.png"), 20, 20));
        icons.put("waterbirth", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/waterbirth.png"), 20, 20));
        icons.put("barrows", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/barrows.png"), 20, 20));
        icons.put("fishing_guild", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/fishing_guild.png"), 20, 20));
        // Rune icons are 29 wide by 28 high; renderIcon scales by the larger side, so the width
        // decides how far they shrink.
        icons.put("rune_air", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rune_air.png"), 29, 28));
        icons.put("rune_water", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rune_water.png"), 29, 28));
        icons.put("rune_earth", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rune_earth.png"), 29, 28));
        icons.put("rune_fire", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rune_fire.png"), 29, 28));
        icons.put("rune_mind", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rune_mind.png"), 29, 28));
        icons.put("rune_astral", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rune_astral.png"), 29, 28));
        icons.put("rune_law", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rune_law.png"), 29, 28));
        icons.put("rune_blood", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rune_blood.png"), 29, 28));
        icons.put("rune_soul", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/rune_soul.png"), 29, 28));
        icons.put("skill_magic", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/skill_magic.png"), 25, 23));
        icons.put("skill_mining", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/skill_mining.png"), 23, 23));
        icons.put("minecraft", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/teleports/minecraft.png"), 20, 20));
        // This entry points at the item texture folder rather than the teleports folder, unlike
        // every other entry.
        icons.put("rune_essence_mine", new Icon(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/item/rune_essence.png"), 29, 28));
        // Map.copyOf returns an unmodifiable map, so nothing can add or replace icons after
        // startup.
        return Map.copyOf(icons);
    }

    /**
     * The width and height serve both as the drawn region and as the full texture size passed to
     * blit.
     */
    public record Icon(ResourceLocation texture, int width, int height) {
    }
}
