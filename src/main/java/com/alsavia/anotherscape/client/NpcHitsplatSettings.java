/*
 * Loads the hitsplat options from a properties file in the config directory once, when the class
 * is first used. They are exposed as typed getters that fall back to defaults. A client command,
 * /hitsplats, changes them. Each change updates the in-memory value, clears the renderer's targets
 * and rewrites the whole file.
 */
package com.alsavia.anotherscape.client;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.alsavia.anotherscape.AnotherScape;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class NpcHitsplatSettings {
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("anotherscape-hitsplats.properties");
    /**
     * Loaded in the static initializer, so the getters never see a null table.
     */
    private static final Properties SETTINGS = load();

    private NpcHitsplatSettings() {
    }

    public static boolean enabled() {
        return flag("enabled");
    }

    public static boolean showOthers() {
        return flag("others");
    }

    public static boolean tintOthers() {
        return flag("tint");
    }

    public static boolean maxHits() {
        return flag("max");
    }

    private static boolean flag(String name) {
        // A missing key counts as true, and any stored text other than a case-insensitive "true"
        // counts as false.
        return Boolean.parseBoolean(SETTINGS.getProperty(name, "true"));
    }

    public static float scale() {
        try {
            float value = Float.parseFloat(SETTINGS.getProperty("scale", "1"));
            // A hand-edited value is clamped to 0.5..2, so "5" gives 2. Text that is not a number,
            // as well as NaN or infinity, falls back to 1.
            return Float.isFinite(value) ? Math.max(0.5F, Math.min(2F, value)) : 1F;
        } catch (NumberFormatException ignored) {
            return 1F;
        }
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.literal("hitsplats").executes(context -> {
                    context.getSource().sendSuccess(
                            () -> Component.literal("Hitsplats: " + (enabled() ? "on" : "off")
                                    + ". /hitsplats enabled|others|tint|max true|false; /hitsplats scale 0.5-2"),
                            false);
                    return 1;
                });
        for (String setting : new String[] {"enabled", "others", "tint", "max"}) {
            root.then(Commands.literal(setting).then(
                    Commands.argument("value", BoolArgumentType.bool()).executes(context -> {
                        // The confirmation message reads the flag back through flag, so it shows
                        // the stored value.
                        save(setting, Boolean.toString(BoolArgumentType.getBool(context, "value")));
                        context.getSource().sendSuccess(
                                () -> Component.literal("Hitsplats " + setting + ": " + flag(setting)), false);
                        return 1;
                    })));
        }
        root.then(Commands.literal("scale").then(
                Commands.argument("value", FloatArgumentType.floatArg(0.5F, 2F)).executes(context -> {
                    save("scale", Float.toString(FloatArgumentType.getFloat(context, "value")));
                    context.getSource().sendSuccess(
                            () -> Component.literal("Hitsplat scale: " + scale()), false);
                    return 1;
                })));
        event.getDispatcher().register(root);
    }

    private static Properties load() {
        Properties properties = new Properties();
        // With no file, the properties stay empty and every getter returns its default. A read
        // error is logged rather than thrown.
        if (Files.exists(FILE)) {
            try (BufferedReader reader = Files.newBufferedReader(FILE)) {
                properties.load(reader);
            } catch (IOException exception) {
                AnotherScape.LOGGER.warn("Could not read hitsplat settings", exception);
            }
        }
        return properties;
    }

    private static void save(String key, String value) {
        // The in-memory value changes first, so the setting takes effect even if writing the file
        // fails.
        SETTINGS.setProperty(key, value);
        // Clearing drops hitsplats that were queued under the old flags.
        NpcHitsplatRenderer.clear();
        try {
            Files.createDirectories(FILE.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(FILE)) {
                SETTINGS.store(writer, "AnotherScape NPC hitsplats");
            }
        } catch (IOException exception) {
            AnotherScape.LOGGER.warn("Could not save hitsplat settings", exception);
        }
    }
}
