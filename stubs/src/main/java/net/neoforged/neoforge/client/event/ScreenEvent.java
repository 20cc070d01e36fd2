// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent: screen opening and rendering events.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;
    protected ScreenEvent(Screen screen) { this.screen = screen; }
    public Screen getScreen() { return screen; }
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        /**
         * currentScreen is stored, but unlike NeoForge's getCurrentScreen, this stub has no getter
         * for it.
         */
        private final Screen currentScreen;
        private Screen newScreen;
        public Opening(Screen currentScreen, Screen screen) { super(screen); this.currentScreen = currentScreen; this.newScreen = screen; }
        public Screen getNewScreen() { return newScreen; }
        public void setNewScreen(Screen newScreen) { this.newScreen = newScreen; }
    }
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        /**
         * The mouse position is stored, but unlike NeoForge's getMouseX and getMouseY, this stub
         * has no getters for it.
         */
        private final int mouseX, mouseY;
        private final float partialTick;
        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen); this.guiGraphics = guiGraphics; this.mouseX = mouseX; this.mouseY = mouseY; this.partialTick = partialTick;
        }
        public GuiGraphics getGuiGraphics() { return guiGraphics; }
        public float getPartialTick() { return partialTick; }
        public static class Pre extends Render implements ICancellableEvent {
            public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics, mouseX, mouseY, partialTick); }
        }
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics, mouseX, mouseY, partialTick); }
        }
    }
}
