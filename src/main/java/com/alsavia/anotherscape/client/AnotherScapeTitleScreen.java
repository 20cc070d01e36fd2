package com.alsavia.anotherscape.client;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Main menu: a cycling three-panel still behind the vanilla buttons (replacing the default rotating
 * panorama), plus a small "Join Discord" button in the top-right corner. Clicking it opens the Discord
 * link through vanilla's link confirmation screen, which returns to this screen when dismissed.
 */
public class AnotherScapeTitleScreen extends TitleScreen {

    /** Ticks each panel is shown before advancing to the next (20 ticks/second). */
    private static final int SLIDE_INTERVAL_TICKS = 120;

    /** The Discord invite link, opened through the vanilla link-confirm flow. */
    private static final String DISCORD_INVITE_URL = "https://discord.gg/examplecode";

    /** The three panels in cycle order, each with its own intrinsic aspect ratio. */
    private static final Slide[] SLIDES = {
            slide("menu3.png", 1672, 941),
            slide("menu2.png", 2528, 1684),
            slide("menu4.png", 1672, 941)
    };

    /**
     * Always within [0, SLIDES.length): only tick() changes it, and it wraps with a modulo there,
     * so renderPanorama can index SLIDES directly.
     */
    private int slideIndex;
    private int ticksOnSlide;

    public AnotherScapeTitleScreen() {
    }

    public AnotherScapeTitleScreen(boolean fading) {
        super(fading);
    }

    /**
     * Builds our screen from another {@link TitleScreen}, copying its {@code fading} flag and logo renderer
     * by reflection since neither is exposed publicly; falls back to a default screen if they can't be read.
     */
    public static AnotherScapeTitleScreen copyStateFrom(TitleScreen vanilla) {
        // Only a ReflectiveOperationException, such as a missing field, falls back to the default
        // screen. The fallback drops the source screen's fading flag and logo renderer.
        try {
            Field fadingField = TitleScreen.class.getDeclaredField("fading");
            fadingField.setAccessible(true);
            boolean fading = fadingField.getBoolean(vanilla);

            Field logoField = TitleScreen.class.getDeclaredField("logoRenderer");
            logoField.setAccessible(true);
            LogoRenderer logoRenderer = (LogoRenderer) logoField.get(vanilla);

            return new AnotherScapeTitleScreen(fading, logoRenderer);
        } catch (ReflectiveOperationException e) {
            return new AnotherScapeTitleScreen();
        }
    }

    public AnotherScapeTitleScreen(boolean fading, @Nullable LogoRenderer logoRenderer) {
        super(fading, logoRenderer);
    }

    @Override
    protected void init() {
        // super.init() runs first, so the vanilla buttons already exist. width is current here, so
        // width - 104 with a 100-wide button leaves a 4px right margin that matches the 4px top
        // offset.
        super.init();

        // Small Discord button pinned to the top-right corner. Opens the invite through the
        // standard confirm-open-link screen (which re-opens this menu when dismissed).
        this.addRenderableWidget(
                Button.builder(
                                Component.translatable("menu.anotherscape.discord"),
                                button -> ConfirmLinkScreen.confirmLinkNow(this, DISCORD_INVITE_URL))
                        .bounds(this.width - 104, 4, 100, 20)
                        .tooltip(Tooltip.create(Component.translatable("menu.anotherscape.discord.tooltip")))
                        .build()
        );
    }

    @Override
    public void tick() {
        super.tick();
        // The pre-increment makes the panel change on the 120th tick, so each panel shows for 6
        // seconds. After the last panel it goes back to the first.
        if (++this.ticksOnSlide >= SLIDE_INTERVAL_TICKS) {
            this.ticksOnSlide = 0;
            this.slideIndex = (this.slideIndex + 1) % SLIDES.length;
        }
    }

    /** Replaces the vanilla rotating panorama with the current cover-fit still. */
    @Override
    protected void renderPanorama(GuiGraphics guiGraphics, float partialTick) {
        Slide slide = SLIDES[this.slideIndex];
        blitCover(guiGraphics, slide.texture(), this.width, this.height, slide.texW(), slide.texH());
    }

    private static Slide slide(String fileName, int texW, int texH) {
        return new Slide(
                ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/title/" + fileName),
                texW, texH);
    }

    /** Aspect-preserving "cover" fit: scale so the image fills the screen, centre the overflow. */
    private static void blitCover(GuiGraphics guiGraphics, ResourceLocation texture, int screenW, int screenH, int texW, int texH) {
        // Taking the larger ratio makes both sides at least fill the screen. For a 480x270 GUI and
        // the 2528x1684 panel: scale = max(0.190, 0.160); draw size 480x320; y = -25, so 25px is
        // cropped top and bottom.
        float scale = Math.max(screenW / (float) texW, screenH / (float) texH);
        int drawW = Math.round(texW * scale);
        int drawH = Math.round(texH * scale);
        int x = (screenW - drawW) / 2;
        int y = (screenH - drawH) / 2;
        // The whole texture (0,0 to texW x texH) is the source region, and texW x texH is also the
        // declared texture size. The sizes in SLIDES must therefore match the real PNGs, or the
        // image is cropped or sampled wrongly.
        guiGraphics.blit(texture, x, y, drawW, drawH, 0.0f, 0.0f, texW, texH, texW, texH);
    }

    private record Slide(ResourceLocation texture, int texW, int texH) {
    }
}
