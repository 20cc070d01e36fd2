/*
 * Works out how each NPC is drawn: its render scale, its collision size when navigating, its
 * animation speed, and how high it sits above the ground. Entities fall into ordered branches. The
 * first is player-relative sizing for this mod's ordinary NPCs. Next come fixed-height humanoids,
 * then authored encounter pieces, and last a mix of generated render data and per-mesh
 * multipliers. Player-relative sizing comes from the tallest and widest extents of a mesh's idle
 * clip, which are cached per mesh name. Mesh names come from meshAssetName, which checks Zulrah
 * forms and generated content before falling back to the registry path.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;

public final class NpcModelVisuals {
    /**
     * Default mesh multiplier for NPCs outside the player-relative and humanoid branches; entities
     * in the mod namespace may have it reduced per id in meshVisualScale.
     */
    public static final float GLOBAL_NPC_VISUAL_SCALE = 2.0F;
    private static final float DRAGON_VISUAL_SCALE = 0.75F;
    private static final float HUMANOID_VISUAL_HEIGHT = 2.0F;
    /**
     * Base clip rate for non-pet NPCs without an exemption; flying birds and hovering NPCs get
     * double this, 1.5.
     */
    private static final float ANIMATION_SPEED_MULTIPLIER = 0.75F;
    private static final float PET_ANIMATION_SPEED_MULTIPLIER = 0.5F;
    private static final String FALLBACK_MESH = "goblin";
    /**
     * Keyed by mesh name and filled through computeIfAbsent, so each mesh's idle frames are
     * scanned once and later calls reuse the result.
     */
    private static final Map<String, IdleSize> IDLE_SIZES = new ConcurrentHashMap<>();

    /**
     * height is the tallest vertical extent over the idle frames; span is the widest horizontal
     * extent along either axis, and may be 0.
     */
    private record IdleSize(float height, float span) {
    }

    // NPCs drawn at player-equivalent height (1.8-block baseline).
    private static final Set<String> PLAYER_SCALE_HUMANOIDS = Set.of(
            "banker", "exchange_clerk", "falador_guard", "varrock_guard", "lumbridge_guide",
            "wise_old_man", "oziach", "melee_combat_tutor", "ranged_combat_tutor",
            "magic_combat_tutor", "ham_member", "varrock_general_store_shopkeeper",
            "mage_shopkeeper", "gerrant", "aleck", "betty", "ali_morrisane", "efa",
            "baba_yaga", "mage_of_zamorak", "lundail", "wizard_akutha", "regath",
            "thyria", "void_knight_magic_squire", "teicuh", "pest_void_knight",
            "pest_squire", "gem_trader", "auguste", "sandwich_lady", "quiz_master",
            "ruff_talia", "ruff_chase", "pyromancer", "incapacitated_pyromancer",
            "dark_wizard", "wizard", "bandit", "dark_warrior", "highwayman",
            "pirate", "rogue", "turael", "spria", "mazchna", "vannaka", "chaeldar",
            "nieve", "duradel", "konar_quo_maten", "krystilia", "steve", "mortimer",
            "huntmaster_gilman", "guild_hunter_cervus", "guild_hunter_ornus",
            "guild_hunter_aco", "guild_hunter_teco", "guild_hunter_wolf",
            "guild_scribe_verity", "guildmaster_apatura", "guard", "man", "woman",
            "farmer", "master_farmer", "elf_warrior", "elf_archer", "vyrewatch",
            "vyrewatch_sentinel", "knight_of_ardougne", "paladin", "wealthy_citizen"
    );

    private NpcModelVisuals() {
    }

    /**
     * True only for entity types in the anotherscape namespace that are not player pets, not boss
     * pets, and not marked by NpcSizeProfiles as keeping their encounter size; these entities take
     * the adultScale path in scale and meshVisualScale.
     */
    public static boolean usesPlayerRelativeSize(OsrsNpcEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && !entity.isPlayerPet()
                && !OsrsGeneratedContent.isBossPetEntity(key)
                && !NpcSizeProfiles.preservesEncounterSize(key.getPath());
    }

    private static float adultHeight(OsrsNpcEntity entity) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        // Player-scale humanoids start from a 1.8-block baseline whatever their registered height;
        // every other NPC starts from its entity type's registered height, and NpcSizeProfiles
        // then turns id and baseline into the target height.
        float baseline = PLAYER_SCALE_HUMANOIDS.contains(id)
                ? 1.8F
                : entity.getType().getDimensions().height();
        return NpcSizeProfiles.height(id, baseline);
    }

    private static float adultScale(OsrsNpcEntity entity, float renderHeight) {
        float height = adultHeight(entity);
        // With no bounds data, scale maps the given render height onto the target height, e.g.
        // target 1.8 over render height 3.6 gives 0.5.
        float scale = height / renderHeight;
        String mesh = meshAssetName(entity);
        NpcModelBounds.Model model = NpcModelBounds.model(mesh);
        if (model != null) {
            IdleSize idle = idleSize(mesh, model);
            // With bounds data, the idle pose height replaces renderHeight. Example: target 1.8
            // over idle height 0.9 gives 2.0.
            scale = height / idle.height();
            if (idle.span() > 0F) {
                // Caps the scale so the widest idle extent fits the allowed span. If
                // maxHorizontalSpan(1.8) returned 2.0 and the idle span were 1.5, the cap 2.0/1.5
                // ≈ 1.33 would win over 2.0.
                scale = Math.min(scale,
                        NpcSizeProfiles.maxHorizontalSpan(height) / idle.span());
            }
        }
        return scale;
    }

    private static IdleSize idleSize(String mesh, NpcModelBounds.Model model) {
        return IDLE_SIZES.computeIfAbsent(mesh, ignored -> {
            NpcModelBounds.Clip idle = model.clips().get("idle");
            float tallest = 0F;
            float widest = 0F;
            // Frame indices are inclusive at both ends of the idle clip.
            for (int frame = idle.start(); frame <= idle.end(); frame++) {
                float[] bounds = model.frames()[frame];
                // The bounds arrays are read as min x,y,z at indices 0 to 2 and max x,y,z at 3 to
                // 5, so 4 minus 1 is vertical extent, and 3 minus 0 and 5 minus 2 are the two
                // horizontal extents.
                tallest = Math.max(tallest, bounds[4] - bounds[1]);
                widest = Math.max(widest, Math.max(
                        bounds[3] - bounds[0], bounds[5] - bounds[2]));
            }
            // A flat or empty idle clip falls back to the model's render height, so adultScale
            // never divides by a near-zero height; a zero span just turns off the width cap.
            return new IdleSize(
                    tallest > 0.001F ? tallest : model.renderHeight(),
                    widest);
        });
    }

    // Height of the mesh's idle pose once scaled to the adult size.
    private static float adultVisualHeight(OsrsNpcEntity entity) {
        String mesh = meshAssetName(entity);
        NpcModelBounds.Model model = NpcModelBounds.model(mesh);
        // With a model this is the target height unless the span cap cut it; in the example above,
        // 1.33 × 0.9 gives about 1.2 rather than 1.8.
        return model == null
                ? adultHeight(entity)
                : adultScale(entity, model.renderHeight())
                        * idleSize(mesh, model).height();
    }

    public static float playerRelativeHeight(OsrsNpcEntity entity) {
        // Arena scale and a 0.75 factor for babies are applied on top of the adult height.
        return adultVisualHeight(entity)
                * entity.getArenaScale()
                * (entity.isBaby() ? 0.75F : 1F);
    }

    /**
     * Scales the given dimensions to the visual height, capping the width at 1.8 blocks.
     */
    public static EntityDimensions navigationDimensions(
            OsrsNpcEntity entity,
            EntityDimensions dimensions) {
        // Dimensions from entities outside player-relative sizing are returned as given.
        if (!usesPlayerRelativeSize(entity)) {
            return dimensions;
        }
        float height = adultVisualHeight(entity);
        // Height scales by the ratio of visual height to current height. Width scales by that
        // ratio only when shrinking and never exceeds 1.8. Example: 1.0×2.0 with visual height 4.0
        // gives ratio 2 and width 1.0, so the result is 1.0×4.0. With visual height 1.0 the ratio
        // is 0.5, giving 0.5×1.0.
        float ratio = height / dimensions.height();
        float width = Math.min(1.8F, dimensions.width() * Math.min(1F, ratio));
        return dimensions.scale(width / dimensions.width(), ratio);
    }

    public static String meshAssetName(OsrsNpcEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Entities outside the mod namespace, or with no registry key, are all drawn with the
        // fallback mesh.
        if (key == null || !"anotherscape".equals(key.getNamespace())) {
            return FALLBACK_MESH;
        }
        // A negative Zulrah form falls through to the usual lookup below.
        if (ZulrahRotation.isZulrah(key.getPath()) && entity.getZulrahForm() >= 0) {
            return ZulrahRotation.form(entity.getZulrahForm()).mesh();
        }
        if ("warden_core".equals(key.getPath())) {
            return "dark_core_pet_source";
        }
        // Generated content may remap the mesh; otherwise the registry path doubles as the mesh
        // name.
        String generatedMesh = OsrsGeneratedContent.meshAssetName(key);
        return generatedMesh != null ? generatedMesh : key.getPath();
    }

    /**
     * Callers check usesPlayerRelativeSize first, so this branch takes effect only for listed
     * humanoids excluded from it, such as boss pets or ids that keep their encounter size.
     */
    public static boolean isPlayerScaleHumanoid(OsrsNpcEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return !entity.isPlayerPet()
                && key != null
                && "anotherscape".equals(key.getNamespace())
                && PLAYER_SCALE_HUMANOIDS.contains(key.getPath());
    }

    public static float humanoidVisualHeight(OsrsNpcEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // The incapacitated pyromancer is drawn at half height.
        float poseScale = key != null && "incapacitated_pyromancer".equals(key.getPath()) ? 0.5F : 1F;
        // Example: a baby at arena scale 1 gives 2.0 × 1 × 1 × 0.75 = 1.5.
        return HUMANOID_VISUAL_HEIGHT
                * poseScale
                * entity.getArenaScale()
                * (entity.isBaby() ? 0.75F : 1F);
    }

    public static float meshVisualScale(OsrsNpcEntity entity) {
        if (usesPlayerRelativeSize(entity)) {
            // The target visual height divided by the actual bounding-box height, with a floor of
            // 0.01 so a zero-height box cannot divide by zero.
            return playerRelativeHeight(entity) / Math.max(0.01F, entity.getBbHeight());
        }
        if (isPlayerScaleHumanoid(entity)) {
            // Relative to the 2.0 humanoid height, so an adult at arena scale 1 gives 1.0 and the
            // incapacitated pyromancer gives 0.5.
            return humanoidVisualHeight(entity) / HUMANOID_VISUAL_HEIGHT;
        }
        String mesh = meshAssetName(entity);
        // Dragon-named meshes, elvarg and vorkath all get a fixed 1.5, before any per-id
        // reduction.
        if (mesh.endsWith("_dragon") || mesh.contains("_dragon_") || "elvarg".equals(mesh)
                || "vorkath".equals(mesh)) {
            return 1.5F;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (key != null && "anotherscape".equals(key.getNamespace())) {
            float ageReduction = switch (key.getPath()) {
                    case "dagannoth" -> 0.75F;
                    case "scurrius" -> 0.85F;
                    default -> 1F;
            };
            // Example: dagannoth gives 2.0 × 0.75 = 1.5 and scurrius gives 2.0 × 0.85 = 1.7.
            return GLOBAL_NPC_VISUAL_SCALE * ageReduction;
        }
        return GLOBAL_NPC_VISUAL_SCALE;
    }

    public static float animationSpeedMultiplier(OsrsNpcEntity entity) {
        // Pets take the slow rate before any other check, including the warden exemption.
        if (entity.isPlayerPet()) {
            return PET_ANIMATION_SPEED_MULTIPLIER;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Wardens and the Hueycoatl tail play at the clip's own rate, without the 0.75 slowdown.
        if (isWarden(key) || isHueycoatlTail(key)) {
            return 1F;
        }
        // Hunter birds and hovering creatures play at twice the ordinary clip rate.
        boolean flyingBird = OsrsGeneratedContent.isHunterBird(key)
                || OsrsGeneratedContent.renderPlacement(key)
                        == OsrsGeneratedContent.RenderPlacement.HOVER;
        return flyingBird ? ANIMATION_SPEED_MULTIPLIER * 2F : ANIMATION_SPEED_MULTIPLIER;
    }

    public static boolean isWarden(ResourceLocation key) {
        if (key == null || !"anotherscape".equals(key.getNamespace())) {
            return false;
        }
        return switch (key.getPath()) {
            case "tumekens_warden", "elidinis_warden",
                    "damaged_tumekens_warden", "damaged_elidinis_warden" -> true;
            default -> false;
        };
    }

    public static boolean isHueycoatlTail(ResourceLocation key) {
        return key != null
                && "anotherscape".equals(key.getNamespace())
                && "hueycoatl_tail".equals(key.getPath());
    }

    /**
     * Example: a baby hunter bird with generated render scale 1.0 at arena scale 1 gives 1.0 × 4 ×
     * 1 × 0.75 = 3.0.
     */
    public static float adjustedRenderScale(OsrsNpcEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        float scale = OsrsGeneratedContent.renderScale(key);
        // Hunter birds are enlarged; hunter lizards and salamanders are shrunk.
        float categoryScale = OsrsGeneratedContent.isHunterBird(key) ? 4F : 1F;
        String id = key == null ? "" : key.getPath();
        // The lizard and salamander shrink applies only when the bird enlargement did not, so the
        // two never stack.
        if (categoryScale == 1F && OsrsGeneratedContent.isHunterNpc(key)
                && (id.contains("lizard") || id.contains("salamander"))) {
            categoryScale = 0.5F;
        }
        float ageScale = entity.isBaby() ? 0.75F : 1F;
        return scale * categoryScale * entity.getArenaScale() * ageScale;
    }

    /**
     * Authored encounter pieces are drawn at scale 1 by scale, skipping generated render data.
     */
    public static boolean usesAuthoredEncounterScale(OsrsNpcEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (key == null || !"anotherscape".equals(key.getNamespace())) {
            return false;
        }
        return switch (key.getPath()) {
            case "great_olm_right_hand", "great_olm_left_hand", "great_olm_head",
                    "verzik_phase1", "verzik_phase2", "verzik_phase3", "verzik_pillar" -> true;
            default -> false;
        };
    }

    /**
     * Branches run in a fixed order and the first match wins: player-relative, humanoid, authored
     * encounter, reward creature, then map scale or generated render scale.
     */
    public static float scale(OsrsNpcEntity entity, float renderHeight) {
        if (usesPlayerRelativeSize(entity)) {
            return adultScale(entity, renderHeight)
                    * entity.getArenaScale()
                    * (entity.isBaby() ? 0.75F : 1F);
        }
        if (isPlayerScaleHumanoid(entity)) {
            return humanoidVisualHeight(entity) / renderHeight;
        }
        if (usesAuthoredEncounterScale(entity)) {
            return 1F;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Reward creatures skip both map scaling and renderVisualScale.
        if (AquaticEncounterInteraction.isRewardCreature(key)) {
            return meshVisualScale(entity) * adjustedRenderScale(entity);
        }
        // Under map scale the bounding-box height, at least 1, is spread over the render height.
        // For example, a 0.6 box and render height 2 give max(1, 0.6) / 2 = 0.5, before the
        // meshVisualScale factor.
        return meshVisualScale(entity) * (
            usesOsrsMapScale(entity)
                ? Math.max(1.0F, entity.getBbHeight()) / renderHeight
                : adjustedRenderScale(entity)
                * OsrsGeneratedContent.renderVisualScale(key));
    }

    public static float footprintScale(OsrsNpcEntity entity) {
        // Player-relative and map-scaled NPCs keep a footprint of 1; only the rest use the
        // generated footprint scale.
        if (usesPlayerRelativeSize(entity)) {
            return 1F;
        }
        if (usesOsrsMapScale(entity)) {
            return 1F;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return OsrsGeneratedContent.renderFootprintScale(key);
    }

    private static boolean usesOsrsMapScale(OsrsNpcEntity entity) {
        // Map-placed NPCs always use map scale; other non-pets do in the vanilla dimensions.
        if (entity.isOsrsMapPlacement()) {
            return true;
        }
        if (entity.isPlayerPet() || OsrsGeneratedContent.isBossPetEntity(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))) {
            return false;
        }
        // Any custom dimension returns false here, so its NPCs use generated render scaling
        // instead.
        ResourceKey<Level> dimension = entity.level().dimension();
        return dimension.equals(Level.OVERWORLD)
                || dimension.equals(Level.NETHER)
                || dimension.equals(Level.END);
    }

    public static float hoverHeight(OsrsNpcEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Only NPCs with HOVER placement float; every other NPC returns 0.
        if (OsrsGeneratedContent.renderPlacement(key)
                != OsrsGeneratedContent.RenderPlacement.HOVER) {
            return 0;
        }
        String mesh = meshAssetName(entity);
        // Implings and the two moth meshes hover at 3 blocks; other hovering meshes hover at 0.45.
        if (mesh.endsWith("_impling") || mesh.equals("sunlight_moth") || mesh.equals("moonlight_moth")) {
            return 3.0F;
        }
        return 0.45F;
    }

    public static float yOffset(OsrsNpcEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        float offset = OsrsGeneratedContent.renderYOffset(key);
        offset += hoverHeight(entity);
        // Diving Zulrah sinks below the surface.
        if (entity.getZulrahDiveTicks() > 0) {
            // While diving, Zulrah drops by the submersion factor times its scaled bounding-box
            // height plus 2 blocks, on top of the generated offset and hover height.
            offset -= ZulrahRotation.submersion(entity.getZulrahDiveTicks(), 1F)
                    * (entity.getBbHeight() * meshVisualScale(entity) + 2F);
        }
        return offset + 0.001F;
    }
}
