// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent: posted at each stage of a
// level frame with the frame's camera, matrices, frustum and partial tick.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    /**
     * Stage is an enum in this stub, while NeoForge's Stage is a class whose stages can also be
     * looked up from a render type.
     */
    public enum Stage { AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, AFTER_CUTOUT_BLOCKS, AFTER_ENTITIES, AFTER_BLOCK_ENTITIES, AFTER_TRANSLUCENT_BLOCKS, AFTER_TRIPWIRE_BLOCKS, AFTER_PARTICLES, AFTER_WEATHER, AFTER_LEVEL }
    private final Stage stage;
    private final LevelRenderer levelRenderer;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix, projectionMatrix;
    /**
     * renderTick is stored, but unlike NeoForge's event, which returns it from getRenderTick, this
     * stub has no getter for it.
     */
    private final int renderTick;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final Frustum frustum;
    private final MultiBufferSource.BufferSource bufferSource;
    public RenderLevelStageEvent(Stage stage, LevelRenderer levelRenderer, PoseStack poseStack, Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
            int renderTick, DeltaTracker partialTick, Camera camera, Frustum frustum, MultiBufferSource.BufferSource bufferSource) {
        this.stage = stage; this.levelRenderer = levelRenderer; this.poseStack = poseStack; this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix; this.renderTick = renderTick; this.partialTick = partialTick; this.camera = camera;
        this.frustum = frustum; this.bufferSource = bufferSource;
    }
    public Stage getStage() { return stage; }
    public LevelRenderer getLevelRenderer() { return levelRenderer; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }
    public MultiBufferSource.BufferSource getMultiBufferSource() { return bufferSource; }
}
