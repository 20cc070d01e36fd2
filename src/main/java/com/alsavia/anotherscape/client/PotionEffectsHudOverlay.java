/*
 * Draws a right-aligned HUD panel listing the player's active effects that have a herblore
 * description, and adds the same description lines to effect and potion tooltips. describe()
 * supplies the text for every output. entries() decides which effects appear, and top() and
 * height() give the panel's geometry. render() and experienceDropPlacement() both register that
 * geometry with HudLayout, so experience drops can be moved clear of the panel. The nested
 * Registration class adds the layer above the vanilla effects layer and installs one client
 * extension for a fixed list of effects, which hides their vanilla GUI icons and replaces their
 * inventory text.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.herblore.PotionEffectDescription;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class PotionEffectsHudOverlay {
    /**
     * Panel width and per-row height in GUI pixels; rows are stacked with ROW_GAP between them.
     */
    static final int WIDTH = 156;
    static final int ROW_HEIGHT = 18;
    private static final int ROW_GAP = 2;
    private static final int ICON_SIZE = 14;
    /**
     * HUD_TEXT_X leaves room for the 14 px icon drawn 3 px into a HUD row; TEXT_X is the text
     * offset inside an inventory effect slot.
     */
    private static final int HUD_TEXT_X = 22;
    private static final int TEXT_X = 28;
    private static final int DETAIL_COLOR = 0xFF9DDF96;
    private static final ResourceLocation LAYER =
            ResourceLocation.fromNamespaceAndPath("anotherscape", "potion_effects");

    private PotionEffectsHudOverlay() {}

    /**
     * Uses the effect's registry id to ask PotionEffectDescription which skill it boosts: Prayer
     * uses the synced earned level, other skills use the synced base level, and no skill passes 0.
     * orElseThrow fails for an effect holder with no registry key. An empty result is how
     * entries() drops effects with nothing to show.
     */
    public static List<String> describe(MobEffectInstance instance) {
        String effect = instance.getEffect().unwrapKey().orElseThrow().location().toString();
        String skill = PotionEffectDescription.skillId(effect);
        int baseLevel = skill.equals("prayer")
                ? SkillsBookClient.syncedEarnedLevel(skill)
                : skill.isEmpty() ? 0 : SkillsBookClient.syncedBaseLevel(skill);
        return PotionEffectDescription.describe(effect, instance.getAmplifier(), baseLevel);
    }

    private static Component name(MobEffectInstance instance) {
        MutableComponent name = instance.getEffect().value().getDisplayName().copy();
        if (instance.getAmplifier() > 0) {
            name.append(" ")
                    .append(Component.translatable("enchantment.level." + (instance.getAmplifier() + 1)));
        }
        return name;
    }

    private static Component duration(MobEffectInstance instance) {
        Minecraft mc = Minecraft.getInstance();
        // Uses the loaded level's tick rate so durations stay correct when the tick rate is
        // changed, and falls back to the normal 20 ticks per second when no level is loaded.
        return MobEffectUtil.formatDuration(instance, 1f,
                mc.level == null ? 20f : mc.level.tickRateManager().tickrate());
    }

    private static boolean inventoryShowsEffects() {
        return Minecraft.getInstance().screen instanceof EffectRenderingInventoryScreen<?> inventory
                && inventory.canSeeEffects();
    }

    private static List<MobEffectInstance> entries() {
        Minecraft mc = Minecraft.getInstance();
        // An empty list makes render() draw nothing and experienceDropPlacement() keep its input
        // position; the panel also hides while an inventory screen already shows effects.
        if (mc.player == null || mc.options.hideGui || inventoryShowsEffects()) {
            return List.of();
        }
        // Only effects with an icon and a non-empty description are kept, ordered by
        // MobEffectInstance's natural ordering.
        return mc.player.getActiveEffects().stream()
                .filter(MobEffectInstance::showIcon)
                .filter(instance -> !describe(instance).isEmpty())
                .sorted()
                .toList();
    }

    private static int height(List<MobEffectInstance> entries) {
        // n rows use n-1 gaps: 3 entries give 3*20-2 = 58 px; an empty list gives max(0, -2) = 0.
        return Math.max(0, entries.size() * (ROW_HEIGHT + ROW_GAP) - ROW_GAP);
    }

    private static int top(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        HudLayout.Bounds prayer = HudLayout.bounds(
                HudLayout.Panel.PRAYER, graphics.guiWidth(), graphics.guiHeight());
        // The top is the lowest of three floors: y 54, the wilderness reserved height plus 34, and
        // 6 px below the prayer panel's bounds.
        return Math.max(Math.max(54, WildernessHudOverlay.reservedTopHeight(mc.player) + 34),
                prayer.y() + prayer.height() + 6);
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        List<MobEffectInstance> entries = entries();
        if (entries.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        int x = graphics.guiWidth() - WIDTH - 8;
        int y = top(graphics);
        // Rows are drawn between HudLayout.begin and end under the POTIONS panel, with the same x,
        // y and height that experienceDropPlacement() uses.
        HudLayout.begin(graphics, HudLayout.Panel.POTIONS, x, y, WIDTH, height(entries));
        for (MobEffectInstance instance : entries) {
            graphics.fill(x, y, x + WIDTH, y + ROW_HEIGHT, 0xA6202020);
            graphics.renderOutline(x, y, WIDTH, ROW_HEIGHT, 0x88666666);
            RenderSystem.enableBlend();
            graphics.blit(x + 3, y + 2, 0, ICON_SIZE, ICON_SIZE,
                    mc.getMobEffectTextures().get(instance.getEffect()));
            RenderSystem.disableBlend();
            Component time = duration(instance);
            int tw = mc.font.width(time);
            // The name gets whatever width the right-aligned time leaves: with a 24 px time it
            // gets 156-22-24-10 = 100 px, and fittedText shrinks longer names.
            fittedText(graphics, name(instance), x + HUD_TEXT_X, y + 5, WIDTH - 22 - tw - 10,
                    0xFFFFFFFF);
            graphics.drawString(mc.font, time, x + WIDTH - tw - 4, y + 5, 0xFFCCCCCC);
            y += ROW_HEIGHT + ROW_GAP;
        }
        HudLayout.end(graphics);
    }

    /**
     * Returns where experience drops should go so they do not cover the potion panel. It sends the
     * panel geometry through an empty begin/end pair, then reads the POTIONS bounds back from
     * HudLayout.
     */
    static ExperienceDropPlacement experienceDropPlacement(GuiGraphics graphics, int right,
            int baseY) {
        List<MobEffectInstance> entries = entries();
        if (entries.isEmpty()) {
            return new ExperienceDropPlacement(right, baseY);
        }
        HudLayout.begin(graphics, HudLayout.Panel.POTIONS,
                graphics.guiWidth() - WIDTH - 8, top(graphics), WIDTH, height(entries));
        HudLayout.end(graphics);
        HudLayout.Bounds bounds = HudLayout.bounds(
                HudLayout.Panel.POTIONS, graphics.guiWidth(), graphics.guiHeight());
        // When the panel's right edge is more than 140 px left of the drops' right edge, they
        // cannot overlap, so the position is kept.
        if (bounds.x() + bounds.width() < right - 140) {
            return new ExperienceDropPlacement(right, baseY);
        }
        // Otherwise the drops move 48 px below the panel. If that leaves less than 48 px before
        // the screen bottom, they go left of the panel instead, with x at least 90 and y at least
        // 48.
        int below = Math.max(baseY, bounds.y() + bounds.height() + 48);
        if (below + 48 < graphics.guiHeight()) {
            return new ExperienceDropPlacement(right, below);
        }
        return new ExperienceDropPlacement(Math.max(90, bounds.x() - 8), Math.max(48, graphics.guiHeight() - 70));
    }

    record ExperienceDropPlacement(int right, int baseY) {}

    private static void fittedText(GuiGraphics graphics, Component text, int x, int y, int maxWidth,
            int color) {
        Minecraft mc = Minecraft.getInstance();
        // The scale only shrinks: a 100 px name with maxWidth 80 draws at 0.8. Both widths are
        // clamped to at least 1, so an empty text or a non-positive budget cannot divide by zero.
        float scale = Math.min(1.0f, Math.max(1, maxWidth) / (float) Math.max(1, mc.font.width(text)));
        graphics.pose().pushPose();
        // The string is drawn at the origin after translate and scale, so only the glyphs are
        // scaled and not the position; pop restores the pose.
        graphics.pose().translate(x, y, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(mc.font, text, 0, 0, color);
        graphics.pose().popPose();
    }

    @SubscribeEvent
    public static void effectTooltip(GatherEffectScreenTooltipsEvent event) {
        for (String line : describe(event.getEffectInstance())) {
            event.getTooltip().add(Component.literal(line).withStyle(ChatFormatting.GREEN));
        }
    }

    @SubscribeEvent
    public static void potionTooltip(ItemTooltipEvent event) {
        // Only potions HerbloreContent recognises, and only stacks carrying potion contents, get
        // the extra lines.
        if (!HerbloreContent.isOsrsPotion(event.getItemStack())) {
            return;
        }
        PotionContents contents = event.getItemStack().get(DataComponents.POTION_CONTENTS);
        if (contents == null) {
            return;
        }
        for (MobEffectInstance effect : contents.getAllEffects()) {
            for (String line : describe(effect)) {
                event.getToolTip().add(Component.literal(line).withStyle(ChatFormatting.GREEN));
            }
        }
    }

    /**
     * Runs on the mod event bus, where GUI layers and client extensions are registered.
     */
    @EventBusSubscriber(modid = "anotherscape", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // The overlay layer is drawn right after the vanilla effects layer.
            event.registerAbove(VanillaGuiLayers.EFFECTS, LAYER,
                    PotionEffectsHudOverlay::render);
        }

        @SubscribeEvent
        public static void extensions(RegisterClientExtensionsEvent event) {
            // One extension instance is shared by every effect in the list below.
            IClientMobEffectExtensions extension = new IClientMobEffectExtensions() {
                @Override
                public boolean isVisibleInGui(MobEffectInstance instance) {
                    // Hides these effects from the vanilla GUI icons, which the custom panel
                    // replaces.
                    return false;
                }

                @Override
                public boolean renderInventoryText(MobEffectInstance instance,
                        EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y,
                        int blitOffset) {
                    List<String> lines = describe(instance);
                    if (lines.isEmpty()) {
                        return false;
                    }
                    // Takes the second description line when there is one, cuts it at " (PvP" and
                    // shortens common phrases so it fits the 120 px slot.
                    String effect = lines.get(lines.size() > 1 ? 1 : 0)
                            .split(" \\(PvP", 2)[0]
                            .replace("melee damage", "melee dmg")
                            .replace("ranged damage", "ranged dmg")
                            .replace("damage reduction", "less damage");
                    Component time = duration(instance);
                    int width = Minecraft.getInstance().font.width(time);
                    // Within the 120 px slot the name gets 120-33-width-4 px and the time is
                    // right-aligned 5 px from the edge. Returning true makes the vanilla text be
                    // skipped, while false keeps the vanilla text.
                    fittedText(graphics, name(instance), x + TEXT_X, y + 6,
                            120 - 33 - width - 4, 0xFFFFFFFF);
                    graphics.drawString(Minecraft.getInstance().font, time, x + 120 - 5 - width, y + 6,
                            0xFFAAAAAA);
                    fittedText(graphics, Component.literal(effect), x + TEXT_X, y + 16,
                            120 - 33, DETAIL_COLOR);
                    return true;
                }
            };
            List<Holder<MobEffect>> custom = List.of(
                    HerbloreContent.ATTACK_POWER,
                    HerbloreContent.STRENGTH_POWER,
                    HerbloreContent.DEFENCE_POWER,
                    HerbloreContent.AGILITY_POWER,
                    HerbloreContent.RANGED_POWER,
                    HerbloreContent.PRAYER_RESTORE,
                    HerbloreContent.CLEANSE_POISON,
                    MobEffects.REGENERATION,
                    MobEffects.MOVEMENT_SPEED,
                    MobEffects.FIRE_RESISTANCE);
            // Effects that already have a client extension keep it, so only unclaimed effects get
            // this one.
            for (Holder<MobEffect> effect : custom) {
                if (!event.isMobEffectRegistered(effect.value())) {
                    event.registerMobEffect(extension, effect);
                }
            }
        }
    }
}
