/*
 * Draws magic projectile entities in one of two ways, chosen by the entity's projectile texture
 * key. When meshFor yields a MeshSpec, renderMesh hands it to OsrsNpcRenderer, which draws a model
 * aimed along the projectile's motion and spinning over time. If there is no spec, or that call
 * reports false, render falls back to a flat quad facing the camera. The quad's texture, size and
 * colour come from getTextureLocation, scaleFor and tintFor for the same key. Every lookup is a
 * static switch over the key, so a new key must be added to each switch that should treat it
 * specially.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alsavia.anotherscape.client.entity.OsrsNpcRenderer;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.magic.CombatSpell;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class MagicProjectileRenderer extends EntityRenderer<MagicProjectile> {
    /**
     * These specs serve the rune-tier keys fixed in meshFor, and their scales rise with tier from
     * 0.18 to 0.30; meshScaleFor repeats the same values for keys containing _strike_ through
     * _surge_, so the two should be kept in step.
     */
    private static final MeshSpec FIRE_STRIKE_MESH = new MeshSpec("fire_strike_projectile", 0.18f);
    private static final MeshSpec FIRE_BOLT_MESH = new MeshSpec("fire_bolt_projectile", 0.20f);
    private static final MeshSpec FIRE_BLAST_MESH = new MeshSpec("fire_blast_projectile", 0.23f);
    private static final MeshSpec FIRE_WAVE_MESH = new MeshSpec("fire_wave_projectile", 0.27f);
    private static final MeshSpec FIRE_SURGE_MESH = new MeshSpec("fire_surge_projectile", 0.30f);
    private static final MeshSpec DRAKAN_BLOOD_WAVE_MESH = new MeshSpec("drakan_blood_wave_projectile", 0.34f);
    /**
     * Built once at class load from every CombatSpell's projectile texture key except
     * standard_magic_projectile, and repeated keys collapse into one entry; meshFor sends any key
     * in this set that has no fixed case down the mesh path, using the key itself as the asset
     * name.
     */
    private static final Set<String> CACHE_BACKED_SPELL_PROJECTILES = Arrays.stream(CombatSpell.values())
            .map(CombatSpell::projectileTexture)
            .filter(texture -> !"standard_magic_projectile".equals(texture))
            .collect(Collectors.toUnmodifiableSet());

    /**
     * Reached only from the default branch of getTextureLocation, for keys that match no case and
     * don't start with cache_boss_.
     */
    private static final ResourceLocation MAGIC_ORANGE = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/item/magic_projectile_orange.png");
    private static final ResourceLocation MAGIC_RED = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/item/magic_projectile_red.png");
    private static final ResourceLocation STANDARD_MAGIC = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/standard_magic_projectile.png");
    private static final ResourceLocation FIRE_SURGE = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/fire_surge_projectile.png");
    private static final ResourceLocation FIRE_STRIKE = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/fire_strike_projectile.png");
    private static final ResourceLocation FIRE_BOLT = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/fire_bolt_projectile.png");
    private static final ResourceLocation FIRE_BLAST = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/fire_blast_projectile.png");
    private static final ResourceLocation FIRE_WAVE = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/fire_wave_projectile.png");
    private static final ResourceLocation AYAK = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/ayak_projectile.png");
    private static final ResourceLocation SANG = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/sang_projectile.png");
    private static final ResourceLocation TUMEKENS_SHADOW = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/tumekens_shadow_projectile.png");
    private static final ResourceLocation WARPED_SCEPTRE = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/warped_sceptre_projectile.png");
    private static final ResourceLocation TRIDENT_OF_THE_SEAS = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/trident_of_the_seas_projectile.png");
    private static final ResourceLocation TRIDENT_OF_THE_SWAMP = ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/trident_of_the_swamp_projectile.png");
    /**
     * Borrows the vanilla snowball texture from the minecraft namespace; the two Verzik ball keys
     * reuse it and get their colour from tintFor.
     */
    private static final ResourceLocation AKKHA_UNSTABLE_ORB = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/snowball.png");

    public MagicProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius stops the base renderer from drawing a ground shadow under the projectile.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(MagicProjectile entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        String textureKey = entity.getProjectileTexture();
        MeshSpec mesh = meshFor(textureKey);
        // The mesh path returns early after the base render, but a key with a spec still falls
        // through to the quad when renderMesh reports false, so the quad code must stay able to
        // draw every key.
        if (mesh != null && renderMesh(entity, entityYaw, partialTick, poseStack, buffer, mesh)) {
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }

        // cameraOrientation turns the unit quad to face the viewer, and the extra 180° about Y
        // flips which side faces the camera, which also flips the texture left to right; pushPose
        // and popPose keep these transforms off the stack that super.render uses.
        poseStack.pushPose();
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        // The quad spans -0.5 to 0.5, so the scale is its side length in blocks;
        // verzik_yellow_ball at 1.35, for example, draws a square 1.35 blocks wide.
        float scale = scaleFor(textureKey);
        poseStack.scale(scale, scale, scale);

        // entityCutoutNoCull draws both faces and drops fully transparent texels, so the quad
        // shows from either side without a square background.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(this.getTextureLocation(entity)));
        PoseStack.Pose pose = poseStack.last();
        // Fall back to full brightness when no light value is supplied
        int light = packedLight == 0 ? 0xf000f0 : packedLight;
        ProjectileTint tint = tintFor(textureKey);

        // The corners run counter-clockwise from bottom-left, and v is 1 at the bottom and 0 at
        // the top, so the image stands upright.
        vertex(consumer, pose, light, tint, -0.5f, -0.5f, 0.0f, 0.0f, 1.0f);
        vertex(consumer, pose, light, tint, 0.5f, -0.5f, 0.0f, 1.0f, 1.0f);
        vertex(consumer, pose, light, tint, 0.5f, 0.5f, 0.0f, 1.0f, 0.0f);
        vertex(consumer, pose, light, tint, -0.5f, 0.5f, 0.0f, 0.0f, 0.0f);

        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Aims the mesh along the current velocity: yaw is atan2(x, z), and pitch is minus the angle
     * of y above the horizontal. For example, motion (0, 1, 1) gives yaw 0 and pitch -45. At a
     * squared speed of 1e-8 or less the direction means nothing, so it keeps entityYaw and levels
     * the pitch.
     */
    private static boolean renderMesh(MagicProjectile entity, float entityYaw, float partialTick,
                                      PoseStack poseStack, MultiBufferSource buffer, MeshSpec mesh) {
        Vec3 motion = entity.getDeltaMovement();
        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        float yaw = motion.lengthSqr() > 1.0e-8
                ? (float) Math.toDegrees(Math.atan2(motion.x, motion.z))
                : entityYaw;
        float pitch = motion.lengthSqr() > 1.0e-8
                ? (float) -Math.toDegrees(Math.atan2(motion.y, horizontal))
                : 0.0f;
        // Roll advances 16° per tick, smoothed by partialTick, so the mesh makes one turn every
        // 22.5 ticks; tickCount 10 with partialTick 0.5 gives 168°.
        float roll = (entity.tickCount + partialTick) * 16.0f;
        // The mesh always gets full brightness 0xf000f0 and ignores packedLight, and the boolean
        // this returns decides whether render falls back to the quad.
        return OsrsNpcRenderer.renderCenteredStandaloneMesh(mesh.assetName(), yaw, pitch, roll, mesh.scale(), poseStack, buffer, 0xf000f0,
                mesh.tint());
    }

    /**
     * Returns null for keys that only ever use the quad. The three warden skull keys share one
     * vengeance_skull asset and differ only in scale and tint. Any other key reaches default,
     * which builds a spec named after the key when the key is a cache-backed spell texture or one
     * of the two thrall keys, sized by meshScaleFor.
     */
    private static MeshSpec meshFor(String textureKey) {
        return switch (textureKey) {
            case "mind_rune_projectile" -> FIRE_STRIKE_MESH;
            case "chaos_rune_projectile" -> FIRE_BOLT_MESH;
            case "death_rune_projectile" -> FIRE_BLAST_MESH;
            case "blood_rune_projectile" -> FIRE_WAVE_MESH;
            case "wrath_rune_projectile", "fire_surge_projectile" -> FIRE_SURGE_MESH;
            case "drakan_blood_wave_projectile" -> DRAKAN_BLOOD_WAVE_MESH;
            case "warden_energy_skull" -> new MeshSpec("vengeance_skull", 0.34f, 0xff8a20);
            case "warden_normal_skull" -> new MeshSpec("vengeance_skull", 0.34f);
            case "warden_red_skull" -> new MeshSpec("vengeance_skull", 0.62f, 0xff2020);
            default -> textureKey != null
                    && (CACHE_BACKED_SPELL_PROJECTILES.contains(textureKey)
                    || "thrall_magic_projectile".equals(textureKey)
                    || "thrall_ranged_projectile".equals(textureKey))
                    ? new MeshSpec(textureKey, meshScaleFor(textureKey))
                    : null;
        };
    }

    /**
     * The first match wins, so the thrall_ prefix check must stay first and the tier substrings
     * are tried in this order. The underscores on both sides matter: ice_barrage_projectile
     * matches _barrage_ and gets 0.30, while a key that merely ends in barrage falls through to
     * 0.22.
     */
    private static float meshScaleFor(String textureKey) {
        if (textureKey.startsWith("thrall_")) {
            return 0.20f;
        }
        if (textureKey.contains("_strike_")) {
            return 0.18f;
        }
        if (textureKey.contains("_bolt_")) {
            return 0.20f;
        }
        if (textureKey.contains("_blast_")) {
            return 0.23f;
        }
        if (textureKey.contains("_wave_")) {
            return 0.27f;
        }
        if (textureKey.contains("_surge_")) {
            return 0.30f;
        }
        if (textureKey.contains("_rush_")) {
            return 0.22f;
        }
        if (textureKey.contains("_burst_")) {
            return 0.25f;
        }
        if (textureKey.contains("_blitz_")) {
            return 0.27f;
        }
        if (textureKey.contains("_barrage_")) {
            return 0.30f;
        }
        if (textureKey.contains("grasp") || textureKey.contains("demonbane")) {
            return 0.24f;
        }
        return 0.22f;
    }

    /**
     * Several keys share one file here: the elemental water key uses the seas trident texture, and
     * the shadow claw keys use the Tumeken's shadow texture. Unlisted keys that start with
     * cache_boss_ get a path built from the key, so cache_boss_x maps to
     * textures/projectile/cache_boss_x.png. Every other unlisted key, the warden skulls included,
     * gets the orange texture.
     */
    @Override
    public ResourceLocation getTextureLocation(MagicProjectile entity) {
        String textureKey = entity.getProjectileTexture();
        return switch (textureKey) {
            case "ayak_projectile" -> AYAK;
            case "sang_projectile" -> SANG;
            case "tumekens_shadow_projectile", "shadow_claw", "shadow_claw_corrupted" -> TUMEKENS_SHADOW;
            case "warped_sceptre_projectile" -> WARPED_SCEPTRE;
            case "trident_of_the_seas_projectile" -> TRIDENT_OF_THE_SEAS;
            case "trident_of_the_swamp_projectile" -> TRIDENT_OF_THE_SWAMP;
            case "elemental_water_projectile" -> TRIDENT_OF_THE_SEAS;
            case "elemental_air_projectile",
                 "elemental_earth_projectile",
                 "ancient_ice_projectile",
                 "lunar_projectile" -> STANDARD_MAGIC;
            case "ancient_smoke_projectile", "arceuus_grasp_projectile" -> WARPED_SCEPTRE;
            case "ancient_shadow_projectile" -> TUMEKENS_SHADOW;
            case "ancient_blood_projectile" -> SANG;
            case "arceuus_demonbane_projectile" -> FIRE_SURGE;
            case "mind_rune_projectile" -> FIRE_STRIKE;
            case "chaos_rune_projectile" -> FIRE_BOLT;
            case "death_rune_projectile" -> FIRE_BLAST;
            case "blood_rune_projectile" -> FIRE_WAVE;
            case "wrath_rune_projectile" -> FIRE_SURGE;
            case "fire_surge_projectile" -> FIRE_SURGE;
            case "standard_magic_projectile" -> STANDARD_MAGIC;
            case "akkha_unstable_orb" -> AKKHA_UNSTABLE_ORB;
            case "verzik_yellow_ball", "verzik_green_ball" -> AKKHA_UNSTABLE_ORB;
            case "magic_projectile_red" -> MAGIC_RED;
            default -> textureKey.startsWith("cache_boss_")
                    ? ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/projectile/" + textureKey + ".png")
                    : MAGIC_ORANGE;
        };
    }

    /**
     * Sets the quad's size only; mesh sizes come from MeshSpec. A key with no case here draws at
     * 0.9 if it starts with cache_boss_ and at 0.75 otherwise.
     */
    private static float scaleFor(String textureKey) {
        return switch (textureKey) {
            case "ayak_projectile" -> 0.9f;
            case "sang_projectile" -> 0.85f;
            case "tumekens_shadow_projectile", "shadow_claw", "shadow_claw_corrupted" -> 1.0f;
            case "warped_sceptre_projectile" -> 0.95f;
            case "trident_of_the_seas_projectile", "trident_of_the_swamp_projectile" -> 0.85f;
            case "ancient_smoke_projectile",
                 "ancient_shadow_projectile",
                 "ancient_blood_projectile",
                 "ancient_ice_projectile" -> 0.90f;
            case "arceuus_grasp_projectile",
                 "arceuus_demonbane_projectile",
                 "lunar_projectile" -> 0.82f;
            case "elemental_air_projectile",
                 "elemental_water_projectile",
                 "elemental_earth_projectile" -> 0.72f;
            case "mind_rune_projectile" -> 0.55f;
            case "chaos_rune_projectile" -> 0.70f;
            case "death_rune_projectile" -> 0.85f;
            case "blood_rune_projectile" -> 1.00f;
            case "wrath_rune_projectile" -> 1.10f;
            case "fire_surge_projectile" -> 1.0f;
            case "standard_magic_projectile" -> 0.80f;
            case "akkha_unstable_orb" -> 0.95f;
            case "verzik_yellow_ball", "verzik_green_ball" -> 1.35f;
            case "warden_energy_skull" -> 0.34f;
            default -> textureKey.startsWith("cache_boss_") ? 0.9f : 0.75f;
        };
    }

    /**
     * Only the two Verzik balls are coloured: the vertex colour multiplies the shared snowball
     * texture per channel, so the yellow ball keeps full red, green at 0.82 and blue near zero.
     */
    private static ProjectileTint tintFor(String textureKey) {
        return switch (textureKey) {
            case "verzik_yellow_ball" -> new ProjectileTint(1.0f, 0.82f, 0.05f);
            case "verzik_green_ball" -> new ProjectileTint(0.08f, 0.95f, 0.18f);
            default -> ProjectileTint.WHITE;
        };
    }

    /**
     * Writes one corner at full alpha with NO_OVERLAY, so no hurt overlay applies, and gives all
     * four corners the same +Y normal taken through the pose.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, int light, ProjectileTint tint, float x, float y, float z, float u, float v) {
        consumer.addVertex(pose, x, y, z)
                .setColor(tint.red(), tint.green(), tint.blue(), 1.0f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    private record ProjectileTint(float red, float green, float blue) {
        private static final ProjectileTint WHITE = new ProjectileTint(1.0f, 1.0f, 1.0f);
    }

    /**
     * Carries the asset name, size and tint passed to renderCenteredStandaloneMesh; the short
     * constructor fills tint with -1, which is passed on as is.
     */
    private record MeshSpec(String assetName, float scale, int tint) {
        private MeshSpec(String assetName, float scale) {
            this(assetName, scale, -1);
        }
    }
}
