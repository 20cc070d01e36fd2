// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ViewportEvent: camera view settings handlers may
// change (the fog colour).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {
    private final GameRenderer renderer;
    private final Camera camera;
    private final double partialTick;
    protected ViewportEvent(GameRenderer renderer, Camera camera, double partialTick) { this.renderer = renderer; this.camera = camera; this.partialTick = partialTick; }
    public GameRenderer getRenderer() { return renderer; }
    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }
    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;
        public ComputeFogColor(Camera camera, float partialTick, GameRenderer renderer, float red, float green, float blue) {
            super(renderer, camera, partialTick); this.red = red; this.green = green; this.blue = blue;
        }
        public float getRed() { return red; }
        public float getGreen() { return green; }
        public float getBlue() { return blue; }
        public void setRed(float red) { this.red = red; }
        public void setGreen(float green) { this.green = green; }
        public void setBlue(float blue) { this.blue = blue; }
    }
}
