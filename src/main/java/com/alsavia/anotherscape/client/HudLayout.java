/*
 * Keeps position and scale overrides for the movable HUD panels, saves them to a properties file
 * in the config directory, and applies them while each panel draws. A panel's render code calls
 * begin with the rectangle it would draw in; begin records that rectangle and pushes a pose that
 * moves and scales it to the bounds computed from it. A matching end must follow to pop that pose.
 * move, setScale, scale and reset edit SETTINGS, save writes them back, and load runs once when
 * the class initializes.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.AnotherScape;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.fml.loading.FMLPaths;

/** Shared sparse overrides/measurements for the movable HUD panels. */
public final class HudLayout {
    /**
     * Each constant's width and height are its unscaled size, used for the default rectangle until
     * begin has measured the panel.
     */
    public enum Panel {
        QUEST("Quest", 194, 90),
        PRAYER("Prayer", 126, 38),
        SPECIAL("Special attack", 164, 26),
        LOOT("Pinned loot", 156, 92),
        TRAINING("Training goal", 194, 44),
        POTIONS("Potion effects", 156, 18);

        final String title;
        final int width;
        final int height;

        Panel(String title, int width, int height) {
            this.title = title;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * x and y are fractions of the space left beside the panel, so 0 is the left or top edge and 1
     * the right or bottom edge.
     */
    record Setting(float x, float y, float scaleX, float scaleY) {
        Setting {
            // Non-finite values are rejected first because clamping cannot repair NaN; then x and
            // y fall into 0..1 and each scale into 0.10..4.0.
            if (!Float.isFinite(x) || !Float.isFinite(y)
                    || !Float.isFinite(scaleX) || !Float.isFinite(scaleY)) {
                throw new IllegalArgumentException("HUD position and scale must be finite");
            }
            x = Math.clamp(x, 0.0f, 1.0f);
            y = Math.clamp(y, 0.0f, 1.0f);
            scaleX = Math.clamp(scaleX, 0.10f, 4.0f);
            scaleY = Math.clamp(scaleY, 0.10f, 4.0f);
        }

        static Setting parse(String value) {
            // The -1 limit keeps trailing empty fields, so "0.5,0.5,1," fails on its empty fourth
            // part. Three parts mean one scale for both axes. Number format errors are
            // IllegalArgumentExceptions too, which load relies on.
            String[] v = value.split(",", -1);
            if (v.length != 3 && v.length != 4) throw new IllegalArgumentException("Invalid HUD layout entry");
            float scaleX = Float.parseFloat(v[2]);
            return new Setting(Float.parseFloat(v[0]), Float.parseFloat(v[1]), scaleX,
                    v.length == 3 ? scaleX : Float.parseFloat(v[3]));
        }

        String serialize() {
            return x + "," + y + "," + scaleX + "," + scaleY;
        }
    }

    public record Bounds(int x, int y, int width, int height, float scaleX, float scaleY) {
        boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + width && my < y + height;
        }

        /**
         * raw is {x, y, width, height} in unscaled pixels. Both scales shrink by one shared
         * factor, never grow, until the panel fits: width 194 at scale 2 on a 300-wide screen
         * gives fit 300/388, about 0.77. A set x places the panel in the leftover space: x 0.5,
         * width 194, screen 400 gives round(0.5 * 206) = 103.
         */
        static Bounds fit(int[] raw, Setting setting, int screenWidth, int screenHeight) {
            screenWidth = Math.max(1, screenWidth);
            screenHeight = Math.max(1, screenHeight);
            int rawWidth = Math.max(1, raw[2]);
            int rawHeight = Math.max(1, raw[3]);
            float scaleX = setting == null ? 1.0f : setting.scaleX;
            float scaleY = setting == null ? 1.0f : setting.scaleY;
            // Maintain anisotropy while constraining to guarantee a complete HUD.
            float fit = Math.min(1.0f, Math.min(
                    (float) screenWidth / (rawWidth * scaleX),
                    (float) screenHeight / (rawHeight * scaleY)));
            scaleX *= fit;
            scaleY *= fit;
            int width = Math.clamp(Math.round(rawWidth * scaleX), 1, screenWidth);
            int height = Math.clamp(Math.round(rawHeight * scaleY), 1, screenHeight);
            int x = setting == null ? raw[0] : Math.round(setting.x * (screenWidth - width));
            int y = setting == null ? raw[1] : Math.round(setting.y * (screenHeight - height));
            return new Bounds(Math.clamp(x, 0, screenWidth - width),
                    Math.clamp(y, 0, screenHeight - height), width, height,
                    scaleX, scaleY);
        }
    }

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("anotherscape-hud.properties");
    private static final Map<Panel, Setting> SETTINGS = new EnumMap<>(Panel.class);
    /**
     * Last rectangle each panel passed to begin; bounds prefers it to the default rectangle.
     */
    private static final Map<Panel, int[]> MEASURED = new EnumMap<>(Panel.class);
    private static boolean compactQuest;

    static {
        load();
    }

    private HudLayout() {
    }

    public static boolean compactQuest() {
        return compactQuest;
    }

    static void toggleCompact() {
        compactQuest = !compactQuest;
    }

    public static void begin(GuiGraphics g, Panel panel, int x, int y, int width, int height) {
        // Translate to the target corner, scale, then shift by the source corner, so the point (x,
        // y) lands at (b.x, b.y).
        MEASURED.put(panel, new int[]{x, y, width, height});
        Bounds b = bounds(panel, g.guiWidth(), g.guiHeight());
        g.pose().pushPose();
        g.pose().translate(b.x, b.y, 0);
        g.pose().scale(b.scaleX, b.scaleY, 1);
        g.pose().translate(-x, -y, 0);
    }

    public static void end(GuiGraphics g) {
        g.pose().popPose();
    }

    static Bounds bounds(Panel panel, int screenWidth, int screenHeight) {
        int[] fallback = switch (panel) {
            case QUEST -> new int[]{5, 5, panel.width, panel.height};
            case PRAYER -> new int[]{screenWidth - 126 - 8, 8, panel.width, panel.height};
            case SPECIAL -> new int[]{(screenWidth - panel.width) / 2, screenHeight - 78,
                    panel.width, panel.height};
            case LOOT -> new int[]{5, screenHeight - panel.height - 98, panel.width, panel.height};
            case TRAINING -> new int[]{5, screenHeight - panel.height - 42, panel.width, panel.height};
            case POTIONS -> new int[]{screenWidth - panel.width - 8, 54, panel.width, panel.height};
        };
        int[] raw = MEASURED.getOrDefault(panel, fallback);
        return Bounds.fit(raw, SETTINGS.get(panel), screenWidth, screenHeight);
    }

    static void move(Panel panel, int x, int y, int width, int height) {
        // width and height are the screen size here. The corner becomes a fraction of the free
        // space at the current scale: x 103, panel 194, screen 400 gives 103 / 206 = 0.5; max(1,
        // ...) avoids dividing by zero when the panel fills the screen.
        Bounds b = bounds(panel, width, height);
        float nx = Math.clamp((float) x / Math.max(1, width - b.width), 0.0f, 1.0f);
        float ny = Math.clamp((float) y / Math.max(1, height - b.height), 0.0f, 1.0f);
        SETTINGS.put(panel, new Setting(nx, ny, scaleX(panel), scaleY(panel)));
    }

    static float scaleX(Panel panel) {
        return SETTINGS.containsKey(panel) ? SETTINGS.get(panel).scaleX : 1.0f;
    }

    static float scaleY(Panel panel) {
        return SETTINGS.containsKey(panel) ? SETTINGS.get(panel).scaleY : 1.0f;
    }

    static void setScale(Panel panel, float scaleX, float scaleY, int width, int height) {
        if (!Float.isFinite(scaleX) || !Float.isFinite(scaleY)) return;
        // With no setting yet, move first pins the current position, so old is not null and the
        // panel stays where it was drawn.
        if (!SETTINGS.containsKey(panel)) {
            Bounds b = bounds(panel, width, height);
            move(panel, b.x, b.y, width, height);
        }
        Setting old = SETTINGS.get(panel);
        SETTINGS.put(panel, new Setting(old.x, old.y, scaleX, scaleY));
    }

    static void scale(Panel panel, float delta, int width, int height) {
        // Adding the same delta to both axes keeps their difference, not their ratio.
        setScale(panel, scaleX(panel) + delta, scaleY(panel) + delta, width, height);
    }

    static void reset(Panel panel) {
        // The panel returns to its measured or default position at scale 1.
        SETTINGS.remove(panel);
    }

    static void save() {
        Properties p = new Properties();
        p.setProperty("compactQuest", Boolean.toString(compactQuest));
        // Only overridden panels are written, keyed by constant name as load expects.
        SETTINGS.forEach((panel, s) -> p.setProperty(panel.name(), s.serialize()));
        try {
            Files.createDirectories(FILE.getParent());
            try (BufferedWriter out = Files.newBufferedWriter(FILE)) {
                p.store(out, "AnotherScape HUD layout");
            }
        } catch (IOException e) {
            // Failure is logged, not thrown; the in-memory layout stays as it is.
            AnotherScape.LOGGER.warn("Could not save HUD layout", e);
        }
    }

    private static void load() {
        if (!Files.isRegularFile(FILE)) return;
        try (BufferedReader in = Files.newBufferedReader(FILE)) {
            Properties p = new Properties();
            p.load(in);
            compactQuest = Boolean.parseBoolean(p.getProperty("compactQuest", "false"));
            for (Panel panel : Panel.values()) {
                try {
                    // A missing key yields "", which splits to one part and is rejected; each
                    // panel is parsed alone, so a bad entry is skipped without touching the
                    // others.
                    SETTINGS.put(panel, Setting.parse(p.getProperty(panel.name(), "")));
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException e) {
            AnotherScape.LOGGER.warn("Could not read HUD layout", e);
        }
    }
}
