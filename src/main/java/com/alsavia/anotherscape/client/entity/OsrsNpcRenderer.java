/*
 * Draws the mod's NPC entities from animated mesh assets, and offers static helpers that draw the
 * same meshes standalone, centered, or as wearables attached to a humanoid model. Each path loads
 * an asset by name, picks a clip, two neighbouring frames and a blend factor from elapsed time,
 * builds a pose on the PoseStack, and hands the frames to emitIndexedMesh, which interpolates
 * positions and normals per vertex and writes every triangle as a four-vertex quad. Ground
 * anchoring picks the Y that rests on the floor, either from per-frame tables or from the blended
 * vertices. NPC rendering also sets the shadow radius and adds fire, prayer, name tag and health
 * bar overlays, and a per-thread scratch array serves the percentile sort.
 */
package com.alsavia.anotherscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.arena.CoxAbyssalPortal;
import com.alsavia.anotherscape.client.NpcCombatLevelDisplay;
import com.alsavia.anotherscape.client.ProtectionPrayerOverheadRenderer;
import com.alsavia.anotherscape.client.map.OsrsMapAssetRenderer;
import com.alsavia.anotherscape.client.mesh.OsrsMeshAsset;
import com.alsavia.anotherscape.client.mesh.OsrsMeshAssetLoader;
import com.alsavia.anotherscape.entity.NpcModelVisuals;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.ZulrahRotation;
import com.alsavia.anotherscape.generated.OsrsGeneratedAccessoryMeshCatalog;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Entity renderer for OsrsNpcEntity. Its only instance state is the block renderer used for the
 * warden core. Every mesh helper is static, so the wearable and standalone entry points can be
 * called without a renderer instance.
 */
@OnlyIn(Dist.CLIENT)
public class OsrsNpcRenderer extends EntityRenderer<OsrsNpcEntity> {
    /**
     * Height multiplier that visualHeightMultiplier returns for entity types whose id is missing
     * or lies outside the anotherscape namespace. It is package-visible, so other classes in this
     * package can read it.
     */
    static final float GLOBAL_NPC_VISUAL_SCALE = 2.0F;

    /**
     * Texture that getTextureLocation reports when the entity's mesh asset cannot be loaded.
     */
    private static final ResourceLocation FALLBACK_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("anotherscape", "meshsets/goblin/texture.png");

    /**
     * Raw vertex colours are multiplied by up to VERTEX_COLOR_BOOST, but the boost is capped so
     * the brightest channel ends no higher than VERTEX_COLOR_MAX. A colour whose largest channel
     * is 150 gets min(1.8, 205/150 ≈ 1.367), so that channel lands at 205 instead of 270.
     */
    private static final float VERTEX_COLOR_BOOST = 1.8F;
    private static final float VERTEX_COLOR_MAX = 205.0F;
    /**
     * Health bar geometry in pre-scale units. After the 0.018 scale the 30-unit bar spans 0.54
     * blocks. Because the Y scale is negated, top -7 and bottom -4 end up 0.126 and 0.072 blocks
     * above the translated origin.
     */
    private static final float HEALTH_BAR_SCALE = 0.018F;
    private static final float HEALTH_BAR_WIDTH = 30.0F;
    private static final float HEALTH_BAR_HEIGHT = 3.0F;
    private static final float HEALTH_BAR_Y = -7.0F;
    /**
     * Lift in blocks. Callers divide it by the mesh scale before translating in mesh space, so the
     * mesh base always sits 0.001 blocks above its anchor whatever the scale.
     */
    private static final float SHADOW_PLANE_LIFT = 0.001F;
    /**
     * UV scroll rates per tick. STATIC_TEXTURE leaves UVs untouched. The fire cape moves V by
     * -0.0390625 per tick, twice the infernal rate, and textureScrollOffset wraps the result into
     * [0, 1).
     */
    private static final TextureScroll STATIC_TEXTURE = new TextureScroll(0.0F, 0.0F);
    private static final TextureScroll FIRE_CAPE_TEXTURE_SCROLL = new TextureScroll(0.0F, -0.0390625F);
    private static final TextureScroll INFERNAL_CAPE_TEXTURE_SCROLL = new TextureScroll(0.0F, -0.01953125F);
    /**
     * Wearable meshes are authored at 100 units per block, so every offset applied after this
     * scale is in mesh units.
     */
    private static final float PLAYER_WEARABLE_CACHE_SCALE = 1.0F / 100.0F;
    /**
     * Y translation applied before the wearable flip. renderPlayerGloveSide reuses it as the glove
     * Y offset.
     */
    private static final float PLAYER_MODEL_ROOT_Y = 1.501F;
    private static final float CROUCH_TRANSLATION_Y = 0.1875F;
    /**
     * Mesh-unit offsets applied after the flip and 1/100 scale. With Y and Z flipped relative to
     * the body pose, a value of -15 moves the item 0.15 blocks along that flipped axis.
     */
    private static final float PLAYER_NECKLACE_DROP_Y = -15.0F;
    private static final float PLAYER_NECKLACE_OUTSET_Z = 7.5F;
    private static final float PLAYER_COMPACT_BACK_ITEM_DROP_Y = -15.0F;
    /**
     * The parrot is first shifted by the outset and drop. It is then scaled 2.5 times about the
     * perch point (-19, 164): the pose translates to the perch, scales, and translates back, so
     * the perch point stays fixed while the mesh grows around it.
     */
    private static final float PLAYER_PARROT_OUTSET_X = -18.5F;
    private static final float PLAYER_PARROT_DROP_Y = -14.0F;
    private static final float PLAYER_PARROT_SCALE = 2.5F;
    private static final float PLAYER_PARROT_PERCH_X = -19.0F;
    private static final float PLAYER_PARROT_PERCH_Y = 164.0F;
    private static final float PLAYER_GLOVE_CROSS_SECTION = 0.296875F;
    private static final float PLAYER_GLOVE_CACHE_WIDTH = 8.0F;
    private static final float PLAYER_GLOVE_CACHE_DEPTH = 9.0F;
    /**
     * Glove centre in mesh units: X = 8 × 3.625 = 29 and Z = -9 / 18 = -0.5. renderPlayerGloveSide
     * multiplies these by the per-axis glove scales, so the X offset becomes 29 × 0.037109375 ≈
     * 1.076 in the hand pose.
     */
    private static final float PLAYER_GLOVE_CACHE_CENTER_X = PLAYER_GLOVE_CACHE_WIDTH * 3.625F;
    private static final float PLAYER_GLOVE_CACHE_CENTER_Z = -PLAYER_GLOVE_CACHE_DEPTH / 18.0F;
    /**
     * The glove X and Z scales differ from the 0.01 Y scale, so the glove mesh is stretched to fit
     * the arm cross-section instead of scaled uniformly.
     */
    private static final float PLAYER_GLOVE_X_SCALE = 0.037109375F;
    private static final float PLAYER_GLOVE_Z_SCALE = 0.032986112F;
    /**
     * The cape is pushed 12 units out along the flipped Z. Its motion pivots about (0, 160, 0) in
     * mesh units, and capeMotion caps the bend at 38 degrees.
     */
    private static final float PLAYER_CAPE_OUTSET_Z = -12.0F;
    private static final float PLAYER_CAPE_PIN_Y = 160.0F;
    private static final float PLAYER_CAPE_PIN_Z = 0.0F;
    private static final float PLAYER_CAPE_MAX_BEND_DEGREES = 38.0F;
    /**
     * Corners of the emblem quad. It is 32 units wide and runs from y 68, z -27 up to y 132, z
     * -21, so it leans along the cape instead of standing vertical.
     */
    private static final float PLAYER_CAPE_EMBLEM_LEFT_X = -16.0F;
    private static final float PLAYER_CAPE_EMBLEM_RIGHT_X = 16.0F;
    private static final float PLAYER_CAPE_EMBLEM_TOP_Y = 132.0F;
    private static final float PLAYER_CAPE_EMBLEM_BOTTOM_Y = 68.0F;
    private static final float PLAYER_CAPE_EMBLEM_TOP_Z = -21.0F;
    private static final float PLAYER_CAPE_EMBLEM_BOTTOM_Z = -27.0F;
    /**
     * Zero motion. applyCapeMotion returns before touching the pose when it receives this.
     */
    private static final CapeMotion STILL_CAPE = new CapeMotion(0.0F, 0.0F, 0.0F);
    /**
     * ARGB with full alpha. emitHealthQuad unpacks it into float channels.
     */
    private static final int HEALTH_BAR_FILL_COLOR = 0xFF35C94A;
    /**
     * The warden core block is scaled 1.35 times and shifted by -0.675 on X and Z, so the scaled
     * unit cube stays centred on the entity, then lifted 0.15 blocks.
     */
    private static final float WARDEN_CORE_BLOCK_SCALE = 1.35F;
    private static final float WARDEN_CORE_BLOCK_Y = 0.15F;
    /**
     * Per-thread reusable array for percentile sorting. It starts empty and groundAnchorScratch
     * grows it on demand, so render threads never share one buffer.
     */
    private static final ThreadLocal<float[]> GROUND_ANCHOR_SCRATCH = ThreadLocal.withInitial(() -> new float[0]);

    /**
     * Used only to draw the redstone block for the warden core.
     */
    private final BlockRenderDispatcher blockRenderer;

    /**
     * Sets an initial shadow radius; render reassigns shadowRadius on the portal and general paths
     * for each entity.
     */
    public OsrsNpcRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = context.getBlockRenderDispatcher();
        this.shadowRadius = 0.7F;
    }

    /**
     * Widens culling beyond the hitbox. Hueycoatl boxes are inflated by 100 blocks, and pets,
     * warden visuals and hueycoatl tails by 20; both of these skip the distance check. Every other
     * entity first tries the default test and then retries with an overhang sized to how far the
     * mesh extends past the hitbox.
     */
    @Override
    public boolean shouldRender(OsrsNpcEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (entityTypeId != null
            && "anotherscape".equals(entityTypeId.getNamespace())
            && "hueycoatl".equals(entityTypeId.getPath())) {
            return frustum.isVisible(entity.getBoundingBox().inflate(100.0));
        }
        if (entity.isPlayerPet() || isWardenEncounterVisual(entity) || isHueycoatlTail(entityTypeId)) {
            return frustum.isVisible(entity.getBoundingBox().inflate(20.0));
        }
        if (super.shouldRender(entity, frustum, cameraX, cameraY, cameraZ)) {
            return true;
        }

        // The overhang is the extra height the mesh adds, never less than 2 blocks. A 2-block-tall
        // entity with mesh scale 3 gets 2 × 2 = 4 blocks; with scale 1.5 the product 1 is raised
        // to 2.
        double visualOverhang = Math.max(2.0, entity.getBbHeight() * (meshVisualScale(entity) - 1.0F));
        // Unlike the widened branches above, this retry still applies the entity's own distance
        // rule before testing the frustum.
        return entity.shouldRender(cameraX, cameraY, cameraZ)
            && frustum.isVisible(entity.getBoundingBox().inflate(visualOverhang));
    }

    @Override
    public void render(OsrsNpcEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // An invisible entity draws nothing at all, including the name tag and health bar.
        if (entity.isInvisible()) {
            return;
        }
        // Portals cast no shadow. Scene proxies skip the map object but still get the name tag and
        // health bar.
        if (CoxAbyssalPortal.isPortal(entity)) {
            shadowRadius = 0.0F;
            if (!CoxAbyssalPortal.isSceneProxy(entity)) {
                OsrsMapAssetRenderer.renderStandaloneObject(30072, 10, entity.tickCount + partialTick, 0.0F, poseStack, buffer, packedLight);
            }
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            renderHealthBar(entity, poseStack, buffer,
                ResourceLocation.withDefaultNamespace("textures/misc/white.png"));
            return;
        }
        // The warden core is drawn as a block instead of a mesh. Its name tag is drawn at full
        // brightness.
        if (isWardenCore(entity)) {
            renderWardenCoreBlock(poseStack, buffer);
            super.render(entity, entityYaw, partialTick, poseStack, buffer, LightTexture.FULL_BRIGHT);
            renderHealthBar(entity, poseStack, buffer, ResourceLocation.withDefaultNamespace("textures/misc/white.png"));
            return;
        }
        // Hunter birds and hovering NPCs cast no shadow. Player-relative sizes use a quarter of
        // their height capped at 0.9, so height 2 gives 0.5. Everything else uses 0.35 × mesh
        // scale, so scale 2 gives 0.7.
        shadowRadius = isHunterBird(entity)
            || renderPlacement(entity) == OsrsGeneratedContent.RenderPlacement.HOVER
            ? 0.0F
            : NpcModelVisuals.usesPlayerRelativeSize(entity)
                ? Math.min(0.9F, NpcModelVisuals.playerRelativeHeight(entity) * 0.25F)
                : 0.35F * meshVisualScale(entity);

        // Without an asset no mesh is drawn, but the name tag, overlays and health bar still render.
        OsrsMeshAsset asset = OsrsMeshAssetLoader.load(Minecraft.getInstance().getResourceManager(), meshAssetName(entity));
        if (asset != null) {
            renderMesh(asset, entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
        // The superclass draws the name tag through the renderNameTag override below, which raises
        // it to the visual height.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // The fire overlay and prayer icon are sized with the visual height multiplier. The prayer
        // icon sits 0.9 blocks above the visual top, and its scale is clamped to [1, 2].
        SmallNpcFireRenderer.render(entity, poseStack, buffer, entityRenderDispatcher.cameraOrientation(),
            visualHeightMultiplier(entity));
        ProtectionPrayerOverheadRenderer.renderMobPrayer(entity.getActiveProtectionPrayer(),
            entity.getBbHeight() * visualHeightMultiplier(entity) + 0.9, Math.max(1.0F, Math.min(2.0F, visualHeightMultiplier(entity))), poseStack, buffer);
        renderHealthBar(entity, poseStack, buffer, ResourceLocation.withDefaultNamespace("textures/misc/white.png"));
    }

    /**
     * Draws a full-bright redstone block at the entity origin inside its own push/pop, so the
     * translation and scale do not leak into the name tag or health bar.
     */
    private void renderWardenCoreBlock(PoseStack poseStack, MultiBufferSource buffer) {
        poseStack.pushPose();
        poseStack.translate(-0.5F * WARDEN_CORE_BLOCK_SCALE, WARDEN_CORE_BLOCK_Y, -0.5F * WARDEN_CORE_BLOCK_SCALE);
        poseStack.scale(WARDEN_CORE_BLOCK_SCALE, WARDEN_CORE_BLOCK_SCALE, WARDEN_CORE_BLOCK_SCALE);
        blockRenderer.renderSingleBlock(Blocks.REDSTONE_BLOCK.defaultBlockState(), poseStack, buffer,
            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * Renders one animated NPC mesh. It chooses a clip and the time source, derives frame0, frame1
     * and the blend, then stacks the dive sink, Y offset, hover, scale, yaw, death tilt and ground
     * anchor on the pose before emitting the triangles. Each transform is applied in that order,
     * so the ground anchor is subtracted in mesh units after scaling.
     */
    private static void renderMesh(OsrsMeshAsset asset, OsrsNpcEntity entity, float entityYaw, float partialTick,
                                   PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        String clipName = entity.getOsrsAnimationClip(partialTick);
        // When the entity asks for death but the asset has no death clip, frame 0 of idle is shown
        // instead and the mesh is tipped over below.
        boolean fallbackDeath = "death".equals(clipName) && asset.getDeathClip() == null;
        OsrsMeshAsset.Clip clip = asset.getClip(fallbackDeath ? "idle" : clipName);
        int clipLength = clip.frameCount();
        // An empty clip draws no mesh, and the overlays in render are unaffected.
        if (clipLength <= 0) {
            return;
        }

        // A clip fps of zero or less falls back to the asset-wide fps before the per-entity speed
        // multiplier is applied.
        float clipFps = (clip.fps() > 0.0F ? clip.fps() : asset.fps) * animationSpeedMultiplier(entity);
        int elapsedTicks = entity.getOsrsClipElapsedTicks();
        float animationTime;
        // Time source priority: a frozen zero for the fallback death, then ticks elapsed in the
        // current clip when that count is non-negative, then walk distance for walk, then entity
        // age. For example, 10 elapsed ticks, partial 0.5 and 30 fps give 10.5 / 20 × 30 = 15.75,
        // which is local frame 15 with blend 0.75.
        if (fallbackDeath) {
            animationTime = 0.0F;
        } else if (elapsedTicks >= 0) {
            animationTime = (elapsedTicks + partialTick) / 20.0F * clipFps;
        } else if ("walk".equals(clipName)) {
            // walkAnimation.position advances with movement instead of time, so the walk cycle
            // keeps pace with speed. It is scaled by fps / 20 to turn it into frames.
            animationTime = entity.walkAnimation.position(partialTick) * (clipFps / 20.0F);
        } else {
            animationTime = (entity.tickCount + partialTick) / 20.0F * clipFps;
        }
        int localFrame = (int) Math.floor(animationTime);
        // Java's % keeps the dividend's sign, so a negative time is wrapped back into range: -3 %
        // 10 is -3, which becomes 7. Non-looping clips are clamped to their first and last frame
        // instead.
        if (clip.loop()) {
            localFrame %= clipLength;
            if (localFrame < 0) {
                localFrame += clipLength;
            }
        } else {
            localFrame = Math.max(0, Math.min(localFrame, clipLength - 1));
        }
        // clip.start() turns the clip-local frame into an index into the asset's frame arrays,
        // clamped to that array's range.
        int frame0 = Math.max(0, Math.min(asset.frameCount - 1, clip.start() + localFrame));
        // The next frame is the following one inside the clip. At the clip's end it wraps to the
        // start for loops and holds the same frame otherwise.
        int frame1 = localFrame + 1 < clipLength ? frame0 + 1 : (clip.loop() ? clip.start() : frame0);
        frame1 = Math.max(0, Math.min(asset.frameCount - 1, frame1));
        float blend = animationTime - (float) Math.floor(animationTime);
        // Pets always interpolate even when the asset disables it. Without interpolation, both
        // frames are the same and the blend is zero.
        boolean interpolateFrames = entity.isPlayerPet() || asset.interpolateFrames;
        if (!interpolateFrames) {
            frame1 = frame0;
            blend = 0.0F;
        }
        // A finished non-looping clip holds its last frame exactly, so the blend fraction cannot
        // drift toward a frame it will never reach.
        if (!clip.loop() && localFrame >= clipLength - 1) {
            blend = 0.0F;
        }

        poseStack.pushPose();
        OsrsGeneratedContent.RenderPlacement renderPlacement = renderPlacement(entity);
        // During a dive the mesh sinks by the submersion fraction times the visual height plus 2
        // blocks, so a full dive pushes it well below its own top.
        if (entity.getZulrahDiveTicks() > 0) {
            float submerged = ZulrahRotation.submersion(entity.getZulrahDiveTicks(), partialTick);
            poseStack.translate(0.0F, -submerged * (entity.getBbHeight() * visualHeightMultiplier(entity) + 2.0F), 0.0F);
        }
        float renderYOffset = renderYOffset(entity);
        if (renderYOffset != 0.0F) {
            poseStack.translate(0.0D, renderYOffset, 0.0D);
        }
        if (renderPlacement == OsrsGeneratedContent.RenderPlacement.HOVER) {
            poseStack.translate(0.0D, NpcModelVisuals.hoverHeight(entity), 0.0D);
        }
        // The footprint scale widens or narrows only X and Z; the height keeps the plain vertical
        // scale.
        float footprintScale = NpcModelVisuals.footprintScale(entity);
        float verticalScale = asset.scale * NpcModelVisuals.scale(entity, asset.renderHeight);
        poseStack.scale(verticalScale * footprintScale, verticalScale, verticalScale * footprintScale);
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));
        // Submerged NPCs are anchored at the middle of their Y range; all others use the ground
        // table or percentile for this entity type.
        float frameAnchorY = renderPlacement == OsrsGeneratedContent.RenderPlacement.SUBMERGED
            ? submergedWaterlineY(asset, frame0, frame1, blend)
            : groundAnchorY(asset, frame0, frame1, blend, groundAnchorPercentile(entity));
        // The fallback death tilts from 0 to 90 degrees over 20 ticks. elapsedTicks below zero
        // counts as 0.
        if (fallbackDeath) {
            float progress = Mth.clamp((Math.max(0, elapsedTicks) + partialTick) / 20.0F, 0.0F, 1.0F);
            float angle = progress * 90.0F;
            float sin = Mth.sin(angle * ((float) Math.PI / 180.0F));
            float cos = Mth.cos(angle * ((float) Math.PI / 180.0F));
            // The loop finds the lowest Y of each vertex after the coming Z rotation, y' = x·sin +
            // (y − anchor)·cos, using frame0 only. Translating by -lowestY keeps that lowest point
            // on the ground as the mesh tips. At 90 degrees sin is 1 and cos 0, so the lowest
            // point is the smallest x + offsetX.
            float lowestY = Float.POSITIVE_INFINITY;
            float[] positions = asset.framePositions[frame0];
            for (int vertex : asset.activeVertexIndices) {
                int offset = vertex * 3;
                lowestY = Math.min(lowestY, sin * (positions[offset] + asset.offsetX)
                        + cos * ((positions[offset + 1] - frameAnchorY)));
            }
            // With no active vertices lowestY stays infinite, and the translation is skipped
            // instead of pushing the pose to infinity.
            if (Float.isFinite(lowestY)) {
                poseStack.translate(0.0F, -lowestY, 0.0F);
            }
            poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
        }
        // The lift is divided by the scale so it is 0.001 blocks after scaling. A vertical scale
        // of 0.02 gives 0.05 mesh units, and the max() keeps a zero scale from dividing by zero.
        float localShadowPlaneLift = SHADOW_PLANE_LIFT / Math.max(0.000001F, verticalScale);
        poseStack.translate(asset.offsetX, -frameAnchorY + localShadowPlaneLift, asset.offsetZ);

        // Entity types marked translucent blend with the scene; all others use cutout without
        // back-face culling.
        RenderType renderType = renderTranslucent(entity)
            ? RenderType.entityTranslucent(asset.texturePath)
            : RenderType.entityCutoutNoCull(asset.texturePath);
        VertexConsumer consumer = buffer.getBuffer(renderType);
        PoseStack.Pose pose = poseStack.last();

        // Only the nieve entity scrolls its texture, using the fire cape rates over its age in
        // ticks.
        float textureAnimationTime = entity.tickCount + partialTick;
        boolean animateNieveCape = "nieve".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath());
        float textureUOffset = animateNieveCape ? textureScrollOffset(textureAnimationTime, FIRE_CAPE_TEXTURE_SCROLL.uPerTick()) : 0.0F;
        float textureVOffset = animateNieveCape ? textureScrollOffset(textureAnimationTime, FIRE_CAPE_TEXTURE_SCROLL.vPerTick()) : 0.0F;
        boolean wardenCore = isWardenCore(entity);
        // Warden encounter meshes ignore world light and draw at full brightness.
        int meshLight = isWardenEncounterVisual(entity) ? LightTexture.FULL_BRIGHT : packedLight;
        // A vasilias tint wins over the pet tint and recolours by hue. The warden core passes true
        // as replaceVertexColor, so its tint replaces vertex colours outright. Any other
        // non-negative tint is mixed in.
        int vasiliasTint = nylocasVasiliasTint(entity);
        boolean recolorVasilias = vasiliasTint >= 0;
        emitIndexedMesh(asset, pose, consumer, frame0, frame1, blend, meshLight,
            recolorVasilias ? vasiliasTint : petTransmogTint(entity), wardenCore, recolorVasilias, textureUOffset, textureVOffset);
        poseStack.popPose();
    }

    /**
     * Standalone overloads. A tint of -1 means no tint, because emitVertex applies a tint only
     * when it is zero or greater.
     */
    public static void renderStandaloneMesh(
            String assetName,
            float yaw,
            float elapsedTicks,
            float scaleMultiplier,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        renderStandaloneMesh(assetName, yaw, elapsedTicks, scaleMultiplier, poseStack, buffer, packedLight, -1);
    }

    public static void renderStandaloneMesh(
            String assetName,
            float yaw,
            float elapsedTicks,
            float scaleMultiplier,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int tint) {
        renderStandaloneMesh(assetName, yaw, elapsedTicks, scaleMultiplier, poseStack, buffer, packedLight, tint, false);
    }

    /**
     * Draws at full brightness with the tint replacing every vertex colour, so the mesh shows one
     * flat colour shaded only by its texture.
     */
    public static void renderStandaloneEmissiveMesh(
            String assetName,
            float yaw,
            float elapsedTicks,
            float scaleMultiplier,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int tint) {
        renderStandaloneMesh(assetName, yaw, elapsedTicks, scaleMultiplier, poseStack, buffer, LightTexture.FULL_BRIGHT, tint, true);
    }

    /**
     * Always plays the idle clip and wraps it with floorMod whether or not the clip loops, so
     * floorMod(-1, 8) gives 7 and no clamping happens. The mesh is anchored on its plain ground
     * table with percentile 0, and translucency comes from the asset flag.
     */
    private static void renderStandaloneMesh(
            String assetName,
            float yaw,
            float elapsedTicks,
            float scaleMultiplier,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int tint,
            boolean replaceVertexColor) {
        OsrsMeshAsset asset = OsrsMeshAssetLoader.load(Minecraft.getInstance().getResourceManager(), assetName);
        if (asset == null) {
            return;
        }
        OsrsMeshAsset.Clip clip = asset.getClip("idle");
        int clipLength = clip.frameCount();
        if (clipLength <= 0) {
            return;
        }
        float fps = clip.fps() > 0.0F ? clip.fps() : asset.fps;
        float animationTime = elapsedTicks / 20.0F * fps;
        int localFrame = Math.floorMod((int) Math.floor(animationTime), clipLength);
        int frame0 = Math.max(0, Math.min(asset.frameCount - 1, clip.start() + localFrame));
        // At the clip's last frame the next frame wraps to the clip start, matching the
        // unconditional looping above.
        int frame1 = localFrame + 1 < clipLength ? frame0 + 1 : clip.start();
        frame1 = Math.max(0, Math.min(asset.frameCount - 1, frame1));
        float blend = asset.interpolateFrames ? animationTime - (float) Math.floor(animationTime) : 0.0F;
        if (!asset.interpolateFrames) {
            frame1 = frame0;
        }

        poseStack.pushPose();
        float scale = asset.scale * scaleMultiplier;
        poseStack.scale(scale, scale, scale);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        float ground = groundAnchorY(asset, frame0, frame1, blend, 0.0F);
        poseStack.translate(asset.offsetX, -ground + (SHADOW_PLANE_LIFT / Math.max(0.000001F, scale)), asset.offsetZ);

        RenderType renderType = asset.transparent
            ? RenderType.entityTranslucent(asset.texturePath)
            : RenderType.entityCutoutNoCull(asset.texturePath);
        VertexConsumer consumer = buffer.getBuffer(renderType);
        emitIndexedMesh(asset, poseStack.last(), consumer, frame0, frame1, blend, packedLight, tint, replaceVertexColor, false, 0.0F, 0.0F);
        poseStack.popPose();
    }

    /**
     * Untinted wearable: tint -1, no hue recolour and no cape emblem. It returns whether anything
     * was drawn.
     */
    public static boolean renderPlayerWearableMesh(
            String assetName,
            LivingEntity wearer,
            HumanoidModel<?> humanoidModel,
            float partialTick,
            float ageInTicks,
            boolean flowingCape,
            boolean fittedGloves,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        return renderPlayerWearableMesh(
            assetName, -1, false, null, wearer, humanoidModel, partialTick, ageInTicks, flowingCape, fittedGloves,
            poseStack, buffer, packedLight);
    }

    /**
     * The tinted variants turn on hue recolouring, so the tint takes the hue while each vertex
     * keeps its brightness.
     */
    public static boolean renderTintedPlayerWearableMesh(
            String assetName,
            int tint,
            LivingEntity wearer,
            HumanoidModel<?> humanoidModel,
            float partialTick,
            float ageInTicks,
            boolean flowingCape,
            boolean fittedGloves,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        return renderPlayerWearableMesh(
            assetName, tint, true, null, wearer, humanoidModel, partialTick, ageInTicks, flowingCape, fittedGloves,
            poseStack, buffer, packedLight);
    }

    public static boolean renderTintedPlayerWearableMesh(
            String assetName,
            int tint,
            ResourceLocation capeEmblemTexture,
            LivingEntity wearer,
            HumanoidModel<?> humanoidModel,
            float partialTick,
            float ageInTicks,
            boolean flowingCape,
            boolean fittedGloves,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        return renderPlayerWearableMesh(
            assetName, tint, true, capeEmblemTexture, wearer, humanoidModel, partialTick, ageInTicks, flowingCape,
            fittedGloves, poseStack, buffer, packedLight);
    }

    /**
     * Draws a wearable idle mesh on a living wearer. It returns false when nothing is drawn: no
     * wearer, an invisible non-armor-stand wearer, a missing or frameless asset, or an empty clip.
     * Gloves go to a separate per-arm path, while every other wearable is posed from the body,
     * flipped into mesh space, scaled to 1/100, and adjusted by its slot.
     */
    private static boolean renderPlayerWearableMesh(
            String assetName,
            int tint,
            boolean recolorVertexHue,
            ResourceLocation capeEmblemTexture,
            LivingEntity wearer,
            HumanoidModel<?> humanoidModel,
            float partialTick,
            float ageInTicks,
            boolean flowingCape,
            boolean fittedGloves,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        // Armor stands are drawn even when invisible; any other invisible wearer is skipped.
        if (wearer == null || (wearer.isInvisible() && !(wearer instanceof ArmorStand))) {
            return false;
        }
        OsrsMeshAsset asset = OsrsMeshAssetLoader.load(Minecraft.getInstance().getResourceManager(), assetName);
        if (asset == null || asset.frameCount <= 0) {
            return false;
        }
        OsrsMeshAsset.Clip clip = asset.getClip("idle");
        int clipLength = clip.frameCount();
        if (clipLength <= 0) {
            return false;
        }
        float fps = clip.fps() > 0.0F ? clip.fps() : asset.fps;
        // The wearable clip runs on the wearer's age in ticks. Non-looping clips clamp to their
        // last frame and then stop blending.
        float animationTime = ageInTicks / 20.0F * fps;
        int localFrame = clip.loop()
            ? Math.floorMod((int) Math.floor(animationTime), clipLength)
            : Math.max(0, Math.min((int) Math.floor(animationTime), clipLength - 1));
        int frame0 = Math.max(0, Math.min(asset.frameCount - 1, clip.start() + localFrame));
        int frame1 = localFrame + 1 < clipLength ? frame0 + 1 : (clip.loop() ? clip.start() : frame0);
        frame1 = Math.max(0, Math.min(asset.frameCount - 1, frame1));
        float blend = asset.interpolateFrames ? animationTime - (float) Math.floor(animationTime) : 0.0F;
        if (!asset.interpolateFrames || (!clip.loop() && localFrame >= clipLength - 1)) {
            frame1 = frame0;
            blend = 0.0F;
        }

        // Fitted gloves are drawn per arm from the hand transform and never reach the body pose
        // below. They need a model; without one they fall through to the body path.
        if (fittedGloves && humanoidModel != null) {
            return renderPlayerGloves(asset, wearer, humanoidModel, frame0, frame1, blend, poseStack, buffer, packedLight);
        }

        boolean shoulderParrot = "accessories/shoulder_parrot".equals(assetName);
        poseStack.pushPose();
        // Armor stands and the shoulder parrot follow the model's body part transform. Young
        // models are first halved in size and raised 0.75 blocks.
        if ((wearer instanceof ArmorStand || shoulderParrot) && humanoidModel != null) {
            if (humanoidModel.young) {
                poseStack.translate(0.0F, 0.75F, 0.0F);
                poseStack.scale(0.5F, 0.5F, 0.5F);
            }
            humanoidModel.body.translateAndRotate(poseStack);
        } else if (wearer.isCrouching()) {
            poseStack.translate(0.0F, CROUCH_TRANSLATION_Y, 0.0F);
            float bodyPitch = humanoidModel == null ? 0.0F : humanoidModel.body.xRot;
            if (Float.isFinite(bodyPitch) && Math.abs(bodyPitch) > 1.0E-5F) {
                poseStack.mulPose(Axis.XP.rotation(bodyPitch));
            }
        }
        // Moves to the mesh origin, flips Y and Z through the negative scale and the 180-degree
        // yaw, then scales to mesh units. Every offset after this is in mesh units.
        poseStack.translate(0.0F, PLAYER_MODEL_ROOT_Y, 0.0F);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(PLAYER_WEARABLE_CACHE_SCALE, PLAYER_WEARABLE_CACHE_SCALE, PLAYER_WEARABLE_CACHE_SCALE);
        if (shoulderParrot) {
            poseStack.translate(PLAYER_PARROT_OUTSET_X, PLAYER_PARROT_DROP_Y, 0.0F);
            poseStack.translate(PLAYER_PARROT_PERCH_X, PLAYER_PARROT_PERCH_Y, 0.0F);
            poseStack.scale(PLAYER_PARROT_SCALE, PLAYER_PARROT_SCALE, PLAYER_PARROT_SCALE);
            poseStack.translate(-PLAYER_PARROT_PERCH_X, -PLAYER_PARROT_PERCH_Y, 0.0F);
        }
        // Necklaces drop 15 units and move 7.5 units out, and the listed back items drop 15 units.
        // Capes are pushed 12 units back.
        boolean necklaceWearable = isNecklaceWearable(assetName);
        if (necklaceWearable) {
            poseStack.translate(0.0F, PLAYER_NECKLACE_DROP_Y, PLAYER_NECKLACE_OUTSET_Z);
        }
        if (isLoweredBackWearable(assetName)) {
            poseStack.translate(0.0F, PLAYER_COMPACT_BACK_ITEM_DROP_Y, 0.0F);
        }
        if (assetName.endsWith("_cape")) {
            poseStack.translate(0.0F, 0.0F, PLAYER_CAPE_OUTSET_Z);
        }
        // Cape motion rotates about the cape pin, so it must come after the slot offsets to bend
        // the cape where it hangs.
        if (flowingCape) {
            applyCapeMotion(poseStack, capeMotion(wearer, partialTick), ageInTicks, wearer.getId());
        }

        boolean clothCapeMesh = assetName.endsWith("_cape");
        // Capes use culling render types, so their back faces are dropped. Necklaces use the
        // Z-offset cutout type, and other wearables use cutout without culling unless the asset is
        // transparent.
        RenderType renderType = clothCapeMesh
            ? asset.transparent
                ? RenderType.entityTranslucentCull(asset.texturePath)
                : RenderType.entityCutout(asset.texturePath)
            : asset.transparent
            ? RenderType.entityTranslucent(asset.texturePath)
            : necklaceWearable
                ? RenderType.entityCutoutNoCullZOffset(asset.texturePath)
                : RenderType.entityCutoutNoCull(asset.texturePath);
        VertexConsumer consumer = buffer.getBuffer(renderType);
        TextureScroll textureScroll = wearableTextureScroll(assetName);
        float textureUOffset = textureScrollOffset(ageInTicks, textureScroll.uPerTick());
        float textureVOffset = textureScrollOffset(ageInTicks, textureScroll.vPerTick());
        emitIndexedMesh(asset, poseStack.last(), consumer, frame0, frame1, blend, packedLight, tint, false,
            recolorVertexHue, textureUOffset, textureVOffset);
        // The emblem is drawn with the same final pose as the cape, so it moves with the cape's
        // bend and flutter.
        if (clothCapeMesh && capeEmblemTexture != null) {
            renderPlayerCapeEmblem(poseStack.last(), buffer, capeEmblemTexture, packedLight);
        }
        poseStack.popPose();
        return true;
    }

    /**
     * Draws a textured quad on the cape in mesh units at full colour. The normal (0, 0.09334,
     * -0.99563) is the unit vector perpendicular to the bottom-to-top edge (0, 64, 6), since 64 ×
     * 0.09334 ≈ 6 × 0.99563.
     */
    private static void renderPlayerCapeEmblem(
            PoseStack.Pose pose,
            MultiBufferSource buffer,
            ResourceLocation texture,
            int packedLight) {
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(texture));
        int light = packedLight;
        consumer.addVertex(pose, PLAYER_CAPE_EMBLEM_LEFT_X, PLAYER_CAPE_EMBLEM_BOTTOM_Y, PLAYER_CAPE_EMBLEM_BOTTOM_Z)
            .setColor(1.0F, 1.0F, 1.0F, 1.0F)
            .setUv(0.0F, 1.0F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0.0F, 0.09334F, -0.99563F);
        consumer.addVertex(pose, PLAYER_CAPE_EMBLEM_LEFT_X, PLAYER_CAPE_EMBLEM_TOP_Y, PLAYER_CAPE_EMBLEM_TOP_Z)
            .setColor(1.0F, 1.0F, 1.0F, 1.0F)
            .setUv(0.0F, 0.0F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0.0F, 0.09334F, -0.99563F);
        consumer.addVertex(pose, PLAYER_CAPE_EMBLEM_RIGHT_X, PLAYER_CAPE_EMBLEM_TOP_Y, PLAYER_CAPE_EMBLEM_TOP_Z)
            .setColor(1.0F, 1.0F, 1.0F, 1.0F)
            .setUv(1.0F, 0.0F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0.0F, 0.09334F, -0.99563F);
        consumer.addVertex(pose, PLAYER_CAPE_EMBLEM_RIGHT_X, PLAYER_CAPE_EMBLEM_BOTTOM_Y, PLAYER_CAPE_EMBLEM_BOTTOM_Z)
            .setColor(1.0F, 1.0F, 1.0F, 1.0F)
            .setUv(1.0F, 1.0F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0.0F, 0.09334F, -0.99563F);
    }

    /**
     * Draws each glove half on its own arm. The right arm takes the triangles with x < 0 (xSide
     * -1) and the left takes x ≥ 0 (xSide 1). It returns true when either side drew something.
     */
    private static boolean renderPlayerGloves(
            OsrsMeshAsset asset,
            LivingEntity wearer,
            HumanoidModel<?> humanoidModel,
            int frame0,
            int frame1,
            float blend,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        RenderType renderType = asset.transparent
            ? RenderType.entityTranslucent(asset.texturePath)
            : RenderType.entityCutoutNoCull(asset.texturePath);
        VertexConsumer consumer = buffer.getBuffer(renderType);
        // Small armor stands get the same half-size, 0.75-block raised transform as young models.
        boolean smallStand = wearer instanceof ArmorStand stand && stand.isSmall();
        boolean right = renderPlayerGloveSide(asset, humanoidModel, HumanoidArm.RIGHT, -1, smallStand,
            frame0, frame1, blend, poseStack, consumer, packedLight);
        boolean left = renderPlayerGloveSide(asset, humanoidModel, HumanoidArm.LEFT, 1, smallStand,
            frame0, frame1, blend, poseStack, consumer, packedLight);
        return right || left;
    }

    /**
     * Draws one side's glove triangles in that arm's hand pose. The pose is pushed only after
     * hasGloveSide confirms there is at least one triangle to draw.
     */
    private static boolean renderPlayerGloveSide(
            OsrsMeshAsset asset,
            HumanoidModel<?> humanoidModel,
            HumanoidArm hand,
            int xSide,
            boolean smallStand,
            int frame0,
            int frame1,
            float blend,
            PoseStack poseStack,
            VertexConsumer consumer,
            int packedLight) {
        if (!hasGloveSide(asset, frame0, frame1, blend, xSide)) {
            return false;
        }
        // The offset points away from the side being drawn: about +1.076 for the right arm (xSide
        // -1) and -1.076 for the left.
        float xOffset = -PLAYER_GLOVE_X_SCALE * xSide * PLAYER_GLOVE_CACHE_CENTER_X;
        float yOffset = PLAYER_MODEL_ROOT_Y;
        float zOffset = PLAYER_GLOVE_CACHE_CENTER_Z * PLAYER_GLOVE_Z_SCALE;
        poseStack.pushPose();
        if (smallStand) {
            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
        }
        humanoidModel.translateToHand(hand, poseStack);
        // Moves an extra 1/16 block toward the drawn side before the glove centre offset.
        poseStack.translate(xSide / 16.0F, 0.0F, 0.0F);
        poseStack.translate(xOffset, yOffset, zOffset);
        // Y uses the standard 1/100 wearable scale but negated, and Z is negated too, so the mesh
        // is flipped into the hand pose like the body wearables.
        poseStack.scale(PLAYER_GLOVE_X_SCALE, -PLAYER_WEARABLE_CACHE_SCALE, -PLAYER_GLOVE_Z_SCALE);
        emitIndexedMeshSide(asset, poseStack.last(), consumer, frame0, frame1, blend, packedLight, xSide);
        poseStack.popPose();
        return true;
    }

    /**
     * Uses the same all-three-vertices test as emitIndexedMeshSide, so true means that call will
     * emit at least one triangle. It stops at the first match.
     */
    private static boolean hasGloveSide(OsrsMeshAsset asset, int frame0, int frame1, float blend, int xSide) {
        float[] positions0 = asset.framePositions[frame0];
        float[] positions1 = asset.framePositions[frame1];
        for (int i = 0; i + 2 < asset.indexCount; i += 3) {
            int i0 = asset.indices[i];
            int i1 = asset.indices[i + 1];
            int i2 = asset.indices[i + 2];
            if (!validVertex(i0, asset.vertexCount) || !validVertex(i1, asset.vertexCount) || !validVertex(i2, asset.vertexCount)) {
                continue;
            }
            if (vertexOnXSide(positions0, positions1, i0, blend, xSide)
                && vertexOnXSide(positions0, positions1, i1, blend, xSide)
                && vertexOnXSide(positions0, positions1, i2, blend, xSide)) {
                return true;
            }
        }
        return false;
    }

    /**
     * infernal_max_cape shares the infernal rate. Any name not listed gets no scroll.
     */
    private static TextureScroll wearableTextureScroll(String assetName) {
        return switch (assetName) {
            case "accessories/fire_cape" -> FIRE_CAPE_TEXTURE_SCROLL;
            case "accessories/infernal_cape", "accessories/infernal_max_cape" -> INFERNAL_CAPE_TEXTURE_SCROLL;
            default -> STATIC_TEXTURE;
        };
    }

    /**
     * Returns the fractional part, so the offset stays in [0, 1) even for negative rates. With age
     * 100 and rate -0.0390625 the product is -3.90625, whose floor is -4, giving 0.09375.
     */
    private static float textureScrollOffset(float ageInTicks, float perTick) {
        float offset = ageInTicks * perTick;
        return offset - (float) Math.floor(offset);
    }

    /**
     * A wearable counts as a necklace when the accessory catalogue lists its item id under the
     * necklace slot. Names without the accessories prefix never do.
     */
    private static boolean isNecklaceWearable(String assetName) {
        if (!assetName.startsWith("accessories/")) {
            return false;
        }
        String itemId = assetName.substring("accessories/".length());
        return "necklace".equals(OsrsGeneratedAccessoryMeshCatalog.slotForItemId(itemId));
    }

    private static boolean isLoweredBackWearable(String assetName) {
        return "accessories/dizanas_quiver".equals(assetName)
            || "accessories/avas_accumulator".equals(assetName)
            || "accessories/avas_assembler".equals(assetName);
    }

    /**
     * Rotates the cape about its pin by bend plus flutter on X, sway plus side flutter on Z, and a
     * -0.4 × sway yaw. Adding the entity id into the phase puts wearers out of step with each
     * other. Flutter peaks at 2.75 degrees on X and 1.15 on Z at full strength.
     */
    private static void applyCapeMotion(PoseStack poseStack, CapeMotion motion, float ageInTicks, int entityId) {
        if (motion.bendDegrees() <= 0.00001F && Math.abs(motion.swayDegrees()) <= 0.00001F
                && motion.flutterStrength() <= 0.00001F) {
            return;
        }
        // A non-finite age is treated as 0 so the sines stay finite.
        float animationTime = Float.isFinite(ageInTicks) ? ageInTicks : 0.0F;
        float phase = animationTime * 0.58F + entityId * 0.37F;
        float flutter = Mth.sin(phase) * 2.75F * motion.flutterStrength();
        float sideFlutter = Mth.sin(phase * 0.57F + 1.2F) * 1.15F * motion.flutterStrength();
        poseStack.translate(0.0F, PLAYER_CAPE_PIN_Y, PLAYER_CAPE_PIN_Z);
        poseStack.mulPose(Axis.XP.rotationDegrees(motion.bendDegrees() + flutter));
        poseStack.mulPose(Axis.ZP.rotationDegrees(motion.swayDegrees() + sideFlutter));
        poseStack.mulPose(Axis.YP.rotationDegrees(-motion.swayDegrees() * 0.4F));
        poseStack.translate(0.0F, -PLAYER_CAPE_PIN_Y, -PLAYER_CAPE_PIN_Z);
    }

    /**
     * Derives bend, sway and flutter from the wearer's motion. Dead, sleeping, elytra-flying and
     * spin-attacking wearers get no motion. Players use the lagging cloak position projected onto
     * their body yaw, and other entities use their horizontal speed only.
     */
    private static CapeMotion capeMotion(LivingEntity wearer, float partialTick) {
        if (!wearer.isAlive() || wearer.isSleeping() || wearer.isFallFlying() || wearer.isAutoSpinAttack()) {
            return STILL_CAPE;
        }
        float tickDelta = Float.isFinite(partialTick) ? Mth.clamp(partialTick, 0.0F, 1.0F) : 0.0F;
        if (wearer instanceof AbstractClientPlayer player) {
            // Each cloak value is the gap between the lagging cloak point and the player's
            // interpolated position, so it grows while the player moves and shrinks as the cloak
            // catches up.
            double cloakX = Mth.lerp(tickDelta, player.xCloakO, player.xCloak) - Mth.lerp(tickDelta, player.xo, player.getX());
            double cloakY = Mth.lerp(tickDelta, player.yCloakO, player.yCloak) - Mth.lerp(tickDelta, player.yo, player.getY());
            double cloakZ = Mth.lerp(tickDelta, player.zCloakO, player.zCloak) - Mth.lerp(tickDelta, player.zo, player.getZ());
            float bodyYaw = Mth.rotLerp(tickDelta, player.yBodyRotO, player.yBodyRot) * ((float) Math.PI / 180.0F);
            // Projects the gap onto the body axes: trailingLag measures how far the cloak lags
            // behind and sidewaysLag how far it lags to the side. For example, a 0.5-block lag
            // straight behind gives trailingLag 50 and a bend contribution of 22.5 degrees.
            double sinYaw = Mth.sin(bodyYaw);
            double backwards = -Mth.cos(bodyYaw);
            float verticalLag = Mth.clamp((float) cloakY * 10.0F, -6.0F, 32.0F);
            float trailingLag = Mth.clamp((float) (cloakX * sinYaw + cloakZ * backwards) * 100.0F, 0.0F, 150.0F);
            float sidewaysLag = Mth.clamp((float) (cloakX * backwards - cloakZ * sinYaw) * 100.0F, -20.0F, 20.0F);
            float walkBob = Mth.lerp(tickDelta, player.oBob, player.bob);
            // The walk bob adds a sine on walk distance to the vertical lag, scaled by the bob
            // amount, so the cape swings with the steps.
            verticalLag += Mth.sin(Mth.lerp(tickDelta, player.walkDistO, player.walkDist) * 6.0F) * 32.0F * walkBob;
            float horizontalSpeed = (float) player.getDeltaMovementLerped(tickDelta).horizontalDistance();
            if (!Float.isFinite(horizontalSpeed)) {
                horizontalSpeed = 0.0F;
            }
            // When riding, the vehicle's speed is used if it is higher than the player's own.
            if (player.getVehicle() != null) {
                float vehicleSpeed = (float) player.getVehicle().getDeltaMovement().horizontalDistance();
                if (Float.isFinite(vehicleSpeed)) {
                    horizontalSpeed = Math.max(horizontalSpeed, vehicleSpeed);
                }
            }
            // Wind ramps from 0 at speed 0.085 to 1 at 0.14 and adds up to 9 degrees of bend. A
            // speed of 0.1125 gives a strength of 0.5.
            float windStrength = Mth.clamp((horizontalSpeed - 0.085F) / 0.055F, 0.0F, 1.0F);
            float bend = trailingLag * 0.45F + Math.max(0.0F, verticalLag) * 0.30F + windStrength * 9.0F;
            float flutter = Mth.clamp(bend / 30.0F + windStrength * 0.25F, 0.0F, 1.0F);
            float sway = Mth.clamp(sidewaysLag * 0.28F, -5.5F, 5.5F);
            // Swimming fades all three values toward zero, and crouching cuts bend and sway to 45%
            // and flutter to 35%.
            float swimDamping = 1.0F - Mth.clamp(player.getSwimAmount(tickDelta), 0.0F, 1.0F);
            bend *= swimDamping;
            sway *= swimDamping;
            flutter *= swimDamping;
            if (player.isCrouching()) {
                bend *= 0.45F;
                sway *= 0.45F;
                flutter *= 0.35F;
            }
            // Only the bend needs a final clamp, since sway is already held to ±5.5 degrees and
            // flutter to [0, 1].
            return new CapeMotion(Mth.clamp(bend, 0.0F, PLAYER_CAPE_MAX_BEND_DEGREES), sway, flutter);
        }
        float speed = (float) wearer.getDeltaMovement().horizontalDistance();
        if (!Float.isFinite(speed)) {
            speed = 0.0F;
        }
        if (wearer.getVehicle() != null) {
            float vehicleSpeed = (float) wearer.getVehicle().getDeltaMovement().horizontalDistance();
            if (Float.isFinite(vehicleSpeed)) {
                speed = Math.max(speed, vehicleSpeed);
            }
        }
        // Non-player strength ramps from 0 at speed 0.02 to 1 at 0.15, so speed 0.085 gives 0.5
        // and a 19-degree bend.
        float strength = Mth.clamp((speed - 0.02F) / 0.13F, 0.0F, 1.0F);
        return new CapeMotion(PLAYER_CAPE_MAX_BEND_DEGREES * strength, 0.0F, strength);
    }

    /**
     * Draws frame 0 of a mesh with no animation or ground anchoring. The rotations are applied yaw
     * first, then pitch, then roll, and it returns false when the asset is missing, frameless or
     * has a non-positive scale.
     */
    public static boolean renderCenteredStandaloneMesh(
            String assetName,
            float yaw,
            float pitch,
            float roll,
            float scaleMultiplier,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        return renderCenteredStandaloneMesh(assetName, yaw, pitch, roll, scaleMultiplier, poseStack, buffer,
            packedLight, -1);
    }

    public static boolean renderCenteredStandaloneMesh(
            String assetName,
            float yaw,
            float pitch,
            float roll,
            float scaleMultiplier,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int tint) {
        OsrsMeshAsset asset = OsrsMeshAssetLoader.load(Minecraft.getInstance().getResourceManager(), assetName);
        if (asset == null || asset.frameCount <= 0 || asset.scale <= 0.0F) {
            return false;
        }
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        float scale = asset.scale * scaleMultiplier;
        poseStack.scale(scale, scale, scale);
        // Subtracting 1 / asset.scale mesh units shifts the mesh down by exactly scaleMultiplier
        // blocks once scaled. With scale 0.02 that is 50 units, which is 1 block at multiplier 1.
        // The positive-scale check above keeps this division defined.
        float centeredOffsetY = asset.offsetY - (1.0F / asset.scale);
        poseStack.translate(asset.offsetX, centeredOffsetY, asset.offsetZ);
        RenderType renderType = asset.transparent
            ? RenderType.entityTranslucent(asset.texturePath)
            : RenderType.entityCutoutNoCull(asset.texturePath);
        VertexConsumer consumer = buffer.getBuffer(renderType);
        emitIndexedMesh(asset, poseStack.last(), consumer, 0, 0, 0.0F, packedLight, tint, false, false, 0.0F, 0.0F);
        poseStack.popPose();
        return true;
    }

    /**
     * Shows only a filled bar. It is hidden at full health (ratio 0.999 or more) unless the entity
     * was just hurt or is dying, and skipped when max health is not positive.
     */
    private void renderHealthBar(OsrsNpcEntity entity, PoseStack poseStack, MultiBufferSource buffer, ResourceLocation texture) {
        float maxHealth = entity.getMaxHealth();
        if (maxHealth <= 0.0F || entity.isInvisible()) {
            return;
        }
        float healthRatio = Math.max(0.0F, Math.min(1.0F, entity.getHealth() / maxHealth));
        if (healthRatio >= 0.999F && entity.hurtTime <= 0 && !entity.isDeadOrDying()) {
            return;
        }

        float left = -HEALTH_BAR_WIDTH / 2.0F;
        float right = HEALTH_BAR_WIDTH / 2.0F;
        float top = HEALTH_BAR_Y;
        float bottom = HEALTH_BAR_Y + HEALTH_BAR_HEIGHT;
        // The fill grows from the left edge: at 50% health fillRight is -15 + 15 = 0, the bar's
        // centre.
        float fillRight = left + (HEALTH_BAR_WIDTH * healthRatio);

        poseStack.pushPose();
        float hoverHeight = NpcModelVisuals.hoverHeight(entity);
        // Places the bar 0.42 blocks above the visual top plus any hover height, then faces it to
        // the camera.
        poseStack.translate(0.0D, entity.getBbHeight() * visualHeightMultiplier(entity) + 0.42D + hoverHeight, 0.0D);
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        poseStack.scale(HEALTH_BAR_SCALE, -HEALTH_BAR_SCALE, HEALTH_BAR_SCALE);
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(texture));
        PoseStack.Pose pose = poseStack.last();
        // At zero health the fill has no width and no quad is emitted.
        if (fillRight > left) {
            emitHealthQuad(consumer, pose, left, top, fillRight, bottom, HEALTH_BAR_FILL_COLOR);
        }
        poseStack.popPose();
    }

    /**
     * Emits a flat full-bright quad with a +Z normal, going left-bottom, right-bottom, right-top,
     * left-top. Empty or inverted rectangles are skipped.
     */
    private static void emitHealthQuad(VertexConsumer consumer, PoseStack.Pose pose,
                                       float left, float top, float right, float bottom, int color) {
        if (right <= left || bottom <= top) {
            return;
        }
        // The colour is ARGB: alpha lives in the top byte and red, green and blue follow.
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        float alpha = ((color >> 24) & 0xFF) / 255.0F;
        consumer.addVertex(pose, left, bottom, 0.0F)
            .setColor(red, green, blue, alpha)
            .setUv(0.0F, 1.0F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose, 0.0F, 0.0F, 1.0F);
        consumer.addVertex(pose, right, bottom, 0.0F)
            .setColor(red, green, blue, alpha)
            .setUv(1.0F, 1.0F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose, 0.0F, 0.0F, 1.0F);
        consumer.addVertex(pose, right, top, 0.0F)
            .setColor(red, green, blue, alpha)
            .setUv(1.0F, 0.0F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose, 0.0F, 0.0F, 1.0F);
        consumer.addVertex(pose, left, top, 0.0F)
            .setColor(red, green, blue, alpha)
            .setUv(0.0F, 0.0F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Emits every indexed triangle of the blended frame pair. Triangles that reference an index
     * outside the vertex count are skipped whole, and trailing indices that do not fill a triangle
     * are ignored by the loop bound.
     */
    private static void emitIndexedMesh(OsrsMeshAsset asset, PoseStack.Pose pose, VertexConsumer consumer,
                                        int frame0, int frame1, float blend, int packedLight, int tint,
                                        boolean replaceVertexColor, boolean recolorVertexHue,
                                        float textureUOffset, float textureVOffset) {
        float[] positions0 = asset.framePositions[frame0];
        float[] positions1 = asset.framePositions[frame1];
        float[] normals0 = asset.frameNormals[frame0];
        float[] normals1 = asset.frameNormals[frame1];
        for (int i = 0; i + 2 < asset.indexCount; i += 3) {
            int i0 = asset.indices[i];
            int i1 = asset.indices[i + 1];
            int i2 = asset.indices[i + 2];
            if (!validVertex(i0, asset.vertexCount) || !validVertex(i1, asset.vertexCount) || !validVertex(i2, asset.vertexCount)) {
                continue;
            }
            emitVertex(asset, pose, consumer, positions0, positions1, normals0, normals1,
                i0, blend, packedLight, tint, replaceVertexColor, recolorVertexHue, textureUOffset, textureVOffset);
            emitVertex(asset, pose, consumer, positions0, positions1, normals0, normals1,
                i1, blend, packedLight, tint, replaceVertexColor, recolorVertexHue, textureUOffset, textureVOffset);
            emitVertex(asset, pose, consumer, positions0, positions1, normals0, normals1,
                i2, blend, packedLight, tint, replaceVertexColor, recolorVertexHue, textureUOffset, textureVOffset);
            // The last vertex is repeated so each triangle fills a quad.
            emitVertex(asset, pose, consumer, positions0, positions1, normals0, normals1,
                i2, blend, packedLight, tint, replaceVertexColor, recolorVertexHue, textureUOffset, textureVOffset);
        }
    }

    /**
     * Same as emitIndexedMesh but keeps only triangles whose three vertices lie on the requested X
     * side, with no tint and no texture scroll.
     */
    private static void emitIndexedMeshSide(OsrsMeshAsset asset, PoseStack.Pose pose, VertexConsumer consumer,
                                            int frame0, int frame1, float blend, int packedLight, int xSide) {
        float[] positions0 = asset.framePositions[frame0];
        float[] positions1 = asset.framePositions[frame1];
        float[] normals0 = asset.frameNormals[frame0];
        float[] normals1 = asset.frameNormals[frame1];
        for (int i = 0; i + 2 < asset.indexCount; i += 3) {
            int i0 = asset.indices[i];
            int i1 = asset.indices[i + 1];
            int i2 = asset.indices[i + 2];
            if (!validVertex(i0, asset.vertexCount) || !validVertex(i1, asset.vertexCount) || !validVertex(i2, asset.vertexCount)) {
                continue;
            }
            if (!vertexOnXSide(positions0, positions1, i0, blend, xSide)
                    || !vertexOnXSide(positions0, positions1, i1, blend, xSide)
                    || !vertexOnXSide(positions0, positions1, i2, blend, xSide)) {
                continue;
            }
            emitVertex(asset, pose, consumer, positions0, positions1, normals0, normals1,
                i0, blend, packedLight, -1, false, false, 0.0F, 0.0F);
            emitVertex(asset, pose, consumer, positions0, positions1, normals0, normals1,
                i1, blend, packedLight, -1, false, false, 0.0F, 0.0F);
            emitVertex(asset, pose, consumer, positions0, positions1, normals0, normals1,
                i2, blend, packedLight, -1, false, false, 0.0F, 0.0F);
            emitVertex(asset, pose, consumer, positions0, positions1, normals0, normals1,
                i2, blend, packedLight, -1, false, false, 0.0F, 0.0F);
        }
    }

    /**
     * Uses the blended X of the vertex. X equal to zero counts as the positive side, so no vertex
     * belongs to both sides.
     */
    private static boolean vertexOnXSide(float[] positions0, float[] positions1, int vertex, float blend, int xSide) {
        int base = vertex * 3;
        float x = lerp(positions0[base], positions1[base], blend);
        return xSide < 0 ? x < 0.0F : x >= 0.0F;
    }

    /**
     * Writes one vertex: it blends position and normal between the two frames, renormalises the
     * normal, boosts and optionally tints the stored colour, and shifts the UV by the scroll
     * offset.
     */
    private static void emitVertex(OsrsMeshAsset asset, PoseStack.Pose pose, VertexConsumer consumer,
                                   float[] positions0, float[] positions1, float[] normals0, float[] normals1,
                                   int vertex, float blend, int packedLight, int tint,
                                   boolean replaceVertexColor, boolean recolorVertexHue,
                                   float textureUOffset, float textureVOffset) {
        int base = vertex * 3;
        float x = lerp(positions0[base], positions1[base], blend);
        float y = lerp(positions0[base + 1], positions1[base + 1], blend);
        float z = lerp(positions0[base + 2], positions1[base + 2], blend);
        float nx = lerp(normals0[base], normals1[base], blend);
        float ny = lerp(normals0[base + 1], normals1[base + 1], blend);
        float nz = lerp(normals0[base + 2], normals1[base + 2], blend);
        float normalLength = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Two opposite normals can blend to zero length; such vertices fall back to straight up
        // instead of dividing by zero.
        if (normalLength > 0.000001F) {
            nx /= normalLength;
            ny /= normalLength;
            nz /= normalLength;
        } else {
            nx = 0.0F;
            ny = 1.0F;
            nz = 0.0F;
        }

        // Vertices without colour data stay opaque white, so only the texture and tint shape them.
        int red = 255;
        int green = 255;
        int blue = 255;
        int alpha = 255;
        // Colours are four bytes per vertex in RGBA order. The & 255 reads each signed byte as 0
        // to 255.
        if (asset.colors != null && vertex * 4 + 3 < asset.colors.length) {
            int rawRed = asset.colors[vertex * 4] & 255;
            int rawGreen = asset.colors[vertex * 4 + 1] & 255;
            int rawBlue = asset.colors[vertex * 4 + 2] & 255;
            float maxComponent = Math.max(rawRed, Math.max(rawGreen, rawBlue));
            // A black vertex has no largest channel to cap against, so it gets the plain boost,
            // which leaves it black.
            float boost = maxComponent > 0.0F
                ? Math.min(VERTEX_COLOR_BOOST, VERTEX_COLOR_MAX / maxComponent)
                : VERTEX_COLOR_BOOST;
            red = boostColor(rawRed, boost);
            green = boostColor(rawGreen, boost);
            blue = boostColor(rawBlue, boost);
            alpha = asset.colors[vertex * 4 + 3] & 255;
        }
        // Tint modes: replace sets the tint colour outright; hue recolour keeps the vertex
        // brightness, so tint channel 240 at brightness 128 becomes 120; the default mix is 55%
        // vertex and 45% tint, so 200 mixed with 100 gives 155.
        if (tint >= 0) {
            if (replaceVertexColor) {
                red = (tint >> 16) & 255;
                green = (tint >> 8) & 255;
                blue = tint & 255;
            } else if (recolorVertexHue) {
                int brightness = Math.max(red, Math.max(green, blue));
                red = shadeTint((tint >> 16) & 255, brightness);
                green = shadeTint((tint >> 8) & 255, brightness);
                blue = shadeTint(tint & 255, brightness);
            } else {
                red = mixTint(red, (tint >> 16) & 255);
                green = mixTint(green, (tint >> 8) & 255);
                blue = mixTint(blue, tint & 255);
            }
        }

        float u = asset.uvs[vertex * 2];
        float v = asset.uvs[vertex * 2 + 1];
        // Only vertices whose UV is away from (0, 0) scroll, so a vertex mapped exactly to the
        // origin stays put.
        if (Math.abs(u) + Math.abs(v) > 0.000001F) {
            u += textureUOffset;
            v += textureVOffset;
        }

        consumer.addVertex(pose, x, y, z)
            .setColor(red / 255.0F, green / 255.0F, blue / 255.0F, alpha / 255.0F)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(pose, nx, ny, nz);
    }

    /**
     * Rounds the boosted channel and caps it at 255.
     */
    private static int boostColor(int value, float boost) {
        return Math.min(255, Math.round(value * boost));
    }

    /**
     * A fixed 55/45 blend of vertex and tint, capped at 255.
     */
    private static int mixTint(int value, int tint) {
        return Math.min(255, Math.round(value * 0.55F + tint * 0.45F));
    }

    /**
     * Scales a tint channel by brightness / 255, so full brightness keeps the tint and zero gives
     * black.
     */
    private static int shadeTint(int tint, int brightness) {
        return Math.min(255, Math.round(tint * (brightness / 255.0F)));
    }

    private static float lerp(float start, float end, float amount) {
        return start + (end - start) * amount;
    }

    /**
     * Chooses the floor Y for the current pose. A positive percentile reads the bucketed
     * percentile table, otherwise the per-frame ground table. Exact frames, or blends within
     * 0.0001 of either end, use the table directly, and only true in-between blends recompute from
     * vertices.
     */
    private static float groundAnchorY(OsrsMeshAsset asset, int frame0, int frame1, float blend, float percentile) {
        float[] fallbackAnchors = percentile > 0.0F
            ? asset.framePercentileGroundY[percentileGroundArrayIndex(percentile)]
            : asset.frameGroundY;
        if (frame0 == frame1 || blend <= 0.0001F) {
            return fallbackAnchors[frame0];
        }
        if (blend >= 0.9999F) {
            return fallbackAnchors[frame1];
        }
        return percentile > 0.0F
            ? blendedPercentileGroundAnchorY(asset, frame0, frame1, blend, fallbackAnchors, percentile)
            : blendedStableGroundAnchorY(asset, frame0, frame1, blend, fallbackAnchors);
    }

    /**
     * Buckets a percentile into one of four tables: up to 1%, up to 2%, up to 5%, and above. The
     * extra 0.0001 on each threshold keeps values such as 0.02 in their own bucket despite float
     * rounding; 0.03 maps to 2.
     */
    private static int percentileGroundArrayIndex(float percentile) {
        if (percentile <= 0.0101F) {
            return 0;
        }
        if (percentile <= 0.0201F) {
            return 1;
        }
        if (percentile <= 0.0501F) {
            return 2;
        }
        return 3;
    }

    /**
     * Anchors at the midpoint of the blended Y range, so min -10 and max 30 give 10. With no
     * usable vertex it falls back to the ground table with percentile 0.
     */
    private static float submergedWaterlineY(OsrsMeshAsset asset, int frame0, int frame1, float blend) {
        float[] positions0 = asset.framePositions[frame0];
        float[] positions1 = asset.framePositions[frame1];
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (int vertex : asset.activeVertexIndices) {
            int base = vertex * 3;
            if (!validPosition(positions0, base) || !validPosition(positions1, base)) {
                continue;
            }
            float y = frame0 == frame1
                ? positions0[base + 1]
                : lerp(positions0[base + 1], positions1[base + 1], blend);
            if (Float.isFinite(y)) {
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        if (!Float.isFinite(minY) || !Float.isFinite(maxY)) {
            return groundAnchorY(asset, frame0, frame1, blend, 0.0F);
        }
        return (minY + maxY) * 0.5F;
    }

    /**
     * Takes the lowest blended vertex Y but never goes below the interpolated table value. With
     * tables 0 and 4 at blend 0.5 the floor is 2, so a blended minimum of 1 still returns 2.
     */
    private static float blendedStableGroundAnchorY(OsrsMeshAsset asset, int frame0, int frame1, float blend,
                                                    float[] fallbackAnchors) {
        float[] positions0 = asset.framePositions[frame0];
        float[] positions1 = asset.framePositions[frame1];
        float minY = Float.POSITIVE_INFINITY;
        for (int vertex : asset.activeVertexIndices) {
            int base = vertex * 3;
            if (!validPosition(positions0, base) || !validPosition(positions1, base)) {
                continue;
            }
            float y = lerp(positions0[base + 1], positions1[base + 1], blend);
            if (Float.isFinite(y)) {
                minY = Math.min(minY, y);
            }
        }
        float stableFrameAnchor = lerp(fallbackAnchors[frame0], fallbackAnchors[frame1], blend);
        return Float.isFinite(minY)
            ? Math.max(minY, stableFrameAnchor)
            : stableFrameAnchor;
    }

    /**
     * Collects the finite blended Y of each active vertex, sorts them, and picks floor(count ×
     * percentile). With 200 values at 0.02 that is index 4. When no vertex is usable it returns
     * the interpolated table value.
     */
    private static float blendedPercentileGroundAnchorY(OsrsMeshAsset asset, int frame0, int frame1, float blend,
                                                        float[] fallbackAnchors, float percentile) {
        float[] yValues = groundAnchorScratch(asset.activeVertexIndices.length);
        float[] positions0 = asset.framePositions[frame0];
        float[] positions1 = asset.framePositions[frame1];
        int count = 0;
        for (int vertex : asset.activeVertexIndices) {
            int base = vertex * 3;
            if (!validPosition(positions0, base) || !validPosition(positions1, base)) {
                continue;
            }
            float y = lerp(positions0[base + 1], positions1[base + 1], blend);
            if (Float.isFinite(y)) {
                yValues[count++] = y;
            }
        }
        if (count <= 0) {
            return lerp(fallbackAnchors[frame0], fallbackAnchors[frame1], blend);
        }
        // The scratch array may be longer than count, so only the filled prefix is sorted and
        // read.
        Arrays.sort(yValues, 0, count);
        int groundIndex = Math.max(0, Math.min(count - 1, (int) Math.floor(count * percentile)));
        return yValues[groundIndex];
    }

    /**
     * Returns this thread's scratch array, replacing it with a larger one when too small. It never
     * shrinks, so the largest mesh seen sets its size.
     */
    private static float[] groundAnchorScratch(int size) {
        float[] scratch = GROUND_ANCHOR_SCRATCH.get();
        if (scratch.length < size) {
            scratch = new float[size];
            GROUND_ANCHOR_SCRATCH.set(scratch);
        }
        return scratch;
    }

    /**
     * All three components of the position must fit in the array.
     */
    private static boolean validPosition(float[] positions, int base) {
        return base >= 0 && base + 2 < positions.length;
    }

    private static boolean validVertex(int index, int vertexCount) {
        return index >= 0 && index < vertexCount;
    }

    /**
     * The warden core draws a block, so it reports the block atlas. Other entities report their
     * mesh texture, or the fallback when the asset fails to load.
     */
    @Override
    public ResourceLocation getTextureLocation(OsrsNpcEntity entity) {
        if (isWardenCore(entity)) {
            return TextureAtlas.LOCATION_BLOCKS;
        }
        OsrsMeshAsset asset = OsrsMeshAssetLoader.load(Minecraft.getInstance().getResourceManager(), meshAssetName(entity));
        return asset != null ? asset.texturePath : FALLBACK_TEXTURE;
    }

    /**
     * Raises the name tag by the height the visual adds beyond the hitbox plus any hover height,
     * and appends the combat level to the name.
     */
    @Override
    protected void renderNameTag(OsrsNpcEntity entity, Component displayName, PoseStack poseStack,
                                 MultiBufferSource bufferSource, int packedLight, float partialTick) {
        poseStack.pushPose();
        poseStack.translate(0.0D, entity.getBbHeight() * (visualHeightMultiplier(entity) - 1.0F)
                + NpcModelVisuals.hoverHeight(entity), 0.0D);
        super.renderNameTag(entity, NpcCombatLevelDisplay.appendTo(entity, displayName), poseStack, bufferSource, packedLight, partialTick);
        poseStack.popPose();
    }

    private static String meshAssetName(OsrsNpcEntity entity) {
        return NpcModelVisuals.meshAssetName(entity);
    }

    private static boolean isWardenCore(OsrsNpcEntity entity) {
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return entityTypeId != null
            && "anotherscape".equals(entityTypeId.getNamespace())
            && "warden_core".equals(entityTypeId.getPath());
    }

    /**
     * Ratio of visual height to hitbox height, checked in order: portal bounds, player-relative
     * height, humanoid height, then per-type values. For example, a player-relative height of 3 on
     * a 1.5-block hitbox gives 2. Hitbox heights below 0.01 are raised to 0.01 before dividing.
     */
    private static float visualHeightMultiplier(OsrsNpcEntity entity) {
        if (CoxAbyssalPortal.isPortal(entity)) {
            return (float) CoxAbyssalPortal.LOCAL_BOUNDS.maxY / entity.getBbHeight();
        }
        if (NpcModelVisuals.usesPlayerRelativeSize(entity)) {
            return NpcModelVisuals.playerRelativeHeight(entity) / Math.max(0.01F, entity.getBbHeight());
        }
        if (isPlayerScaleHumanoid(entity)) {
            return humanoidVisualHeight(entity) / Math.max(0.01F, entity.getBbHeight());
        }
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (entityTypeId == null || !"anotherscape".equals(entityTypeId.getNamespace())) {
            return GLOBAL_NPC_VISUAL_SCALE;
        }
        // The listed types use fixed multipliers; any other anotherscape type uses its mesh visual
        // scale.
        return switch (entityTypeId.getPath()) {
            case "hueycoatl" -> 1.0F;
            case "tztok_jad" -> 1.0F;
            case "verzik_phase1" -> 1.0F;
            case "verzik_pillar" -> 1.0F;
            case "verzik_phase2" -> 2.3846154F;
            case "verzik_phase3" -> 2.2142856F;
            case "warden_core" -> 1.0F;
            default -> meshVisualScale(entity);
        };
    }

    private static boolean isPlayerScaleHumanoid(OsrsNpcEntity entity) {
        return NpcModelVisuals.isPlayerScaleHumanoid(entity);
    }

    private static float humanoidVisualHeight(OsrsNpcEntity entity) {
        return NpcModelVisuals.humanoidVisualHeight(entity);
    }

    private static float meshVisualScale(OsrsNpcEntity entity) {
        return NpcModelVisuals.meshVisualScale(entity);
    }

    /**
     * True for exactly six anotherscape types, which shouldRender culls with a wider box and
     * renderMesh draws at full brightness.
     */
    private static boolean isWardenEncounterVisual(OsrsNpcEntity entity) {
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (entityTypeId == null || !"anotherscape".equals(entityTypeId.getNamespace())) {
            return false;
        }
        return switch (entityTypeId.getPath()) {
            case "warden_core",
                 "warden_energy_siphon",
                 "warden_zebak_phantom",
                 "warden_baba_phantom",
                 "warden_kephri_phantom",
                 "warden_akkha_phantom" -> true;
            default -> false;
        };
    }

    private static boolean renderTranslucent(OsrsNpcEntity entity) {
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return OsrsGeneratedContent.renderTranslucent(entityTypeId);
    }

    private static float animationSpeedMultiplier(OsrsNpcEntity entity) {
        return NpcModelVisuals.animationSpeedMultiplier(entity);
    }

    private static boolean isHueycoatlTail(ResourceLocation entityTypeId) {
        return NpcModelVisuals.isHueycoatlTail(entityTypeId);
    }

    /**
     * The warden core always gets a fixed colour, which renderMesh applies by replacing vertex
     * colours. Other types read their tint from the generated content, where a negative value
     * means no tint.
     */
    private static int petTransmogTint(OsrsNpcEntity entity) {
        if (isWardenCore(entity)) {
            return 0xFF2028;
        }
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return OsrsGeneratedContent.petTransmogTint(entityTypeId);
    }

    /**
     * Returns a colour for each of the three vasilias styles and -1 for any other style or entity
     * type, and -1 turns the hue recolour off in renderMesh.
     */
    private static int nylocasVasiliasTint(OsrsNpcEntity entity) {
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (entityTypeId == null
            || !"anotherscape".equals(entityTypeId.getNamespace())
            || !"nylocas_vasilias".equals(entityTypeId.getPath())) {
            return -1;
        }
        return switch (entity.getNylocasVasiliasStyle()) {
            case 0 -> 0xF0444A;
            case 1 -> 0x35DE68;
            case 2 -> 0x4380F2;
            default -> -1;
        };
    }

    /**
     * Per-type vertical offset from the generated content, applied before the hover and the scale,
     * so it is in blocks.
     */
    private static float renderYOffset(OsrsNpcEntity entity) {
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return OsrsGeneratedContent.renderYOffset(entityTypeId);
    }

    private static OsrsGeneratedContent.RenderPlacement renderPlacement(OsrsNpcEntity entity) {
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return OsrsGeneratedContent.renderPlacement(entityTypeId);
    }

    /**
     * Per-type percentile from the generated content. Zero or below selects the plain per-frame
     * ground table in groundAnchorY.
     */
    private static float groundAnchorPercentile(OsrsNpcEntity entity) {
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return OsrsGeneratedContent.groundAnchorPercentile(entityTypeId);
    }

    private static boolean isHunterBird(OsrsNpcEntity entity) {
        ResourceLocation entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return OsrsGeneratedContent.isHunterBird(entityTypeId);
    }

    /**
     * UV offsets added per tick. textureScrollOffset keeps only their fractional part.
     */
    private record TextureScroll(float uPerTick, float vPerTick) {}

    /**
     * Bend and sway are in degrees; flutter strength runs from 0 to 1 and scales the oscillation
     * in applyCapeMotion.
     */
    private record CapeMotion(float bendDegrees, float swayDegrees, float flutterStrength) {}

}
