/*
 * Shows floating "+N XP" drops for skill experience above the vanilla experience level HUD layer,
 * plus an optional session tracker line with XP per hour and progress toward a goal level. Server
 * payloads arrive through accept, which adds the amount to the per-skill session totals and then
 * either merges it into a recent drop or adds a new one in a stacking lane. configure applies
 * tracker settings and can wipe drops or restart the session. render runs each frame: it prunes
 * expired drops, places the tracker and drops relative to the prayer and potion overlays, and
 * animates each drop rising and fading over its lifetime.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.expansion.ExperienceTrackerPayload;
import com.alsavia.anotherscape.skill.SkillExperienceDropPayload;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class ExperienceDropHudOverlay {
    private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("anotherscape", "experience_drops");
    private static final int MAX_DROPS = 12;
    private static final int ICON_SIZE = 16;
    private static final float LIFETIME_TICKS = 48.0F;
    private static final float FADE_START = 0.72F;
    private static final int RISE_PIXELS = 42;

    /**
     * Visible drops, oldest first; new and merged drops are always appended at the end, so
     * removeFirst evicts the oldest.
     */
    private static final List<Drop> DROPS = new ArrayList<>();

    /**
     * Level the current drops belong to; drop times are game ticks of that level, so a level
     * change empties the list.
     */
    private static ClientLevel sourceLevel;
    private static ExperienceTrackerPayload trackerState;
    private static final Map<String, Long> SESSION_XP = new HashMap<>();
    /**
     * Wall-clock start of the session, used for the XP-per-hour rate rather than game ticks.
     */
    private static long sessionStartedNanos = System.nanoTime();

    public static void configure(ExperienceTrackerPayload state) {
        trackerState = state;
        // Turning drops off empties the list at once, and accept stops adding to it while the flag
        // stays off.
        if (!state.drops()) DROPS.clear();
        // A reset starts a fresh session: totals, visible drops and the rate clock all restart.
        if (state.reset()) {
            SESSION_XP.clear();
            DROPS.clear();
            sessionStartedNanos = System.nanoTime();
        }
    }
    private ExperienceDropHudOverlay() {
    }

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.EXPERIENCE_LEVEL, LAYER_ID, ExperienceDropHudOverlay::render);
    }

    public static void accept(SkillExperienceDropPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Non-positive amounts and blank skill ids are dropped before touching any state.
        if (minecraft.level == null || payload.amount() <= 0L || payload.skillId().isBlank()) {
            return;
        }

        if (sourceLevel != minecraft.level) {
            DROPS.clear();
            sourceLevel = minecraft.level;
        }
        long now = minecraft.level.getGameTime();
        // Session totals are counted before the drops check, so the tracker keeps counting while
        // drops are hidden.
        SESSION_XP.merge(payload.skillId(), payload.amount(), Long::sum);
        if (trackerState != null && !trackerState.drops()) return;

        prune(now);

        // Merge into a recent drop of the same skill instead of stacking a new one
        for (int index = DROPS.size() - 1; index >= 0; index--) {
            Drop old = DROPS.get(index);
            // A same-skill drop started within 6 ticks absorbs the new amount and restarts its
            // animation in its old lane; e.g. 10 XP at tick 100 then 5 XP at tick 104 show as one
            // 15 XP drop started at 104.
            if (old.skillId().equals(payload.skillId()) && now - old.startedAt() <= 6L) {
                DROPS.remove(index);
                DROPS.add(new Drop(old.skillId(), old.amount() + payload.amount(), now, old.lane()));
                return;
            }
        }

        int lane = 0;
        // Counts the newest drops started within the last tick, stopping at the first older one,
        // so simultaneous drops stack into lower lanes; two such drops give lane 2, and lanes are
        // capped at 4.
        for (int index = DROPS.size() - 1; index >= 0 && now - DROPS.get(index).startedAt() <= 1L; index--) {
            lane++;
        }

        if (DROPS.size() >= MAX_DROPS) {
            DROPS.removeFirst();
        }
        DROPS.add(new Drop(payload.skillId(), payload.amount(), now, Math.min(4, lane)));
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
                || minecraft.options.hideGui) {
            return;
        }

        // After a level change the stale drops are discarded and nothing is drawn this frame.
        if (sourceLevel != minecraft.level) {
            DROPS.clear();
            sourceLevel = minecraft.level;
            return;
        }

        long gameTick = minecraft.level.getGameTime();
        prune(gameTick);

        // Adding the partial tick makes the rise and fade move smoothly between game ticks.
        float now = gameTick + deltaTracker.getGameTimeDeltaPartialTick(false);
        PotionEffectsHudOverlay.ExperienceDropPlacement placement =
                PotionEffectsHudOverlay.experienceDropPlacement(
                        graphics,
                        PrayerHudOverlay.experienceDropRightEdge(graphics),
                        PrayerHudOverlay.experienceDropBaseY(minecraft.player));
        int right = placement.right();
        int baseY = placement.baseY();
        renderTracker(graphics, right, baseY + 25);
        // Iterates a copy so the list can change during drawing without disturbing this loop.
        for (Drop drop : List.copyOf(DROPS)) {
            float progress = Mth.clamp((now - drop.startedAt()) / LIFETIME_TICKS, 0.0F, 1.0F);
            // Full opacity for the first 72% of the 48-tick life, then a linear fade; e.g. at 40
            // ticks progress is about 0.833 and fade about 0.595, giving alpha 152.
            float fade = progress <= FADE_START
                    ? 1.0F
                    : 1.0F - ((progress - FADE_START) / (1.0F - FADE_START));
            int alpha = Mth.clamp(Math.round(fade * 0xFF), 0, 0xFF);
            // Drops at alpha 3 or less are skipped entirely.
            if (alpha <= 3) {
                continue;
            }

            String label = "+" + String.format(Locale.ROOT, "%,d", drop.amount()) + " XP";
            // Each lane sits 12 pixels lower, and every drop rises up to 42 pixels over its
            // lifetime.
            int y = Math.round(baseY + drop.lane() * 12.0F - progress * RISE_PIXELS);
            int textX = right - minecraft.font.width(label);
            int iconX = textX - ICON_SIZE - 3;
            ItemStack builtInIcon = builtInSkillIcon(drop.skillId());
            // Item icons are drawn without alpha; texture icons are tinted with the fade, and the
            // colour is reset afterwards so later drawing is not tinted.
            if (!builtInIcon.isEmpty()) {
                graphics.renderItem(builtInIcon, iconX, y - 3);
            } else {
                ResourceLocation icon = ResourceLocation.fromNamespaceAndPath(
                        "anotherscape", "textures/gui/skills/" + drop.skillId() + ".png");
                graphics.setColor(1.0F, 1.0F, 1.0F, alpha / 255.0F);
                graphics.blit(icon, iconX, y - 3, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
                graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }

            graphics.drawString(minecraft.font, label, textX, y,
                    (alpha << 24) | skillColor(drop.skillId()), true);
        }
    }

    /**
     * Returns a 24-bit RGB colour with no alpha; callers add the alpha byte, and skills not listed
     * get the default gold.
     */
    private static int skillColor(String skill) {
        return switch (skill) {
            case "attack", "strength", "hitpoints", "slayer" -> 0xFF786A;
            case "defence", "agility", "sailing", "fishing" -> 0x75D9FF;
            case "prayer", "magic", "runecrafting" -> 0xBD9CFF;
            case "ranged", "herblore", "woodcutting", "farming" -> 0x91E88D;
            default -> 0xFFD477;
        };
    }

    /**
     * An empty tracked skill means "Session", summing every skill; the rate is gained times 3600
     * over elapsed seconds, floored at one second, so 5,000 XP in 600 s reads 30,000/hr.
     */
    private static void renderTracker(GuiGraphics graphics, int right, int y) {
        if (trackerState == null || !trackerState.tracker()) return;
        Minecraft minecraft = Minecraft.getInstance();
        String skill = trackerState.skill();
        long gained = skill.isEmpty()
                ? SESSION_XP.values().stream().mapToLong(Long::longValue).sum()
                : SESSION_XP.getOrDefault(skill, 0L);
        double seconds = Math.max(1.0, (System.nanoTime() - sessionStartedNanos) / 1_000_000_000.0);
        String rate = String.format(Locale.ROOT, "%s %,d XP • %,d/hr",
                skill.isEmpty() ? "Session" : skill, gained, (long) (gained * 3600.0D / seconds));
        graphics.drawString(minecraft.font, rate, right - minecraft.font.width(rate), y, 0xFFE4E0D5, true);
        // The goal line and bar appear only for a named skill with a goal level of at least 2.
        if (skill.isEmpty() || trackerState.goal() < 2) return;
        long goal = SkillsBookData.experienceForLevel(trackerState.goal());
        // The remaining XP comes from the payload's experience value, not from the session totals,
        // and is clamped at zero once the goal is passed.
        long remaining = Math.max(0L, goal - trackerState.experience());
        String goalText = "Level " + trackerState.goal() + (remaining == 0L
                ? " reached!"
                : String.format(Locale.ROOT, " • %,d XP left", remaining));
        graphics.drawString(minecraft.font, goalText, right - minecraft.font.width(goalText),
                y + 12, 0xFF000000 | skillColor(skill), true);
        int width = 140;
        graphics.fill(right - width, y + 24, right, y + 28, 0xAA252A30);
        // The 140-pixel bar fills by experience over goal, capped at full; Math.max guards a zero
        // goal, e.g. 500 of 1,000 XP fills 70 pixels.
        graphics.fill(right - width, y + 24,
                right - width + (int) (width * Math.min(1.0D, (double) trackerState.experience() / Math.max(1L, goal))),
                y + 28, 0xFF000000 | skillColor(skill));
    }

    /**
     * Four skills use vanilla items as icons; EMPTY tells render to load a skill texture named
     * after the id instead.
     */
    private static ItemStack builtInSkillIcon(String skillId) {
        return switch (skillId) {
            case "defence" -> new ItemStack(Items.SHIELD);
            case "strength" -> new ItemStack(Items.IRON_SWORD);
            case "fletching" -> new ItemStack(Items.ARROW);
            case "firemaking" -> new ItemStack(Items.FLINT_AND_STEEL);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Removes drops aged 48 ticks or more, and drops whose start is more than 5 ticks ahead of the
     * current game time.
     */
    private static void prune(long now) {
        DROPS.removeIf(drop -> now < drop.startedAt() - 5L || now - drop.startedAt() >= LIFETIME_TICKS);
    }

    /**
     * lane is the vertical stacking slot from 0 to 4; startedAt is the game tick the animation
     * began.
     */
    private record Drop(String skillId, long amount, long startedAt, int lane) {
    }
}
