/*
 * Maps each prayer to a texture and its pixel size, and draws it scaled down and centred in a
 * square. The three protection prayers reuse ProtectionPrayerIcons textures; every other prayer
 * uses a constant under textures/gui/prayer.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.prayer.PrayerType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PrayerBookIcons {
    private PrayerBookIcons() {}

    public static Icon icon(PrayerType prayer) {
        // The switch has no default, so a new PrayerType will not compile until it is mapped here.
        return switch (prayer) {
            case THICK_SKIN -> THICK_SKIN;
            case BURST_OF_STRENGTH -> BURST_OF_STRENGTH;
            case ROCK_SKIN -> ROCK_SKIN;
            case STEEL_SKIN -> STEEL_SKIN;
            case ULTIMATE_STRENGTH -> ULTIMATE_STRENGTH;
            case PROTECT_FROM_MAGIC, PROTECT_FROM_MISSILES, PROTECT_FROM_MELEE -> {
                ProtectionPrayerIcons.Icon icon = ProtectionPrayerIcons.icon(prayer.id());
                yield new Icon(icon.texture(), icon.width(), icon.height());
            }
            case EAGLE_EYE -> EAGLE_EYE;
            case MYSTIC_MIGHT -> MYSTIC_MIGHT;
            case PIETY -> PIETY;
            case RIGOUR -> RIGOUR;
            case AUGURY -> AUGURY;
            case GUTHIXS_BALANCE -> GUTHIXS_BALANCE;
        };
    }

    public static void render(GuiGraphics graphics, PrayerType prayer, int x, int y, int size) {
        Icon icon = icon(prayer);
        // Icons are only ever scaled down. Piety (30x14) in 16 px gets scale 16/30: width 16,
        // height round(7.47) = 7, drawn 4 px down. Guthix's Balance (11x32) gets 0.5: 6x16, drawn
        // 5 px across.
        float scale = Math.min(1.0f, size / (float) Math.max(icon.width(), icon.height()));
        int width = Math.max(1, Math.round(icon.width() * scale));
        int height = Math.max(1, Math.round(icon.height() * scale));
        // The full texture is the source region, so the whole image is stretched to the computed
        // width and height.
        graphics.blit(icon.texture(), x + (size - width) / 2, y + (size - height) / 2,
                width, height, 0.0f, 0.0f, icon.width(), icon.height(), icon.width(), icon.height());
    }

    private static Icon icon(String path, int width, int height) {
        return new Icon(ResourceLocation.fromNamespaceAndPath(
                "anotherscape", "textures/gui/prayer/" + path + ".png"), width, height);
    }

    /**
     * The width and height double as the texture size given to blit, so they have to match each
     * PNG's pixel size.
     */
    private static final Icon THICK_SKIN = icon("thick_skin", 28, 30);
    private static final Icon BURST_OF_STRENGTH = icon("burst_of_strength", 25, 27);
    private static final Icon ROCK_SKIN = icon("rock_skin", 28, 30);
    private static final Icon STEEL_SKIN = icon("steel_skin", 28, 30);
    private static final Icon ULTIMATE_STRENGTH = icon("ultimate_strength", 25, 27);
    private static final Icon EAGLE_EYE = icon("eagle_eye", 28, 24);
    private static final Icon MYSTIC_MIGHT = icon("mystic_might", 28, 26);
    private static final Icon PIETY = icon("piety", 30, 14);
    private static final Icon RIGOUR = icon("rigour", 28, 24);
    private static final Icon AUGURY = icon("augury", 28, 26);
    private static final Icon GUTHIXS_BALANCE = icon("guthixs_balance", 11, 32);

    public record Icon(ResourceLocation texture, int width, int height) {}
}
