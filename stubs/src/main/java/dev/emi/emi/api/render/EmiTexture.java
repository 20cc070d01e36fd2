// Stand-in for EMI's dev.emi.emi.api.render.EmiTexture: only the texture AnotherScape draws.
package dev.emi.emi.api.render;
public class EmiTexture {
    public static final EmiTexture EMPTY_ARROW = new EmiTexture(24, 17);
    public final int width;
    public final int height;
    public EmiTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
