// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: the frame renderer; holds the camera and
// the named shaders, renders nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private final Camera mainCamera = new Camera();
    private float renderDistance = 192.0F;
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
    public Camera getMainCamera() { return mainCamera; }
    public float getDepthFar() { return renderDistance * 4.0F; }
}
