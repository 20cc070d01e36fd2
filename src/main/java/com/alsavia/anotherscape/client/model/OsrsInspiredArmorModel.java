/*
 * Builds the armor mesh for each profile and armor slot, and gives each pair a named model layer.
 * createLayers fills a fixed table of layer locations once at class load, and layer looks entries
 * up in it. createLayer builds the matching LayerDefinition: it first gives the root all seven
 * humanoid parts with no cubes, then replaces the parts one slot dresses through addHead,
 * addChest, addLeggings or addBoots. Each of those picks an inflation, a base box and any extra
 * cubes or child parts, and the Profile predicates decide which pieces apply. Void profiles are
 * handed to VoidArmorGeometry instead. Coordinates are model units, and negative y points up.
 */
package com.alsavia.anotherscape.client.model;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Instances only wrap a baked root. All geometry work here is static and runs before baking.
 */
public final class OsrsInspiredArmorModel<T extends LivingEntity> extends HumanoidArmorModel<T> {
    /**
     * Shared zero deformation for detail cubes that must keep their exact size. Shells and base
     * boxes use a per-profile CubeDeformation instead, which grows every face outward by that
     * amount.
     */
    private static final CubeDeformation NONE = new CubeDeformation(0.0F);
    /**
     * Built once during static initialisation. The outer map is an unmodifiable copy made by
     * Map.copyOf, so its set of profiles is fixed after load.
     */
    private static final Map<Profile, EnumMap<EquipmentSlot, ModelLayerLocation>> LAYERS = createLayers();

    /**
     * Expects a root baked from a createLayer definition. Non-void definitions always give the
     * root all seven humanoid children, which the humanoid base model looks up by name.
     */
    public OsrsInspiredArmorModel(ModelPart root) {
        super(root);
    }

    /**
     * Only HEAD, CHEST, LEGS and FEET are filled in by createLayers, so any other slot, such as a
     * hand slot, returns null from the inner EnumMap.
     */
    public static ModelLayerLocation layer(Profile profile, EquipmentSlot slot) {
        return LAYERS.get(profile).get(slot);
    }

    /**
     * For a slot outside the four armor slots the switch adds nothing, so the definition holds
     * seven empty parts and draws nothing.
     */
    public static LayerDefinition createLayer(Profile profile, EquipmentSlot slot) {
        // The four void profiles skip everything below. Their whole LayerDefinition comes from
        // VoidArmorGeometry.
        if (profile == Profile.VOID || profile == Profile.VOID_MELEE || profile == Profile.VOID_RANGER || profile == Profile.VOID_MAGE) {
            return VoidArmorGeometry.createLayer(profile, slot);
        }

        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Every humanoid part is registered empty first, so a slot method only has to replace the
        // parts it dresses. addOrReplaceChild with an existing name overwrites the empty entry.
        // For example, a HEAD layer keeps empty body, arm and leg parts.
        addEmptyParts(root);
        switch (slot) {
            case HEAD -> addHead(root, profile);
            case CHEST -> addChest(root, profile);
            case LEGS -> addLeggings(root, profile);
            case FEET -> addBoots(root, profile);
            default -> {
            }
        }
        // Every texOffs value below is a texel origin on this 64 by 32 sheet. Changing the size
        // changes where each UV origin lands.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /**
     * Makes one location per profile for each of the four armor slots, using the anotherscape
     * namespace, the path osrs_fitted_<id>_<slot name> and the layer name main. For example,
     * DHAROK with CHEST gives the path osrs_fitted_dharok_chest. Locations are distinct as long as
     * the profile ids are distinct.
     */
    private static Map<Profile, EnumMap<EquipmentSlot, ModelLayerLocation>> createLayers() {
        EnumMap<Profile, EnumMap<EquipmentSlot, ModelLayerLocation>> layers = new EnumMap<>(Profile.class);
        for (Profile profile : Profile.values()) {
            EnumMap<EquipmentSlot, ModelLayerLocation> slots = new EnumMap<>(EquipmentSlot.class);
            // This explicit array decides which slots get a location. Every other EquipmentSlot is
            // left out of the inner map.
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS,
                    EquipmentSlot.FEET
            }) {
                // slot.getName() supplies the lower-case slot name, such as chest or feet, as the
                // last path segment.
                slots.put(slot, new ModelLayerLocation(
                        ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_fitted_" + profile.id + "_" + slot.getName()),
                        "main"
                ));
            }
            layers.put(profile, slots);
        }
        return Map.copyOf(layers);
    }

    /**
     * Registers the seven part names the humanoid model expects, each with no cubes and a zero
     * pose. The real pivots, such as the arm offset of ±5 on x, come from the replacements made
     * later.
     */
    private static void addEmptyParts(PartDefinition root) {
        for (String name : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO);
        }
    }

    /**
     * Dresses the head in three steps. First a base shell, only for profiles that pass
     * hasHeadShell. Then profile decorations on the same cube builder. Last, child parts hung off
     * the head so they follow its rotation.
     */
    private static void addHead(PartDefinition root, Profile profile) {
        // The chain is order-sensitive. PROSPECTOR and SMITHED_PLATE are tested before
        // isRigidArmor, so SMITHED_PLATE gets 0.16 rather than the rigid 0.32. With PROSPECTOR's
        // 0.24, the 8-unit shell spans -4.24 to 4.24 on x and z. This value is read only when a
        // shell is built; the helmet helpers use their own deformations.
        float inflation = profile == Profile.PROSPECTOR ? 0.24F
                : profile == Profile.SMITHED_PLATE ? 0.16F
                : profile == Profile.AHRIM || profile == Profile.KARIL ? 0.10F
                : profile.isBarrowsPlate() ? 0.24F
                : profile.isRigidArmor() ? 0.32F
                : 0.16F;
        CubeListBuilder cubes = CubeListBuilder.create();
        if (profile.hasHeadShell()) {
            // The eye-slotted variant replaces the solid cube with five panels that leave a gap
            // across the front. The other shell profiles get one solid 8x8x8 cube at UV 0,0, grown
            // by inflation.
            if (profile == Profile.GUTHAN || profile == Profile.TORAG) {
                addEyeSlottedHeadShell(cubes, inflation);
            } else {
                cubes.texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(inflation));
            }
        }

        // Decorations go on the same builder as the shell, so they are cubes of the head part
        // itself and share its pivot. A texOffs call inside a helper affects only the boxes added
        // after it.
        switch (profile) {
            case SMITHED_PLATE -> addSmithedFullHelm(cubes);
            case FARMER -> addFarmerHat(cubes);
            case ANGLER -> addAnglerHat(cubes);
            case PROSPECTOR -> addProspectorHelmet(cubes);
            case RAIMENTS -> addRaimentHat(cubes);
            // FORESTRY adds a small block rising above the crown from y -11.25 to -8. It also adds
            // a thin 5x6 panel just behind the back of the head, at z 4.05.
            case FORESTRY -> cubes
                    .texOffs(24, 0).addBox(-1.5F, -11.25F, -1.0F, 3.0F, 3.25F, 2.5F, NONE)
                    .texOffs(24, 0).addBox(-2.5F, -9.0F, 4.05F, 5.0F, 6.0F, 0.5F, NONE);
            case MYSTIC, DUSK_MYSTIC, DAGONHAI, INFINITY -> addWizardHat(cubes, profile);
            // HUEYCOATL adds two 2x4 blocks at the front corners, starting at x -4.75 and 2.75 and
            // one unit deep from z -4.5, so they stand slightly ahead of the face. The second
            // addBox reuses the UV origin 24,0 set by the first.
            case HUEYCOATL -> cubes
                    .texOffs(24, 0).addBox(-4.75F, -8.5F, -4.5F, 2.0F, 4.0F, 1.0F, NONE)
                    .addBox(2.75F, -8.5F, -4.5F, 2.0F, 4.0F, 1.0F, NONE);
            case ARMADYL -> addArmadylHelmet(cubes);
            // BLOOD_MOON adds two upright blocks above the crown (y -11.25 to -7.5) from UV 0,0.
            // Then, from UV 24,0, it adds a band, a centre block and two short bars in front of
            // the face, around z -4.65 to -5.
            case BLOOD_MOON -> cubes
                    .texOffs(0, 0).addBox(-3.75F, -11.25F, -1.25F, 2.25F, 3.75F, 2.0F, NONE)
                    .addBox(1.5F, -11.25F, -1.25F, 2.25F, 3.75F, 2.0F, NONE)
                    .texOffs(24, 0).addBox(-3.25F, -7.0F, -4.75F, 6.5F, 1.5F, 1.0F, NONE)
                    .addBox(-2.25F, -5.5F, -5.0F, 4.5F, 2.0F, 1.5F, NONE)
                    .addBox(-3.0F, -3.75F, -4.65F, 1.0F, 2.5F, 0.75F, NONE)
                    .addBox(2.0F, -3.75F, -4.65F, 1.0F, 2.5F, 0.75F, NONE);
            // BLUE_MOON adds a centre block reaching y -12.25 and a side block above the crown. It
            // also adds a full-width plate behind the head (z 3.75 to 4.5), two plates at the
            // sides of the face and a small piece at the brow.
            case BLUE_MOON -> cubes
                    .texOffs(24, 0).addBox(-1.75F, -12.25F, -1.25F, 3.5F, 4.25F, 2.5F, NONE)
                    .addBox(1.75F, -11.0F, -0.75F, 2.25F, 4.0F, 1.5F, NONE)
                    .addBox(-4.0F, -8.25F, 3.75F, 8.0F, 7.0F, 0.75F, NONE)
                    .addBox(-3.75F, -7.5F, -4.55F, 2.25F, 5.5F, 0.75F, NONE)
                    .addBox(1.5F, -7.5F, -4.55F, 2.25F, 5.5F, 0.75F, NONE)
                    .addBox(-1.0F, -9.5F, -4.75F, 2.0F, 3.0F, 0.75F, NONE);
            // ECLIPSE_MOON adds a centre upright reaching y -12.5 with two flanking blocks. Below
            // them it adds a 4x4 front plate and a smaller block lower on the face that reaches z
            // -5.
            case ECLIPSE_MOON -> cubes
                    .texOffs(24, 0).addBox(-1.25F, -12.5F, -1.0F, 2.5F, 4.5F, 2.0F, NONE)
                    .addBox(-4.0F, -11.25F, -0.75F, 2.0F, 3.25F, 1.5F, NONE)
                    .addBox(2.0F, -11.25F, -0.75F, 2.0F, 3.25F, 1.5F, NONE)
                    .addBox(-2.0F, -8.75F, -4.75F, 4.0F, 4.0F, 1.0F, NONE)
                    .addBox(-1.0F, -5.0F, -5.0F, 2.0F, 2.5F, 1.25F, NONE);
            case AHRIM -> addAhrimHood(cubes);
            case DHAROK -> addDharokHelm(cubes);
            case GUTHAN -> addGuthanHelm(cubes);
            case KARIL -> addKarilCoif(cubes);
            case TORAG -> addToragHelm(cubes);
            case VERAC -> addVeracHelm(cubes);
            case NEITIZNOT -> addNeitiznotHelm(cubes, false);
            case NEITIZNOT_FACEGUARD -> addNeitiznotHelm(cubes, true);
            case V_HELM -> addVHelmShell(cubes);
            case DRAGON_MED_HELM -> addDragonMedHelm(cubes);
            case DRAGON_FULL_HELM -> addDragonFullHelm(cubes);
            default -> {
            }
        }

        // Replaces the empty head from addEmptyParts. The returned PartDefinition is kept so that
        // ornaments can be attached as its children and move with the head.
        PartDefinition head = root.addOrReplaceChild("head", cubes, PartPose.ZERO);
        // These ornaments are separate child parts rather than cubes on the builder because each
        // needs its own pivot and rotation.
        if (profile == Profile.GUTHAN) {
            addGuthanHorns(head);
        }
        if (profile == Profile.NEITIZNOT || profile == Profile.NEITIZNOT_FACEGUARD) {
            addNeitiznotWings(head);
        }
        if (profile == Profile.V_HELM) {
            addVHelmOrnaments(head);
        }
        if (profile == Profile.DRAGON_MED_HELM) {
            addDragonMedHelmFins(head);
        }
        if (profile == Profile.DRAGON_FULL_HELM) {
            addDragonFullHelmSpikes(head);
        }
        // Registers hat again with no cubes, so the humanoid overlay part stays empty for every
        // head profile.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
    }

    /**
     * Builds a shell with an open eye line: a top slab from y -8 to -6, a back panel, two side
     * walls and a front panel from y -3.8 down to 0. The side walls start at z -3.5, so on the
     * front face nothing covers y -6 to -3.8. That leaves a 2.2-unit slit across the full width.
     */
    private static void addEyeSlottedHeadShell(CubeListBuilder cubes, float inflation) {
        CubeDeformation shell = new CubeDeformation(inflation);
        cubes.texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 2.0F, 8.0F, shell)
                .addBox(-4.0F, -6.0F, 3.5F, 8.0F, 6.0F, 0.5F, shell)
                .addBox(-4.0F, -6.0F, -3.5F, 1.0F, 6.0F, 7.0F, shell)
                .addBox(3.0F, -6.0F, -3.5F, 1.0F, 6.0F, 7.0F, shell)
                .addBox(-4.0F, -3.8F, -4.0F, 8.0F, 3.8F, 0.5F, shell);
    }

    /**
     * Adds visor detail with zero deformation over the 0.16-inflated shell from addHead: a brow
     * bar, a thin top plate, two cheek bars and a nose bar near z -4.5. Then, from UV 54,10, three
     * boxes form a crest that climbs from the top of the head toward the back, reaching z 5.3.
     */
    private static void addSmithedFullHelm(CubeListBuilder cubes) {
        cubes.texOffs(24, 0)
                .addBox(-4.18F, -8.30F, -4.50F, 8.36F, 0.85F, 0.70F, NONE)
                .addBox(-3.50F, -8.48F, -4.20F, 7.00F, 0.30F, 8.40F, NONE)
                .addBox(-4.18F, -7.35F, -4.42F, 0.95F, 5.15F, 0.62F, NONE)
                .addBox(3.23F, -7.35F, -4.42F, 0.95F, 5.15F, 0.62F, NONE)
                .addBox(-0.45F, -7.20F, -4.58F, 0.90F, 4.40F, 0.68F, NONE)
                .texOffs(54, 10).addBox(-1.25F, -11.50F, 0.75F, 2.50F, 3.50F, 1.75F, NONE)
                .addBox(-1.40F, -10.00F, 2.20F, 2.80F, 2.40F, 2.20F, NONE)
                .addBox(-1.15F, -9.00F, 4.05F, 2.30F, 4.20F, 1.25F, NONE);
    }

    /**
     * Builds its own shell, since this profile fails hasHeadShell. The shell is four stacked crown
     * slabs that narrow toward the top, plus back and side walls, all inflated 0.16. Then come
     * uninflated front bars from UV 32,0: a brow bar, cheek bars, a nose bar, two lower cheek
     * pieces and a chin bar at y -0.92. With no full face plate, gaps remain between the bars.
     */
    private static void addDragonMedHelm(CubeListBuilder cubes) {
        CubeDeformation fitted = new CubeDeformation(0.16F);
        cubes.texOffs(0, 0)
                .addBox(-4.00F, -8.12F, -4.00F, 8.00F, 1.17F, 8.00F, fitted)
                .addBox(-3.15F, -8.45F, -3.25F, 6.30F, 0.65F, 6.50F, fitted)
                .addBox(-3.55F, -7.85F, -3.60F, 7.10F, 0.85F, 7.20F, fitted)
                .addBox(-3.85F, -7.05F, -3.75F, 7.70F, 0.75F, 7.50F, fitted)
                .addBox(-3.72F, -6.35F, 3.48F, 7.44F, 5.95F, 0.48F, fitted)
                .addBox(-4.05F, -6.35F, -3.18F, 0.92F, 5.95F, 6.66F, fitted)
                .addBox(3.13F, -6.35F, -3.18F, 0.92F, 5.95F, 6.66F, fitted)
                .texOffs(32, 0)
                .addBox(-3.58F, -6.27F, -4.38F, 7.16F, 1.00F, 0.48F, NONE)
                .addBox(-3.72F, -5.25F, -4.34F, 0.82F, 4.78F, 0.46F, NONE)
                .addBox(2.90F, -5.25F, -4.34F, 0.82F, 4.78F, 0.46F, NONE)
                .addBox(-0.38F, -5.20F, -4.55F, 0.76F, 4.50F, 0.64F, NONE)
                .addBox(-2.92F, -3.45F, -4.38F, 1.58F, 2.55F, 0.48F, NONE)
                .addBox(1.34F, -3.45F, -4.38F, 1.58F, 2.55F, 0.48F, NONE)
                .addBox(-3.18F, -0.92F, -4.32F, 6.36F, 0.82F, 0.42F, NONE);
    }

    /**
     * Uses the same crown and walls as the medium helm, with the walls running 6.15 down instead
     * of 5.95. It adds a 6.84-wide face plate from y -3.45 to -0.2 that closes the lower face.
     * Three thin ridges from UV 56,8 stand in front of that plate. The last texOffs(32,0) switches
     * back to the bar texture for the chin bar.
     */
    private static void addDragonFullHelm(CubeListBuilder cubes) {
        CubeDeformation fitted = new CubeDeformation(0.16F);
        cubes.texOffs(0, 0)
                .addBox(-4.00F, -8.12F, -4.00F, 8.00F, 1.17F, 8.00F, fitted)
                .addBox(-3.15F, -8.45F, -3.25F, 6.30F, 0.65F, 6.50F, fitted)
                .addBox(-3.55F, -7.85F, -3.60F, 7.10F, 0.85F, 7.20F, fitted)
                .addBox(-3.85F, -7.05F, -3.75F, 7.70F, 0.75F, 7.50F, fitted)
                .addBox(-3.74F, -6.35F, 3.48F, 7.48F, 6.15F, 0.50F, fitted)
                .addBox(-4.08F, -6.35F, -3.20F, 0.95F, 6.15F, 6.68F, fitted)
                .addBox(3.13F, -6.35F, -3.20F, 0.95F, 6.15F, 6.68F, fitted)
                .texOffs(32, 0)
                .addBox(-3.62F, -6.30F, -4.40F, 7.24F, 1.00F, 0.50F, NONE)
                .addBox(-3.74F, -5.28F, -4.36F, 0.86F, 5.08F, 0.48F, NONE)
                .addBox(2.88F, -5.28F, -4.36F, 0.86F, 5.08F, 0.48F, NONE)
                .addBox(-0.40F, -5.25F, -4.58F, 0.80F, 5.05F, 0.68F, NONE)
                .addBox(-3.42F, -3.45F, -4.42F, 6.84F, 3.25F, 0.56F, NONE)
                .texOffs(56, 8)
                .addBox(-2.32F, -2.85F, -4.66F, 0.52F, 2.30F, 0.22F, NONE)
                .addBox(-0.26F, -3.12F, -4.68F, 0.52F, 2.62F, 0.24F, NONE)
                .addBox(1.80F, -2.85F, -4.66F, 0.52F, 2.30F, 0.22F, NONE)
                .texOffs(32, 0)
                .addBox(-3.12F, -0.62F, -4.56F, 6.24F, 0.52F, 0.34F, NONE);
    }

    /**
     * Builds two mirrored fins. Their names must differ, because a second addOrReplaceChild with
     * the same name would overwrite the first.
     */
    private static void addDragonMedHelmFins(PartDefinition head) {
        addDragonTempleFin(head, "dragon_med_left_fin", -1.0F);
        addDragonTempleFin(head, "dragon_med_right_fin", 1.0F);
    }

    /**
     * side is -1 or 1 and mirrors everything. rootX makes the 1.70-long box run outward from the
     * pivot: from -1.70 to 0 on the left, from 0 to 1.70 on the right. The pivot sits at x ±3.70,
     * inside the 4-unit head half-width. A roll of -side*0.60 tilts the fin.
     */
    private static void addDragonTempleFin(PartDefinition head, String name, float side) {
        float rootX = side < 0.0F ? -1.70F : 0.0F;
        PartDefinition root = head.addOrReplaceChild(name,
                CubeListBuilder.create()
                        .texOffs(56, 0).addBox(rootX, -0.48F, -0.58F, 1.70F, 0.96F, 1.16F, NONE),
                PartPose.offsetAndRotation(side * 3.70F, -6.90F, 0.35F, 0.0F, -side * 0.08F, -side * 0.60F));
        // The tip is a child of the root, so it inherits the root's roll and adds -side*0.16,
        // giving 0.76 rad in total. Its pivot sits at 1.48 along the root, which is 0.22 short of
        // the root's 1.70 end, so the two boxes overlap at the joint.
        float tipX = side < 0.0F ? -1.15F : 0.0F;
        root.addOrReplaceChild(name + "_tip",
                CubeListBuilder.create()
                        .texOffs(56, 0).addBox(tipX, -0.29F, -0.37F, 1.15F, 0.58F, 0.74F, NONE),
                PartPose.offsetAndRotation(side * 1.48F, -0.12F, 0.02F, 0.0F, -side * 0.05F, -side * 0.16F));
    }

    /**
     * Five crown spikes fan out from the back of the crown. They are tallest in the middle (6.0,
     * then 5.4, then 4.6), and the roll grows to ±0.13 at the outer pair. Then come two high
     * spikes that reuse the temple-fin shape under new names, and two lower side spikes.
     */
    private static void addDragonFullHelmSpikes(PartDefinition head) {
        addDragonCrownSpike(head, "dragon_crown_outer_left", -2.40F, 4.60F, -0.13F);
        addDragonCrownSpike(head, "dragon_crown_inner_left", -1.20F, 5.40F, -0.065F);
        addDragonCrownSpike(head, "dragon_crown_center", 0.0F, 6.00F, 0.0F);
        addDragonCrownSpike(head, "dragon_crown_inner_right", 1.20F, 5.40F, 0.065F);
        addDragonCrownSpike(head, "dragon_crown_outer_right", 2.40F, 4.60F, 0.13F);

        addDragonTempleFin(head, "dragon_full_high_left_spike", -1.0F);
        addDragonTempleFin(head, "dragon_full_high_right_spike", 1.0F);
        addDragonSideSpike(head, "dragon_left_spike", -1.0F);
        addDragonSideSpike(head, "dragon_right_spike", 1.0F);
    }

    /**
     * Splits height into three chained segments of 46, 32 and 22 percent, which add up to the full
     * height; for the centre spike of 6.0 that is 2.76, 1.92 and 1.32. Each box runs along local
     * +y from its own pivot. Each child pivot sits slightly before its parent's end, by 0.08 and
     * then 0.05, so the segments overlap. Each child adds 0.08 of pitch on top of the base's 0.42,
     * bending the spike further. The segments also narrow from 0.86 to 0.60 to 0.32 wide.
     */
    private static void addDragonCrownSpike(PartDefinition head, String name, float x, float height, float roll) {
        float baseHeight = height * 0.46F;
        float middleHeight = height * 0.32F;
        float tipHeight = height * 0.22F;
        PartDefinition base = head.addOrReplaceChild(name,
                CubeListBuilder.create()
                        .texOffs(48, 0).addBox(-0.43F, 0.0F, -0.48F, 0.86F, baseHeight, 0.96F, NONE),
                PartPose.offsetAndRotation(x, -7.65F, 2.65F, 0.42F, 0.0F, roll));
        PartDefinition middle = base.addOrReplaceChild(name + "_middle",
                CubeListBuilder.create()
                        .texOffs(56, 8).addBox(-0.30F, 0.0F, -0.34F, 0.60F, middleHeight, 0.68F, NONE),
                PartPose.offsetAndRotation(0.0F, baseHeight - 0.08F, 0.0F, 0.08F, 0.0F, 0.0F));
        middle.addOrReplaceChild(name + "_tip",
                CubeListBuilder.create()
                        .texOffs(56, 8).addBox(-0.16F, 0.0F, -0.20F, 0.32F, tipHeight, 0.40F, NONE),
                PartPose.offsetAndRotation(0.0F, middleHeight - 0.05F, 0.0F, 0.08F, 0.0F, 0.0F));
    }

    /**
     * A shorter, lower form of the temple fin. The pivot is at x ±3.72, y -5.25, with a 1.65-long
     * root and a 1.05-long tip whose pivot sits 0.20 before the root's end. Its roll is only 0.08
     * plus 0.04, against the fin's 0.60 plus 0.16.
     */
    private static void addDragonSideSpike(PartDefinition head, String name, float side) {
        float rootX = side < 0.0F ? -1.65F : 0.0F;
        PartDefinition root = head.addOrReplaceChild(name,
                CubeListBuilder.create()
                        .texOffs(56, 0).addBox(rootX, -0.42F, -0.55F, 1.65F, 0.84F, 1.10F, NONE),
                PartPose.offsetAndRotation(side * 3.72F, -5.25F, 0.35F, 0.0F, -side * 0.08F, -side * 0.08F));
        float tipX = side < 0.0F ? -1.05F : 0.0F;
        root.addOrReplaceChild(name + "_tip",
                CubeListBuilder.create()
                        .texOffs(56, 0).addBox(tipX, -0.25F, -0.35F, 1.05F, 0.50F, 0.70F, NONE),
                PartPose.offsetAndRotation(side * 1.45F, -0.08F, 0.0F, 0.0F, -side * 0.05F, -side * 0.04F));
    }

    /**
     * FARMER fails hasHeadShell, so these uninflated boxes make up the whole head mesh. They are a
     * 10x10 brim 0.75 thick at y -8.75, a 7.5-unit square top at y -11.25, and four crown walls
     * filling y -10.75 to -8.5. Four small blocks hang from the front edge of the brim at z -5.15.
     */
    private static void addFarmerHat(CubeListBuilder cubes) {
        cubes.texOffs(24, 0)
                .addBox(-5.0F, -8.75F, -5.0F, 10.0F, 0.75F, 10.0F, NONE)
                .addBox(-3.75F, -11.25F, -3.75F, 7.5F, 0.75F, 7.5F, NONE)
                .addBox(-3.75F, -10.75F, -3.75F, 7.5F, 2.25F, 0.75F, NONE)
                .addBox(-3.75F, -10.75F, 3.0F, 7.5F, 2.25F, 0.75F, NONE)
                .addBox(-3.75F, -10.75F, -3.0F, 0.75F, 2.25F, 6.0F, NONE)
                .addBox(3.0F, -10.75F, -3.0F, 0.75F, 2.25F, 6.0F, NONE)
                .addBox(-4.5F, -8.15F, -5.15F, 1.0F, 1.5F, 1.0F, NONE)
                .addBox(-1.5F, -8.15F, -5.15F, 1.0F, 2.0F, 1.0F, NONE)
                .addBox(1.0F, -8.15F, -5.15F, 1.0F, 1.75F, 1.0F, NONE)
                .addBox(3.5F, -8.15F, -5.15F, 1.0F, 1.5F, 1.0F, NONE);
    }

    /**
     * A smaller brim (9.5) and a lower crown than the farmer hat. It adds a thin upright 3.75 tall
     * at x 2.75 reaching y -12.5, a short crossbar near its foot, and a flat piece on the -x side
     * at x -4.9.
     */
    private static void addAnglerHat(CubeListBuilder cubes) {
        cubes.texOffs(24, 0)
                .addBox(-4.75F, -8.65F, -4.75F, 9.5F, 0.75F, 9.5F, NONE)
                .addBox(-3.75F, -10.75F, -3.75F, 7.5F, 0.75F, 7.5F, NONE)
                .addBox(-3.75F, -10.25F, -3.75F, 7.5F, 1.75F, 0.75F, NONE)
                .addBox(-3.75F, -10.25F, 3.0F, 7.5F, 1.75F, 0.75F, NONE)
                .addBox(-3.75F, -10.25F, -3.0F, 0.75F, 1.75F, 6.0F, NONE)
                .addBox(3.0F, -10.25F, -3.0F, 0.75F, 1.75F, 6.0F, NONE)
                .addBox(2.75F, -12.5F, -0.5F, 0.75F, 3.75F, 0.75F, NONE)
                .addBox(2.75F, -9.2F, -1.0F, 2.0F, 0.75F, 0.75F, NONE)
                .addBox(-4.9F, -8.3F, -3.5F, 0.75F, 1.25F, 3.0F, NONE);
    }

    /**
     * Sits over the 0.24-inflated shell. Each texOffs switch gives the following boxes their own
     * texture patch: a brow strip at 32,8, two front panels at 48,0 with thinner inlays at 32,0 in
     * front of them, and a bridge at 40,0. On each side, two overlapping boxes at 52,8 form a
     * cross, capped by a square at 60,8.
     */
    private static void addProspectorHelmet(CubeListBuilder cubes) {
        cubes.texOffs(32, 8)
                .addBox(-3.60F, -8.35F, -4.75F, 7.20F, 0.40F, 0.80F, NONE)
                .texOffs(48, 0)
                .addBox(-2.45F, -6.25F, -4.52F, 2.05F, 1.35F, 0.30F, NONE)
                .addBox(0.40F, -6.25F, -4.52F, 2.05F, 1.35F, 0.30F, NONE)
                .texOffs(32, 0)
                .addBox(-2.05F, -5.95F, -4.70F, 1.25F, 0.72F, 0.12F, NONE)
                .addBox(0.80F, -5.95F, -4.70F, 1.25F, 0.72F, 0.12F, NONE)
                .texOffs(40, 0)
                .addBox(-0.40F, -5.92F, -4.62F, 0.80F, 0.55F, 0.18F, NONE)
                .texOffs(52, 8)
                .addBox(-5.05F, -7.30F, -4.55F, 1.60F, 2.00F, 0.40F, NONE)
                .addBox(-5.25F, -7.10F, -4.56F, 2.00F, 1.60F, 0.40F, NONE)
                .addBox(3.45F, -7.30F, -4.55F, 1.60F, 2.00F, 0.40F, NONE)
                .addBox(3.25F, -7.10F, -4.56F, 2.00F, 1.60F, 0.40F, NONE)
                .texOffs(60, 8)
                .addBox(-4.80F, -6.85F, -4.70F, 1.10F, 1.10F, 0.12F, NONE)
                .addBox(3.70F, -6.85F, -4.70F, 1.10F, 1.10F, 0.12F, NONE);
    }

    /**
     * ARMADYL fails hasHeadShell, so this is a complete helmet. It has a top slab, a back, sides,
     * split brow plates, and a 3x2x3 block that juts forward to z -7 in front of the face. It also
     * has cheek pieces and a 4-tall front crest rising to y -12.
     */
    private static void addArmadylHelmet(CubeListBuilder cubes) {
        cubes.texOffs(24, 0)
                .addBox(-4.0F, -9.25F, -4.0F, 8.0F, 1.25F, 8.0F, NONE)
                .addBox(-4.0F, -8.0F, 3.25F, 8.0F, 6.0F, 0.75F, NONE)
                .addBox(-4.0F, -8.0F, -3.5F, 1.25F, 5.5F, 6.75F, NONE)
                .addBox(2.75F, -8.0F, -3.5F, 1.25F, 5.5F, 6.75F, NONE)
                .addBox(-3.75F, -8.0F, -4.65F, 3.25F, 2.0F, 0.75F, NONE)
                .addBox(0.5F, -8.0F, -4.65F, 3.25F, 2.0F, 0.75F, NONE)
                .addBox(-1.5F, -6.5F, -7.0F, 3.0F, 2.0F, 3.0F, NONE)
                .addBox(-3.25F, -6.25F, -4.75F, 1.5F, 3.5F, 1.0F, NONE)
                .addBox(1.75F, -6.25F, -4.75F, 1.5F, 3.5F, 1.0F, NONE)
                .addBox(-1.0F, -12.0F, -4.25F, 2.0F, 4.0F, 0.75F, NONE);
    }

    /**
     * Stacks shrinking tiers upward from a brim. The tiers shift along x so the point leans:
     * INFINITY's steps move toward +x and DUSK_MYSTIC's toward -x. Brim widths are 11.5, 11.0 and
     * 10.8 for the named branches and 10.5 otherwise. Of the profiles addHead sends here, MYSTIC
     * alone reaches the last branch, which has no small 24,0 topper.
     */
    private static void addWizardHat(CubeListBuilder cubes, Profile profile) {
        if (profile == Profile.DAGONHAI) {
            cubes.texOffs(0, 0).addBox(-5.75F, -8.5F, -5.75F, 11.5F, 0.75F, 11.5F, NONE)
                    .texOffs(32, 0).addBox(-3.75F, -11.5F, -3.75F, 7.5F, 3.0F, 7.5F, NONE)
                    .addBox(-2.5F, -13.25F, -2.25F, 5.0F, 1.75F, 4.5F, NONE)
                    .texOffs(24, 0).addBox(0.5F, -14.25F, -1.25F, 2.5F, 1.25F, 2.5F, NONE);
        } else if (profile == Profile.INFINITY) {
            cubes.texOffs(0, 0).addBox(-5.5F, -8.55F, -5.5F, 11.0F, 0.75F, 11.0F, NONE)
                    .texOffs(32, 0).addBox(-3.5F, -12.0F, -3.5F, 7.0F, 3.5F, 7.0F, NONE)
                    .addBox(-2.0F, -14.75F, -2.5F, 5.0F, 2.75F, 5.0F, NONE)
                    .addBox(0.0F, -16.75F, -1.5F, 3.0F, 2.0F, 3.0F, NONE)
                    .texOffs(24, 0).addBox(1.5F, -18.0F, -0.75F, 1.5F, 1.75F, 1.5F, NONE);
        } else if (profile == Profile.DUSK_MYSTIC) {
            cubes.texOffs(0, 0).addBox(-5.4F, -8.55F, -5.4F, 10.8F, 0.75F, 10.8F, NONE)
                    .texOffs(32, 0).addBox(-3.5F, -12.0F, -3.5F, 7.0F, 3.5F, 7.0F, NONE)
                    .addBox(-3.0F, -14.75F, -2.25F, 5.0F, 2.75F, 4.5F, NONE)
                    .addBox(-2.25F, -16.75F, -1.25F, 3.0F, 2.0F, 2.5F, NONE)
                    .texOffs(24, 0).addBox(-2.75F, -18.0F, -0.5F, 1.5F, 1.5F, 1.0F, NONE);
        } else {
            cubes.texOffs(0, 0).addBox(-5.25F, -8.55F, -5.25F, 10.5F, 0.75F, 10.5F, NONE)
                    .texOffs(32, 0).addBox(-3.5F, -12.0F, -3.5F, 7.0F, 3.5F, 7.0F, NONE)
                    .addBox(-2.25F, -14.75F, -2.5F, 5.0F, 2.75F, 5.0F, NONE)
                    .addBox(-0.75F, -16.5F, -1.5F, 3.0F, 1.75F, 3.0F, NONE);
        }
    }

    /**
     * A five-tier hat for RAIMENTS whose 24,0 cap, shifted toward +x, tops out at y -18.5.
     */
    private static void addRaimentHat(CubeListBuilder cubes) {
        cubes.texOffs(0, 0).addBox(-5.5F, -8.55F, -5.5F, 11.0F, 0.8F, 11.0F, NONE)
                .texOffs(32, 0).addBox(-3.5F, -11.75F, -3.5F, 7.0F, 3.25F, 7.0F, NONE)
                .addBox(-2.5F, -14.5F, -2.75F, 5.0F, 2.75F, 5.5F, NONE)
                .addBox(-1.25F, -17.0F, -2.0F, 3.5F, 2.5F, 4.0F, NONE)
                .texOffs(24, 0).addBox(1.0F, -18.5F, -1.25F, 2.0F, 1.75F, 2.5F, NONE);
    }

    /**
     * AHRIM has no shell, so a hood takes its place. It has a top slab, a back panel reaching y
     * 0.8 below the head box, and side walls. Then, from UV 32,0, come a brow band and a 7.2-wide
     * block behind the neck from y -0.5 to 3.
     */
    private static void addAhrimHood(CubeListBuilder cubes) {
        cubes.texOffs(0, 0)
                .addBox(-4.2F, -8.35F, -4.2F, 8.4F, 1.5F, 8.4F, NONE)
                .addBox(-4.2F, -7.0F, 3.55F, 8.4F, 7.8F, 0.75F, NONE)
                .addBox(-4.2F, -7.0F, -4.15F, 1.15F, 7.4F, 7.7F, NONE)
                .addBox(3.05F, -7.0F, -4.15F, 1.15F, 7.4F, 7.7F, NONE)
                .texOffs(32, 0)
                .addBox(-3.2F, -7.25F, -4.55F, 6.4F, 1.25F, 0.65F, NONE)
                .addBox(-3.6F, -0.5F, 2.75F, 7.2F, 3.5F, 1.0F, NONE);
    }

    /**
     * A complete helm with its own shell of top, back and sides. From UV 32,0 come two tall side
     * pieces rising to y -11.65, lower pieces outside them and a centre block on top. From UV 24,0
     * comes a face grid: a brow bar, two cheek bars, a nose bar and a chin bar at y -1.55.
     */
    private static void addDharokHelm(CubeListBuilder cubes) {
        cubes.texOffs(0, 0)
                .addBox(-4.25F, -8.45F, -4.2F, 8.5F, 1.55F, 8.4F, NONE)
                .addBox(-4.35F, -7.05F, 3.3F, 8.7F, 6.55F, 0.95F, NONE)
                .addBox(-4.4F, -7.0F, -3.9F, 1.25F, 6.4F, 7.2F, NONE)
                .addBox(3.15F, -7.0F, -3.9F, 1.25F, 6.4F, 7.2F, NONE)
                .texOffs(32, 0)
                .addBox(-5.0F, -11.65F, -0.9F, 1.55F, 4.7F, 2.25F, NONE)
                .addBox(3.45F, -11.65F, -0.9F, 1.55F, 4.7F, 2.25F, NONE)
                .addBox(-5.55F, -9.55F, -0.05F, 1.2F, 6.4F, 1.45F, NONE)
                .addBox(4.35F, -9.55F, -0.05F, 1.2F, 6.4F, 1.45F, NONE)
                .addBox(-1.15F, -11.2F, -1.35F, 2.3F, 2.85F, 2.7F, NONE)
                .texOffs(24, 0)
                .addBox(-3.6F, -7.05F, -4.65F, 7.2F, 1.25F, 0.85F, NONE)
                .addBox(-3.65F, -5.8F, -4.58F, 1.35F, 4.5F, 0.75F, NONE)
                .addBox(2.3F, -5.8F, -4.58F, 1.35F, 4.5F, 0.75F, NONE)
                .addBox(-0.55F, -5.75F, -4.72F, 1.1F, 4.45F, 0.9F, NONE)
                .addBox(-2.65F, -1.55F, -4.55F, 5.3F, 1.1F, 0.75F, NONE);
    }

    /**
     * Only the top slab is inflated (0.08); the walls and face use zero deformation. From UV 24,0
     * come a brow bar, two small blocks under its ends, a face plate, a chin bar and a nose bar.
     * From UV 32,0 come side blocks near the top and a rear plate low on the head.
     */
    private static void addGuthanHelm(CubeListBuilder cubes) {
        cubes.texOffs(0, 0)
                .addBox(-4.05F, -8.20F, -4.05F, 8.10F, 1.35F, 8.10F, new CubeDeformation(0.08F))
                .addBox(-4.10F, -6.95F, -3.60F, 1.05F, 5.75F, 7.10F, NONE)
                .addBox(3.05F, -6.95F, -3.60F, 1.05F, 5.75F, 7.10F, NONE)
                .addBox(-4.00F, -6.95F, 3.45F, 8.00F, 7.10F, 0.70F, NONE)
                .texOffs(24, 0)
                .addBox(-3.65F, -7.00F, -4.48F, 7.30F, 1.20F, 0.75F, NONE)
                .addBox(-3.70F, -5.95F, -4.40F, 1.20F, 1.25F, 0.68F, NONE)
                .addBox(2.50F, -5.95F, -4.40F, 1.20F, 1.25F, 0.68F, NONE)
                .addBox(-3.15F, -4.65F, -4.42F, 6.30F, 3.90F, 0.68F, NONE)
                .addBox(-2.45F, -0.75F, -4.34F, 4.90F, 0.65F, 0.58F, NONE)
                .addBox(-0.48F, -5.85F, -4.62F, 0.96F, 4.85F, 0.88F, NONE)
                .texOffs(32, 0)
                .addBox(-4.55F, -8.00F, -1.45F, 1.35F, 2.25F, 2.90F, NONE)
                .addBox(3.20F, -8.00F, -1.45F, 1.35F, 2.25F, 2.90F, NONE)
                .addBox(-3.45F, -2.35F, 3.62F, 6.90F, 2.55F, 0.68F, NONE);
    }

    /**
     * The right horn uses side 1 and the left uses -1. The name prefix keeps all six resulting
     * parts distinct.
     */
    private static void addGuthanHorns(PartDefinition head) {
        addGuthanHorn(head, "left_horn", -1.0F);
        addGuthanHorn(head, "right_horn", 1.0F);
    }

    /**
     * Builds three sibling parts of head, each with its own pivot and roll, rather than a chain.
     * With side 1, the base runs 3.55 from x 3.65 to 7.20, the mid piece runs from 6.95 to 9.70,
     * and the tip starts at 9.20. Before rotation, that gives overlaps of 0.25 and 0.5. Rolls of
     * 0.1745, 0.4887 and 0.7854 rad (about 10, 28 and 45 degrees) grow outward and curve the horn.
     * Negative starts mirror it for side -1.
     */
    private static void addGuthanHorn(PartDefinition head, String name, float side) {
        float baseStart = side < 0.0F ? -3.55F : 0.0F;
        float midStart = side < 0.0F ? -2.75F : 0.0F;
        float tipStart = side < 0.0F ? -1.85F : 0.0F;
        head.addOrReplaceChild(name + "_base",
                CubeListBuilder.create().texOffs(48, 0).addBox(baseStart, -0.90F, -1.00F, 3.55F, 1.80F, 2.00F, NONE),
                PartPose.offsetAndRotation(side * 3.65F, -7.35F, 0.0F, 0.0F, 0.0F, side * -0.1745F));
        head.addOrReplaceChild(name + "_mid",
                CubeListBuilder.create().texOffs(48, 0).addBox(midStart, -0.68F, -0.90F, 2.75F, 1.36F, 1.80F, NONE),
                PartPose.offsetAndRotation(side * 6.95F, -7.90F, 0.0F, 0.0F, 0.0F, side * -0.4887F));
        head.addOrReplaceChild(name + "_tip",
                CubeListBuilder.create().texOffs(48, 0).addBox(tipStart, -0.43F, -0.58F, 1.85F, 0.86F, 1.16F, NONE),
                PartPose.offsetAndRotation(side * 9.20F, -9.00F, 0.0F, 0.0F, 0.0F, side * -0.7854F));
    }

    /**
     * A coif in place of a shell: a top, a back reaching y 0.85, and sides. Then, from UV 24,0, a
     * 6.4x3.3 lower-face panel and a 6x4.5 piece behind the neck extending to y 4.1.
     */
    private static void addKarilCoif(CubeListBuilder cubes) {
        cubes.texOffs(0, 0)
                .addBox(-4.1F, -8.25F, -4.05F, 8.2F, 1.25F, 8.1F, NONE)
                .addBox(-4.15F, -7.15F, 3.45F, 8.3F, 8.0F, 0.7F, NONE)
                .addBox(-4.1F, -7.0F, -4.05F, 1.0F, 7.0F, 7.5F, NONE)
                .addBox(3.1F, -7.0F, -4.05F, 1.0F, 7.0F, 7.5F, NONE)
                .texOffs(24, 0)
                .addBox(-3.2F, -3.7F, -4.5F, 6.4F, 3.3F, 0.65F, NONE)
                .addBox(-3.0F, -0.4F, 3.15F, 6.0F, 4.5F, 0.8F, NONE);
    }

    /**
     * TORAG keeps the eye-slotted shell from addHead, so this method only adds detail. It adds two
     * stepped plates above the shell from UV 32,0, then a wide bar from y -6.6 to -5.6, a nose bar
     * and two lower cheek blocks.
     */
    private static void addToragHelm(CubeListBuilder cubes) {
        cubes.texOffs(32, 0)
                .addBox(-3.5F, -9.45F, -3.5F, 7.0F, 1.25F, 7.0F, NONE)
                .addBox(-2.6F, -10.35F, -2.6F, 5.2F, 1.0F, 5.2F, NONE)
                .texOffs(24, 0)
                .addBox(-4.3F, -6.6F, -4.6F, 8.6F, 1.0F, 0.8F, NONE)
                .addBox(-0.55F, -5.75F, -4.7F, 1.1F, 4.3F, 0.9F, NONE)
                .addBox(-3.45F, -2.25F, -4.55F, 2.3F, 1.25F, 0.75F, NONE)
                .addBox(1.15F, -2.25F, -4.55F, 2.3F, 1.25F, 0.75F, NONE);
    }

    /**
     * A complete helm: a top, a back, sides, a brow bar at UV 24,0 and four vertical face bars 5.0
     * long below it. From UV 32,0 come two small blocks above the crown and a rear strip from y
     * -10.75 to -3.75.
     */
    private static void addVeracHelm(CubeListBuilder cubes) {
        cubes.texOffs(0, 0)
                .addBox(-4.2F, -8.35F, -4.15F, 8.4F, 1.4F, 8.3F, NONE)
                .addBox(-4.25F, -7.1F, 3.45F, 8.5F, 6.7F, 0.75F, NONE)
                .addBox(-4.25F, -7.0F, -4.0F, 1.0F, 6.2F, 7.45F, NONE)
                .addBox(3.25F, -7.0F, -4.0F, 1.0F, 6.2F, 7.45F, NONE)
                .texOffs(24, 0)
                .addBox(-3.45F, -6.8F, -4.6F, 6.9F, 0.75F, 0.7F, NONE)
                .addBox(-3.15F, -5.9F, -4.6F, 0.65F, 5.0F, 0.7F, NONE)
                .addBox(-1.35F, -5.9F, -4.6F, 0.65F, 5.0F, 0.7F, NONE)
                .addBox(0.7F, -5.9F, -4.6F, 0.65F, 5.0F, 0.7F, NONE)
                .addBox(2.5F, -5.9F, -4.6F, 0.65F, 5.0F, 0.7F, NONE)
                .texOffs(32, 0)
                .addBox(-3.25F, -11.15F, -0.75F, 1.25F, 3.0F, 1.5F, NONE)
                .addBox(2.0F, -11.15F, -0.75F, 1.25F, 3.0F, 1.5F, NONE)
                .addBox(-1.0F, -10.75F, 3.65F, 2.0F, 7.0F, 0.8F, NONE);
    }

    /**
     * A shell inflated 0.18: a top slab down to y -5.8, a back and sides. No front panel is added.
     * The pieces from UV 16,0 (two brow plates, a centre piece and two cheek strips) cover only
     * parts of the front.
     */
    private static void addVHelmShell(CubeListBuilder cubes) {
        CubeDeformation fitted = new CubeDeformation(0.18F);
        cubes.texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 2.2F, 8.0F, fitted)
                .addBox(-4.0F, -5.8F, 3.4F, 8.0F, 5.8F, 0.6F, fitted)
                .addBox(-4.0F, -5.8F, -3.4F, 1.05F, 5.8F, 6.8F, fitted)
                .addBox(2.95F, -5.8F, -3.4F, 1.05F, 5.8F, 6.8F, fitted)
                .texOffs(16, 0)
                .addBox(-3.45F, -6.25F, -4.48F, 2.95F, 1.45F, 0.62F, NONE)
                .addBox(0.5F, -6.25F, -4.48F, 2.95F, 1.45F, 0.62F, NONE)
                .addBox(-1.0F, -7.05F, -4.45F, 2.0F, 2.75F, 0.58F, NONE)
                .addBox(-3.7F, -4.8F, -4.42F, 1.15F, 4.35F, 0.55F, NONE)
                .addBox(2.55F, -4.8F, -4.42F, 1.15F, 4.35F, 0.55F, NONE);
    }

    /**
     * Builds a shell shared by both variants, inflated 0.14, then adds a brow band, side studs and
     * a nose bar from UV 32,0. With faceguard true it adds a lower face plate, corner posts, three
     * ridges and a rim. With false it adds only two narrow cheek bars at UV 0,8.
     */
    private static void addNeitiznotHelm(CubeListBuilder cubes, boolean faceguard) {
        CubeDeformation fitted = new CubeDeformation(0.14F);
        cubes.texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 2.15F, 8.0F, fitted)
                .addBox(-4.0F, -5.85F, 3.45F, 8.0F, 5.85F, 0.55F, fitted)
                .addBox(-4.0F, -5.85F, -3.35F, 0.90F, 5.75F, 6.8F, fitted)
                .addBox(3.1F, -5.85F, -3.35F, 0.90F, 5.75F, 6.8F, fitted)
                .texOffs(32, 0)
                .addBox(-4.2F, -6.25F, -4.48F, 8.4F, 0.95F, 0.60F, NONE)
                .addBox(-4.45F, -6.35F, -1.30F, 0.65F, 2.15F, 2.60F, NONE)
                .addBox(3.80F, -6.35F, -1.30F, 0.65F, 2.15F, 2.60F, NONE)
                .addBox(-0.52F, -6.00F, -4.62F, 1.04F, 5.60F, 0.72F, NONE);
        if (faceguard) {
            cubes.texOffs(48, 8)
                    .addBox(-3.45F, -3.55F, -4.50F, 6.9F, 3.55F, 0.62F, NONE)
                    .addBox(-3.85F, -4.15F, -4.35F, 1.0F, 4.05F, 1.0F, NONE)
                    .addBox(2.85F, -4.15F, -4.35F, 1.0F, 4.05F, 1.0F, NONE)
                    .texOffs(24, 8)
                    .addBox(-2.40F, -3.00F, -4.75F, 0.75F, 2.70F, 0.32F, NONE)
                    .addBox(-0.38F, -3.30F, -4.77F, 0.76F, 3.00F, 0.34F, NONE)
                    .addBox(1.65F, -3.00F, -4.75F, 0.75F, 2.70F, 0.32F, NONE)
                    .texOffs(32, 0)
                    .addBox(-3.30F, -0.55F, -4.66F, 6.60F, 0.55F, 0.42F, NONE);
        } else {
            cubes.texOffs(0, 8)
                    .addBox(-4.15F, -5.1F, -4.38F, 0.82F, 5.0F, 0.65F, NONE)
                    .addBox(3.33F, -5.1F, -4.38F, 0.82F, 5.0F, 0.65F, NONE);
        }
    }

    /**
     * Both wings are children of head, so they move with it like the helm cubes.
     */
    private static void addNeitiznotWings(PartDefinition head) {
        addNeitiznotWing(head, "right_wing", 1.0F);
        addNeitiznotWing(head, "left_wing", -1.0F);
    }

    /**
     * side 1 builds the +x wing. The stem pivot sits at x ±4.05, at the side of the head. A yRot
     * of side*1.5708 is a quarter turn, which swings the wing's local x axis to run front to back,
     * so the 1.55-wide feathers lie along the head. featherX keeps each feather 0.12 away from the
     * stem: 0.12 to 1.67 on the right, -1.67 to -0.12 on the left. The feathers hang from the stem
     * at y -0.45, -2.35 and -4.20, each rolled further (0.20, 0.26, 0.32).
     */
    private static void addNeitiznotWing(PartDefinition head, String name, float side) {
        float stemX = side > 0.0F ? 0.0F : -0.48F;
        float featherX = side > 0.0F ? 0.12F : -1.67F;
        PartDefinition wing = head.addOrReplaceChild(name,
                CubeListBuilder.create()
                        .texOffs(32, 0).addBox(stemX, -5.30F, -0.31F, 0.48F, 5.50F, 0.62F, NONE),
                PartPose.offsetAndRotation(side * 4.05F, -5.40F, 0.55F, 0.0F, side * 1.5708F, 0.0F));
        wing.addOrReplaceChild(name + "_lower_feather",
                CubeListBuilder.create()
                        .texOffs(48, 0).addBox(featherX, -2.65F, -0.33F, 1.55F, 2.80F, 0.66F, NONE),
                PartPose.offsetAndRotation(0.0F, -0.45F, 0.0F, 0.0F, 0.0F, -side * 0.20F));
        wing.addOrReplaceChild(name + "_middle_feather",
                CubeListBuilder.create()
                        .texOffs(48, 0).addBox(featherX, -2.85F, -0.32F, 1.55F, 3.00F, 0.64F, NONE),
                PartPose.offsetAndRotation(0.0F, -2.35F, 0.0F, 0.0F, 0.0F, -side * 0.26F));
        wing.addOrReplaceChild(name + "_upper_feather",
                CubeListBuilder.create()
                        .texOffs(48, 0).addBox(featherX, -2.65F, -0.29F, 1.45F, 2.80F, 0.58F, NONE),
                PartPose.offsetAndRotation(0.0F, -4.20F, 0.0F, 0.0F, 0.0F, -side * 0.32F));
    }

    /**
     * Adds two chained horns, two chained side spikes and a two-part crest. The rear crest piece
     * is a child of the front piece: its pivot is 1.0 further back and it pitches 0.36 rad on top
     * of the front piece's -0.20.
     */
    private static void addVHelmOrnaments(PartDefinition head) {
        addVHelmHorn(head, "right_horn", 1.0F);
        addVHelmHorn(head, "left_horn", -1.0F);
        addVHelmSideSpike(head, "right_side_spike", 1.0F);
        addVHelmSideSpike(head, "left_side_spike", -1.0F);
        PartDefinition crest = head.addOrReplaceChild("v_crest_front",
                CubeListBuilder.create().texOffs(32, 0).addBox(-0.55F, -3.60F, -0.50F, 1.10F, 3.80F, 1.15F, NONE),
                PartPose.offsetAndRotation(0.0F, -7.85F, -1.85F, -0.20F, 0.0F, 0.0F));
        crest.addOrReplaceChild("v_crest_rear",
                CubeListBuilder.create().texOffs(32, 0).addBox(-0.50F, -2.40F, -0.48F, 1.00F, 2.65F, 1.05F, NONE),
                PartPose.offsetAndRotation(0.0F, -0.15F, 1.00F, 0.36F, 0.0F, 0.0F));
    }

    /**
     * Three chained segments, mirrored by direction. On the +x side the root box spans -0.10 to
     * 2.60, crossing its pivot by 0.10; on the -x side it spans -2.60 to 0.10. The middle pivot
     * sits 2.35 along the root, inside its 2.60 reach. The tip pivot sits 1.85 along the middle,
     * inside its 2.10 reach. Rolls add up along the chain to direction*0.96 rad at the tip.
     */
    private static void addVHelmHorn(PartDefinition head, String name, float direction) {
        float rootX = direction > 0.0F ? -0.10F : -2.60F;
        float middleX = direction > 0.0F ? -0.10F : -2.10F;
        float tipX = direction > 0.0F ? -0.08F : -1.45F;
        PartDefinition root = head.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(32, 0).addBox(rootX, -0.90F, -0.95F, 2.70F, 1.80F, 1.90F, NONE),
                PartPose.offsetAndRotation(direction * 3.85F, -6.45F, 0.35F, 0.0F, -direction * 0.10F, -direction * 0.12F));
        PartDefinition middle = root.addOrReplaceChild(name + "_middle",
                CubeListBuilder.create().texOffs(32, 0).addBox(middleX, -0.72F, -0.74F, 2.20F, 1.44F, 1.48F, NONE),
                PartPose.offsetAndRotation(direction * 2.35F, 0.0F, 0.0F, 0.0F, -direction * 0.08F, -direction * 0.36F));
        middle.addOrReplaceChild(name + "_tip",
                CubeListBuilder.create().texOffs(32, 0).addBox(tipX, -0.52F, -0.50F, 1.53F, 1.04F, 1.00F, NONE),
                PartPose.offsetAndRotation(direction * 1.85F, 0.0F, 0.0F, 0.0F, 0.0F, -direction * 0.48F));
    }

    /**
     * A two-segment spike set behind the horn at z 1.85 and lower, at y -4.25. Its tip pivot sits
     * 2.10 along a root that reaches 2.35. Its small roll of direction*0.04 has the opposite sign
     * to the horn's roll.
     */
    private static void addVHelmSideSpike(PartDefinition head, String name, float direction) {
        float rootX = direction > 0.0F ? -0.08F : -2.35F;
        float tipX = direction > 0.0F ? -0.05F : -1.20F;
        PartDefinition root = head.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(40, 0).addBox(rootX, -0.60F, -0.70F, 2.43F, 1.20F, 1.40F, NONE),
                PartPose.offsetAndRotation(direction * 3.75F, -4.25F, 1.85F, 0.0F, -direction * 0.12F, direction * 0.04F));
        root.addOrReplaceChild(name + "_tip",
                CubeListBuilder.create().texOffs(40, 0).addBox(tipX, -0.40F, -0.45F, 1.25F, 0.80F, 0.90F, NONE),
                PartPose.offsetAndRotation(direction * 2.10F, 0.0F, 0.0F, 0.0F, -direction * 0.06F, direction * 0.03F));
    }

    /**
     * Dresses the body and both arms. The torso box, profile trims, robe skirt and collars all go
     * on one builder used for body, and dragon torsos then add child parts. The arms get sleeves,
     * pauldrons and cuffs, and dragon bodies also get shoulder children.
     */
    private static void addChest(PartDefinition root, Profile profile) {
        // Order matters here too: SMITHED_PLATE and both dragon bodies come before isRigidArmor.
        // The dragon torsos take their own deformation, so for them this value reaches the arms
        // only; armInflation uses 0.08 for the platebody either way.
        float inflation = profile == Profile.SMITHED_PLATE ? 0.18F
                : profile == Profile.DRAGON_CHAINBODY ? 0.08F
                : profile == Profile.DRAGON_PLATEBODY ? 0.10F
                : profile.isBarrowsPlate() ? 0.22F
                : profile.isRigidArmor() ? 0.30F
                : 0.12F;
        // The platebody torso samples UV 32,0 instead of the usual 16,16 body patch. Every later
        // trim calls texOffs(16,16) again, so none of them inherits that origin.
        CubeListBuilder body = profile == Profile.DRAGON_PLATEBODY
                ? CubeListBuilder.create().texOffs(32, 0)
                : CubeListBuilder.create().texOffs(16, 16);
        // VERAC gets no full torso. It gets a yoke over the top 2.2 units with the barrows
        // inflation of 0.22, a belt at y 7.25 and three thin front straps, which leaves the rest
        // of the torso open.
        if (profile == Profile.VERAC) {
            body.addBox(-4.0F, 0.0F, -2.05F, 8.0F, 2.2F, 4.1F, new CubeDeformation(inflation))
                    .addBox(-4.05F, 7.25F, -2.10F, 8.1F, 1.6F, 4.2F, NONE)
                    .addBox(-3.65F, 2.0F, -2.25F, 1.1F, 5.5F, 0.35F, NONE)
                    .addBox(0.65F, 1.5F, -2.25F, 1.1F, 6.0F, 0.35F, NONE)
                    .addBox(-2.55F, 4.1F, -2.30F, 3.2F, 1.0F, 0.4F, NONE);
        } else if (profile == Profile.DRAGON_CHAINBODY) {
            // The dragon torsos are 7.72 wide instead of 8, with their own deformations. The
            // chainbody's 0.18 puts its side faces at x ±4.04, and the platebody's 0.22 puts them
            // at x ±4.08.
            body.addBox(-3.86F, 0.0F, -1.96F, 7.72F, 12.0F, 3.92F, new CubeDeformation(0.18F));
        } else if (profile == Profile.DRAGON_PLATEBODY) {
            body.addBox(-3.86F, 0.0F, -1.92F, 7.72F, 12.0F, 3.84F, new CubeDeformation(0.22F));
        } else {
            // The standard 8x12x4 torso, grown by inflation on every face. For example, ARMADYL's
            // 0.30 puts the front face at z -2.30.
            body.addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(inflation));
        }
        // The GRACEFUL panels run from y 7 to 14, two units past the bottom of the 12-unit torso,
        // front and back.
        if (profile == Profile.GRACEFUL) {
            body.texOffs(16, 16)
                    .addBox(-4.10F, 7.00F, 2.10F, 3.60F, 7.00F, 0.40F, NONE)
                    .addBox(0.50F, 7.00F, 2.10F, 3.60F, 7.00F, 0.40F, NONE)
                    .addBox(-4.40F, 7.00F, -2.35F, 2.75F, 7.00F, 0.75F, NONE)
                    .addBox(1.65F, 7.00F, -2.35F, 2.75F, 7.00F, 0.75F, NONE);
        }
        // Uninflated plate detail over the 0.18 torso: a collar, chest and abdomen plates, a
        // centre ridge, side plates at x ±4.12, a belt at y 8.15 and four skirt plates from y
        // 9.15, two at the front and two at the back.
        if (profile == Profile.SMITHED_PLATE) {
            body.texOffs(16, 16)
                    .addBox(-3.85F, -0.30F, -2.30F, 7.70F, 1.15F, 4.60F, NONE)
                    .addBox(-3.45F, 0.75F, -2.42F, 6.9F, 4.35F, 0.5F, NONE)
                    .addBox(-2.65F, 5.00F, -2.38F, 5.3F, 3.25F, 0.45F, NONE)
                    .addBox(-0.45F, 1.15F, -2.58F, 0.90F, 6.85F, 0.28F, NONE)
                    .addBox(-4.12F, 2.00F, -2.30F, 0.55F, 5.80F, 4.60F, NONE)
                    .addBox(3.57F, 2.00F, -2.30F, 0.55F, 5.80F, 4.60F, NONE)
                    .addBox(-4.15F, 8.15F, -2.30F, 8.30F, 1.15F, 4.60F, NONE)
                    .addBox(-3.85F, 9.15F, -2.28F, 3.35F, 2.75F, 0.38F, NONE)
                    .addBox(0.50F, 9.15F, -2.28F, 3.35F, 2.75F, 0.38F, NONE)
                    .addBox(-3.85F, 9.15F, 1.90F, 3.35F, 2.25F, 0.38F, NONE)
                    .addBox(0.50F, 9.15F, 1.90F, 3.35F, 2.25F, 0.38F, NONE);
        }
        // These barrows trims exclude each other. VERAC reaches its branch here in addition to the
        // yoke built above.
        if (profile == Profile.AHRIM) {
            body.texOffs(16, 16)
                    .addBox(-4.45F, -0.35F, -2.25F, 8.9F, 1.8F, 4.5F, NONE)
                    .addBox(-3.6F, 1.3F, -2.35F, 7.2F, 3.0F, 0.4F, NONE)
                    .addBox(-4.25F, 8.0F, -2.3F, 8.5F, 1.1F, 4.6F, NONE);
        } else if (profile == Profile.DHAROK) {
            // A wide collar, three chest plates that narrow downward (7.7, 6.9 and 5.9 wide), a
            // centre ridge, a belt at y 7.9 and two front skirt plates.
            body.texOffs(16, 16)
                    .addBox(-4.65F, -0.55F, -2.5F, 9.3F, 1.85F, 5.0F, NONE)
                    .addBox(-3.85F, 0.95F, -2.65F, 7.7F, 2.7F, 0.72F, NONE)
                    .addBox(-3.45F, 3.45F, -2.75F, 6.9F, 2.35F, 0.78F, NONE)
                    .addBox(-2.95F, 5.65F, -2.65F, 5.9F, 2.35F, 0.62F, NONE)
                    .addBox(-0.48F, 1.20F, -2.90F, 0.96F, 6.7F, 0.32F, NONE)
                    .addBox(-4.3F, 7.9F, -2.5F, 8.6F, 1.6F, 5.0F, NONE)
                    .addBox(-4.05F, 9.25F, -2.45F, 3.55F, 2.55F, 0.50F, NONE)
                    .addBox(0.50F, 9.25F, -2.45F, 3.55F, 2.55F, 0.50F, NONE);
        } else if (profile == Profile.GUTHAN) {
            body.texOffs(16, 16)
                    .addBox(-4.35F, -0.30F, -2.35F, 8.7F, 1.5F, 4.7F, NONE)
                    .addBox(-3.5F, 1.1F, -2.5F, 7.0F, 3.5F, 0.55F, NONE)
                    .addBox(-0.55F, 1.0F, -2.62F, 1.1F, 7.2F, 0.30F, NONE)
                    .addBox(-4.15F, 7.9F, -2.35F, 8.3F, 1.35F, 4.7F, NONE);
        } else if (profile == Profile.KARIL) {
            body.texOffs(16, 16)
                    .addBox(-4.25F, -0.25F, -2.25F, 8.5F, 1.5F, 4.5F, NONE)
                    .addBox(-3.75F, 1.10F, -2.40F, 7.5F, 2.0F, 0.45F, NONE)
                    .addBox(-3.40F, 3.0F, -2.42F, 2.2F, 5.0F, 0.40F, NONE)
                    .addBox(1.15F, 3.0F, -2.42F, 2.2F, 5.0F, 0.40F, NONE)
                    .addBox(-4.15F, 8.0F, -2.3F, 8.3F, 1.2F, 4.6F, NONE);
        } else if (profile == Profile.TORAG) {
            body.texOffs(16, 16)
                    .addBox(-4.50F, -0.45F, -2.45F, 9.0F, 1.7F, 4.9F, NONE)
                    .addBox(-3.75F, 1.10F, -2.58F, 7.50F, 4.0F, 0.65F, NONE)
                    .addBox(-3.10F, 5.0F, -2.52F, 6.2F, 3.2F, 0.55F, NONE)
                    .addBox(-4.25F, 8.10F, -2.42F, 8.50F, 1.50F, 4.84F, NONE);
        } else if (profile == Profile.VERAC) {
            body.texOffs(16, 16)
                    .addBox(-4.45F, -0.40F, -2.30F, 4.3F, 1.8F, 4.6F, NONE)
                    .addBox(2.45F, 0.00F, -2.25F, 1.8F, 3.8F, 4.5F, NONE);
        }
        // Robe profiles that reach this method get two front skirt halves with a gap from x -0.5
        // to 0.5, and a full back panel, both from y 8 to 13. They also get a collar. AHRIM keeps
        // its own trim from above as well.
        if (profile.isRobe()) {
            body.texOffs(16, 16)
                    .addBox(-4.2F, 8.0F, -2.2F, 3.7F, 5.0F, 0.35F, NONE)
                    .addBox(0.5F, 8.0F, -2.2F, 3.7F, 5.0F, 0.35F, NONE)
                    .addBox(-4.2F, 8.0F, 2.05F, 8.4F, 5.0F, 0.35F, NONE)
                    .texOffs(16, 16).addBox(-4.35F, -0.25F, -2.20F, 8.7F, 1.5F, 4.4F, NONE);
        }
        // Collars and chest pieces for the other decorated profiles. BLUE_MOON's collar is 2.0
        // tall, against 1.75 for the others.
        if (profile == Profile.FORESTRY || profile == Profile.DRUIDIC) {
            body.texOffs(16, 16).addBox(-4.35F, -0.35F, -2.20F, 8.7F, 1.75F, 4.4F, NONE);
        } else if (profile == Profile.BLUE_MOON) {
            body.texOffs(16, 16).addBox(-4.35F, -0.25F, -2.20F, 8.7F, 2.0F, 4.4F, NONE);
        } else if (profile == Profile.ARMADYL) {
            body.texOffs(16, 16)
                    .addBox(-4.35F, -0.35F, -2.25F, 8.7F, 1.75F, 4.5F, NONE)
                    .addBox(-3.75F, 1.25F, -2.40F, 7.5F, 2.25F, 0.55F, NONE)
                    .addBox(-2.25F, 3.25F, -2.55F, 4.5F, 4.25F, 0.75F, NONE)
                    .addBox(-3.50F, 7.50F, -2.40F, 7.0F, 2.0F, 0.55F, NONE)
                    .addBox(-1.25F, 1.25F, 2.05F, 2.5F, 7.5F, 0.55F, NONE);
        } else if (profile == Profile.BLOOD_MOON || profile == Profile.ECLIPSE_MOON) {
            body.texOffs(16, 16).addBox(-4.25F, -0.25F, -2.20F, 8.5F, 1.75F, 4.4F, NONE);
        }

        // Replaces the empty body part. The dragon torso plates attach to the returned part, so
        // they share its pivot.
        PartDefinition bodyPart = root.addOrReplaceChild("body", body, PartPose.ZERO);
        if (profile == Profile.DRAGON_CHAINBODY) {
            addDragonChainTorso(bodyPart);
        } else if (profile == Profile.DRAGON_PLATEBODY) {
            addDragonPlateTorso(bodyPart);
        }

        // Sleeves start at y -2, the top of the arm, so sleeveLength decides where they end. A
        // length of 7 ends at y 5, the chainbody's 3.4 ends at 1.4, and 12 covers the whole arm
        // down to y 10.
        float sleeveLength = profile.sleeveLength();
        // The platebody overrides its arm inflation to 0.08. Every other profile's sleeve uses the
        // torso inflation chosen above.
        float armInflation = profile == Profile.DRAGON_PLATEBODY ? 0.08F : inflation;
        CubeListBuilder rightArm = CubeListBuilder.create().texOffs(40, 16);
        // The left arm uses mirrored UVs, so one 40,16 texture patch serves both arms, flipped on
        // the left.
        CubeListBuilder leftArm = CubeListBuilder.create().texOffs(40, 16).mirror();
        // VERAC's sleeveLength is 0.0, so instead of a sleeve it gets a 3.2-tall band starting at
        // y 4.25. The zero never reaches addBox.
        if (profile == Profile.VERAC) {
            rightArm.addBox(-3.05F, 4.25F, -2.05F, 4.1F, 3.2F, 4.1F, NONE);
            leftArm.addBox(-1.05F, 4.25F, -2.05F, 4.1F, 3.2F, 4.1F, NONE);
        } else {
            // The right sleeve spans x -3 to 1 and the left spans -1 to 3 around their pivots,
            // matching the humanoid arm boxes.
            rightArm.addBox(-3.0F, -2.0F, -2.0F, 4.0F, sleeveLength, 4.0F, new CubeDeformation(armInflation));
            leftArm.addBox(-1.0F, -2.0F, -2.0F, 4.0F, sleeveLength, 4.0F, new CubeDeformation(armInflation));
        }
        // SMITHED_PLATE, DHAROK, KARIL and VERAC have their own pauldron shapes. The rest of
        // hasPauldrons (ARMADYL, GUTHAN, TORAG) share a 4.5x2x4.6 cap. Each left-arm box is the
        // right-arm box reflected about x = 0; for example, the shared cap spans -3.45 to 1.05 on
        // the right and -1.05 to 3.45 on the left.
        if (profile.hasPauldrons()) {
            if (profile == Profile.SMITHED_PLATE) {
                rightArm.texOffs(40, 16)
                        .addBox(-3.18F, -2.20F, -2.12F, 4.15F, 1.35F, 4.24F, NONE)
                        .addBox(-3.32F, -0.95F, -1.90F, 0.55F, 2.45F, 3.80F, NONE);
                leftArm.texOffs(40, 16).mirror()
                        .addBox(-0.97F, -2.20F, -2.12F, 4.15F, 1.35F, 4.24F, NONE)
                        .addBox(2.77F, -0.95F, -1.90F, 0.55F, 2.45F, 3.80F, NONE);
            } else if (profile == Profile.DHAROK) {
                rightArm.texOffs(40, 16)
                        .addBox(-3.70F, -2.50F, -2.50F, 4.85F, 1.60F, 5.00F, NONE)
                        .addBox(-3.95F, -1.05F, -2.30F, 4.90F, 1.15F, 4.60F, NONE)
                        .addBox(-3.55F, 0.00F, -2.15F, 4.35F, 1.00F, 4.30F, NONE);
                leftArm.texOffs(40, 16).mirror()
                        .addBox(-1.15F, -2.50F, -2.50F, 4.85F, 1.60F, 5.00F, NONE)
                        .addBox(-0.95F, -1.05F, -2.30F, 4.90F, 1.15F, 4.60F, NONE)
                        .addBox(-0.80F, 0.00F, -2.15F, 4.35F, 1.00F, 4.30F, NONE);
            } else if (profile == Profile.KARIL) {
                rightArm.texOffs(40, 16)
                        .addBox(-3.55F, -2.25F, -2.35F, 4.65F, 1.70F, 4.70F, NONE)
                        .addBox(-4.35F, -3.10F, -0.70F, 1.10F, 2.00F, 1.40F, NONE);
                leftArm.texOffs(40, 16).mirror()
                        .addBox(-1.10F, -2.25F, -2.35F, 4.65F, 1.70F, 4.70F, NONE)
                        .addBox(3.25F, -3.10F, -0.70F, 1.10F, 2.00F, 1.40F, NONE);
            } else if (profile == Profile.VERAC) {
                // VERAC's pauldron goes on the right arm only.
                rightArm.texOffs(40, 16)
                        .addBox(-4.15F, -2.35F, -2.45F, 5.2F, 2.4F, 4.9F, NONE);
            } else {
                rightArm.texOffs(40, 16)
                        .addBox(-3.45F, -2.25F, -2.30F, 4.5F, 2.0F, 4.6F, NONE);
                leftArm.texOffs(40, 16).mirror()
                        .addBox(-1.05F, -2.25F, -2.30F, 4.5F, 2.0F, 4.6F, NONE);
            }
        }
        // Small fins outside each arm's outer face. ARMADYL's are 1.5 wide, starting at x -4.75
        // and 3.25. ECLIPSE_MOON's are 0.75 wide, between ±3.35 and ±4.1.
        if (profile == Profile.ARMADYL) {
            rightArm.texOffs(40, 16).addBox(-4.75F, -1.75F, -1.75F, 1.5F, 1.0F, 3.5F, NONE);
            leftArm.texOffs(40, 16).mirror().addBox(3.25F, -1.75F, -1.75F, 1.5F, 1.0F, 3.5F, NONE);
        } else if (profile == Profile.ECLIPSE_MOON) {
            rightArm.texOffs(40, 16).addBox(-4.1F, -1.75F, -1.5F, 0.75F, 1.0F, 3.0F, NONE);
            leftArm.texOffs(40, 16).mirror().addBox(3.35F, -1.75F, -1.5F, 0.75F, 1.0F, 3.0F, NONE);
        }
        // Cuff bands 4.2 wide, slightly wider than the 4-unit arm. FARMER and ANGLER sample UV
        // 0,0. Some cuffs stand apart from the sleeve: PROSPECTOR's 3-long sleeve ends at y 1, and
        // its cuff starts at 4.25.
        if (profile == Profile.FARMER || profile == Profile.ANGLER) {
            rightArm.texOffs(0, 0).addBox(-3.1F, 3.5F, -2.1F, 4.2F, 2.25F, 4.2F, NONE);
            leftArm.texOffs(0, 0).mirror().addBox(-1.1F, 3.5F, -2.1F, 4.2F, 2.25F, 4.2F, NONE);
        } else if (profile == Profile.PROSPECTOR) {
            rightArm.texOffs(40, 16).addBox(-3.1F, 4.25F, -2.1F, 4.2F, 3.0F, 4.2F, NONE);
            leftArm.texOffs(40, 16).mirror().addBox(-1.1F, 4.25F, -2.1F, 4.2F, 3.0F, 4.2F, NONE);
        } else if (profile == Profile.BLOOD_MOON || profile == Profile.BLUE_MOON) {
            rightArm.texOffs(40, 16).addBox(-3.1F, 4.25F, -2.1F, 4.2F, 3.0F, 4.2F, NONE);
            leftArm.texOffs(40, 16).mirror().addBox(-1.1F, 4.25F, -2.1F, 4.2F, 3.0F, 4.2F, NONE);
        }
        if (profile.isRobe()) {
            rightArm.texOffs(40, 16).addBox(-3.1F, 4.25F, -2.1F, 4.2F, 1.5F, 4.2F, NONE);
            leftArm.texOffs(40, 16).mirror().addBox(-1.1F, 4.25F, -2.1F, 4.2F, 1.5F, 4.2F, NONE);
        }

        // The arm pivots at x ±5, y 2 match the humanoid arms, so the armor rotates with the limb
        // that the base model poses.
        PartDefinition rightArmPart = root.addOrReplaceChild("right_arm", rightArm, PartPose.offset(-5.0F, 2.0F, 0.0F));
        PartDefinition leftArmPart = root.addOrReplaceChild("left_arm", leftArm, PartPose.offset(5.0F, 2.0F, 0.0F));
        // The shoulders are children of each arm part. side -1 on the right arm centres the cap on
        // that arm's box (x -3 to 1, centre -1), and side 1 does the same on the left.
        if (profile == Profile.DRAGON_CHAINBODY || profile == Profile.DRAGON_PLATEBODY) {
            boolean platebody = profile == Profile.DRAGON_PLATEBODY;
            addDragonShoulder(rightArmPart, "dragon_right_shoulder", -1.0F, platebody);
            addDragonShoulder(leftArmPart, "dragon_left_shoulder", 1.0F, platebody);
        }
    }

    /**
     * Two collar bars meet at the chest front at z -2.12, with a 0.2 gap at x 0 between their
     * inner ends. Each is rolled 0.12 rad, in opposite directions.
     */
    private static void addDragonChainTorso(PartDefinition body) {
        body.addOrReplaceChild("dragon_chain_left_collar",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-2.85F, -0.34F, -0.24F, 2.75F, 0.68F, 0.48F, NONE),
                PartPose.offsetAndRotation(0.0F, 0.48F, -2.12F, 0.0F, 0.0F, -0.12F));
        body.addOrReplaceChild("dragon_chain_right_collar",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(0.10F, -0.34F, -0.24F, 2.75F, 0.68F, 0.48F, NONE),
                PartPose.offsetAndRotation(0.0F, 0.48F, -2.12F, 0.0F, 0.0F, 0.12F));
    }

    /**
     * The platebody's 0.22 deformation puts the torso front at z -2.14 and the back at 2.14. The
     * breastplates are centred at z -2.06 with half depth 0.28, so they reach -2.34 and stand 0.2
     * proud. The abdomen point is rolled 0.7854 rad, a quarter of pi, which turns its 2.1 square
     * into a diamond. The backplates and spine repeat the arrangement on the back.
     */
    private static void addDragonPlateTorso(PartDefinition body) {
        body.addOrReplaceChild("dragon_left_breastplate",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-1.48F, -2.45F, -0.28F, 2.96F, 4.90F, 0.56F, NONE),
                PartPose.offsetAndRotation(-1.55F, 3.00F, -2.06F, 0.0F, 0.08F, -0.035F));
        body.addOrReplaceChild("dragon_right_breastplate",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-1.48F, -2.45F, -0.28F, 2.96F, 4.90F, 0.56F, NONE),
                PartPose.offsetAndRotation(1.55F, 3.00F, -2.06F, 0.0F, -0.08F, 0.035F));
        body.addOrReplaceChild("dragon_abdomen_plate",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-2.75F, -1.05F, -0.29F, 5.50F, 2.10F, 0.58F, NONE),
                PartPose.offset(0.0F, 6.35F, -2.08F));
        body.addOrReplaceChild("dragon_abdomen_point",
                CubeListBuilder.create().texOffs(40, 0)
                        .addBox(-1.05F, -1.05F, -0.27F, 2.10F, 2.10F, 0.54F, NONE),
                PartPose.offsetAndRotation(0.0F, 7.55F, -2.11F, 0.0F, 0.0F, 0.7854F));
        body.addOrReplaceChild("dragon_chest_keel",
                CubeListBuilder.create().texOffs(56, 8)
                        .addBox(-0.34F, -1.65F, -0.18F, 0.68F, 3.30F, 0.36F, NONE),
                PartPose.offset(0.0F, 3.15F, -2.43F));
        body.addOrReplaceChild("dragon_chest_left_wing",
                CubeListBuilder.create().texOffs(56, 8)
                        .addBox(-2.05F, -0.31F, -0.17F, 2.05F, 0.62F, 0.34F, NONE),
                PartPose.offsetAndRotation(-0.28F, 2.45F, -2.42F, 0.0F, 0.0F, 0.48F));
        body.addOrReplaceChild("dragon_chest_right_wing",
                CubeListBuilder.create().texOffs(56, 8)
                        .addBox(0.0F, -0.31F, -0.17F, 2.05F, 0.62F, 0.34F, NONE),
                PartPose.offsetAndRotation(0.28F, 2.45F, -2.42F, 0.0F, 0.0F, -0.48F));
        body.addOrReplaceChild("dragon_left_backplate",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-1.45F, -2.55F, -0.24F, 2.90F, 5.10F, 0.48F, NONE),
                PartPose.offsetAndRotation(-1.48F, 3.20F, 2.04F, 0.0F, 0.07F, -0.025F));
        body.addOrReplaceChild("dragon_right_backplate",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-1.45F, -2.55F, -0.24F, 2.90F, 5.10F, 0.48F, NONE),
                PartPose.offsetAndRotation(1.48F, 3.20F, 2.04F, 0.0F, -0.07F, 0.025F));
        body.addOrReplaceChild("dragon_back_spine",
                CubeListBuilder.create().texOffs(56, 8)
                        .addBox(-0.30F, -2.60F, -0.16F, 0.60F, 5.20F, 0.32F, NONE),
                PartPose.offset(0.0F, 3.40F, 2.32F));
    }

    /**
     * Builds a shoulder cap centred on x = side, raised to y -1.15, with two facets and a two-part
     * spike. The platebody cap is 5.00x1.95x4.80, against 4.35x1.35x4.20 for the chainbody. The
     * facets are centred boxes shrunk by 0.80 (upper) and 0.45 (lower) in width and depth, placed
     * at -0.48 and +0.46 of the cap height. For the platebody that puts a 4.20-wide upper facet at
     * y -0.936.
     */
    private static void addDragonShoulder(PartDefinition arm, String name, float side, boolean platebody) {
        float width = platebody ? 5.00F : 4.35F;
        float height = platebody ? 1.95F : 1.35F;
        float depth = platebody ? 4.80F : 4.20F;
        PartDefinition cap = arm.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-width / 2.0F, -height / 2.0F, -depth / 2.0F, width, height, depth, NONE),
                PartPose.offsetAndRotation(side, -1.15F, 0.0F, 0.0F, 0.0F, -side * (platebody ? 0.13F : 0.09F)));
        float upperHeight = platebody ? 0.75F : 0.60F;
        cap.addOrReplaceChild(name + "_upper_facet",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-(width - 0.80F) / 2.0F, -upperHeight / 2.0F, -(depth - 0.80F) / 2.0F,
                                width - 0.80F, upperHeight, depth - 0.80F, NONE),
                PartPose.offsetAndRotation(0.0F, -height * 0.48F, 0.0F, 0.0F, 0.0F, -side * 0.035F));
        cap.addOrReplaceChild(name + "_lower_facet",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-(width - 0.45F) / 2.0F, -0.38F, -(depth - 0.45F) / 2.0F,
                                width - 0.45F, 0.76F, depth - 0.45F, NONE),
                PartPose.offsetAndRotation(0.0F, height * 0.46F, 0.0F, 0.0F, 0.0F, side * 0.055F));

        // The spike runs outward from a pivot at side*3.38 for the platebody or side*2.98 for the
        // chainbody. Measured from the right arm's outer face at x -3, that is 0.38 outside the
        // face or 0.02 inside it. The tip's pivot sits 0.15 before the spike's end, and the tip
        // adds a further -side*0.14 of roll.
        float spikeLength = platebody ? 1.10F : 0.90F;
        float spikeX = side < 0.0F ? -spikeLength : 0.0F;
        PartDefinition spike = arm.addOrReplaceChild(name + "_ivory_spike",
                CubeListBuilder.create().texOffs(56, 0)
                        .addBox(spikeX, -0.40F, -0.48F, spikeLength, 0.80F, 0.96F, NONE),
                PartPose.offsetAndRotation(side * (platebody ? 3.38F : 2.98F), platebody ? -1.70F : -1.55F,
                        0.0F, 0.0F, 0.0F, -side * 0.34F));
        float tipLength = platebody ? 0.55F : 0.45F;
        float tipX = side < 0.0F ? -tipLength : 0.0F;
        spike.addOrReplaceChild(name + "_ivory_spike_tip",
                CubeListBuilder.create().texOffs(56, 0)
                        .addBox(tipX, -0.24F, -0.30F, tipLength, 0.48F, 0.60F, NONE),
                PartPose.offsetAndRotation(side * (spikeLength - 0.15F), -0.08F, 0.0F, 0.0F, 0.0F, -side * 0.14F));
    }

    /**
     * Dresses the waist and legs. body becomes a 3-tall band from y 9 to 12 at the bottom of the
     * torso. Each leg gets its box or boxes, then skirt panels, moon panels or tassets, chosen by
     * one exclusive chain.
     */
    private static void addLeggings(PartDefinition root, Profile profile) {
        // SMITHED_PLATE and DRAGON_PLATELEGS come before isRigidArmor in the chain. For
        // DRAGON_PLATELEGS, this 0.08 applies to the waist band, while its legs use their own 0.18
        // and 0.28.
        float inflation = profile == Profile.SMITHED_PLATE ? 0.14F
                : profile == Profile.DRAGON_PLATELEGS ? 0.08F
                : profile.isBarrowsPlate() ? 0.18F
                : profile.isRigidArmor() ? 0.24F
                : 0.08F;
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4.0F, 9.0F, -2.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(inflation)), PartPose.ZERO);
        // The leg box height, measured down from the hip pivot. A value of 12 covers the whole
        // leg, and 8 leaves the lower third bare.
        float legCoverage = profile.legCoverage();
        CubeListBuilder right;
        CubeListBuilder left;
        // Two-segment dragon legs: a thigh 5.15 tall inflated 0.18, and a shin from y 5.35 that is
        // 4.50 tall and inflated 0.28. The left leg's boxes are the right leg's reflected about x
        // = 0; the thigh spans -1.90 to 1.60 on the right and -1.60 to 1.90 on the left.
        if (profile == Profile.DRAGON_PLATELEGS) {
            right = CubeListBuilder.create().texOffs(0, 16)
                    .addBox(-1.90F, 0.0F, -1.85F, 3.50F, 5.15F, 3.70F, new CubeDeformation(0.18F))
                    .texOffs(0, 21)
                    .addBox(-1.75F, 5.35F, -1.75F, 3.10F, 4.50F, 3.50F, new CubeDeformation(0.28F));
            left = CubeListBuilder.create().texOffs(0, 16).mirror()
                    .addBox(-1.60F, 0.0F, -1.85F, 3.50F, 5.15F, 3.70F, new CubeDeformation(0.18F))
                    .texOffs(0, 21).mirror()
                    .addBox(-1.35F, 5.35F, -1.75F, 3.10F, 4.50F, 3.50F, new CubeDeformation(0.28F));
        } else {
            // A leg box is centred on its pivot, so both legs share the same coordinates, and only
            // the mirror flag differs.
            right = CubeListBuilder.create().texOffs(0, 16)
                    .addBox(-2.0F, 0.0F, -2.0F, 4.0F, legCoverage, 4.0F, new CubeDeformation(inflation));
            left = CubeListBuilder.create().texOffs(0, 16).mirror()
                    .addBox(-2.0F, 0.0F, -2.0F, 4.0F, legCoverage, 4.0F, new CubeDeformation(inflation));
        }
        // Skirt profiles take this branch: the robes, GUTHAN, KARIL, VERAC and GRACEFUL. Because
        // of the else-if chain, none of them reach the tasset branches below. Each leg gets a
        // panel in front and one behind, 11 long for AHRIM, 10 for RAIMENTS and 7.5 otherwise.
        if (profile.hasSkirt() || profile == Profile.DRUIDIC || profile == Profile.GRACEFUL) {
            float panelLength = profile == Profile.AHRIM ? 11.0F : profile == Profile.RAIMENTS ? 10.0F : 7.5F;
            right.texOffs(0, 16).addBox(-2.2F, 0.0F, -2.2F, 4.4F, panelLength, 0.4F, NONE)
                    .addBox(-2.2F, 0.0F, 1.8F, 4.4F, panelLength, 0.4F, NONE);
            left.texOffs(0, 16).mirror().addBox(-2.2F, 0.0F, -2.2F, 4.4F, panelLength, 0.4F, NONE)
                    .addBox(-2.2F, 0.0F, 1.8F, 4.4F, panelLength, 0.4F, NONE);
            // GUTHAN adds a panel 0.4 thick on the outer face of each leg, at x -2.45 on the right
            // and 2.05 on the left, just past the leg's 2-unit half width.
            if (profile == Profile.GUTHAN) {
                right.texOffs(0, 16).addBox(-2.45F, 1.0F, -1.75F, 0.4F, 6.5F, 3.5F, NONE);
                left.texOffs(0, 16).mirror().addBox(2.05F, 1.0F, -1.75F, 0.4F, 6.5F, 3.5F, NONE);
            }
        } else if (profile == Profile.BLUE_MOON) {
            // BLUE_MOON gets a front panel 9 long and a back panel 8 long on each leg.
            right.texOffs(0, 16)
                    .addBox(-2.3F, 0.0F, -2.2F, 4.6F, 9.0F, 0.45F, NONE)
                    .addBox(-2.25F, 0.0F, 2.0F, 4.5F, 8.0F, 0.4F, NONE);
            left.texOffs(0, 16).mirror()
                    .addBox(-2.3F, 0.0F, -2.2F, 4.6F, 9.0F, 0.45F, NONE)
                    .addBox(-2.25F, 0.0F, 2.0F, 4.5F, 8.0F, 0.4F, NONE);
        } else if (profile == Profile.BLOOD_MOON || profile == Profile.ECLIPSE_MOON) {
            // BLOOD_MOON and ECLIPSE_MOON get an 8-long front panel and a panel on the outer side
            // of each leg.
            right.texOffs(0, 16)
                    .addBox(-2.3F, 0.0F, -2.2F, 4.6F, 8.0F, 0.45F, NONE)
                    .addBox(-2.6F, 0.5F, -1.75F, 0.45F, 7.0F, 3.5F, NONE);
            left.texOffs(0, 16).mirror()
                    .addBox(-2.3F, 0.0F, -2.2F, 4.6F, 8.0F, 0.45F, NONE)
                    .addBox(2.15F, 0.5F, -1.75F, 0.45F, 7.0F, 3.5F, NONE);
        } else if (profile.hasTassets()) {
            // DRAGON_PLATELEGS, SMITHED_PLATE and DHAROK get their own tassets. HUEYCOATL, TORAG
            // and the other rigid profiles share a front plate with a band below it. The dragon
            // set from UV 32,0 has an upper plate, a knee band, a lower plate, an outer knee piece
            // and a rear calf plate, and its left boxes reflect the right ones about x = 0.
            if (profile == Profile.DRAGON_PLATELEGS) {
                right.texOffs(32, 0)
                        .addBox(-1.72F, 0.35F, -2.08F, 3.25F, 4.05F, 0.42F, NONE)
                        .addBox(-1.82F, 4.55F, -2.25F, 3.45F, 1.30F, 0.58F, NONE)
                        .addBox(-1.42F, 5.90F, -2.14F, 2.65F, 3.55F, 0.42F, NONE)
                        .addBox(-2.02F, 4.72F, -0.72F, 0.38F, 1.80F, 1.44F, NONE)
                        .addBox(-1.38F, 6.00F, 1.86F, 2.58F, 3.35F, 0.34F, NONE);
                left.texOffs(32, 0).mirror()
                        .addBox(-1.53F, 0.35F, -2.08F, 3.25F, 4.05F, 0.42F, NONE)
                        .addBox(-1.63F, 4.55F, -2.25F, 3.45F, 1.30F, 0.58F, NONE)
                        .addBox(-1.23F, 5.90F, -2.14F, 2.65F, 3.55F, 0.42F, NONE)
                        .addBox(1.64F, 4.72F, -0.72F, 0.38F, 1.80F, 1.44F, NONE)
                        .addBox(-1.20F, 6.00F, 1.86F, 2.58F, 3.35F, 0.34F, NONE);
            } else if (profile == Profile.SMITHED_PLATE) {
                right.texOffs(0, 16)
                        .addBox(-2.18F, 0.0F, -2.20F, 4.36F, 4.75F, 0.34F, NONE)
                        .addBox(-2.05F, 5.35F, -2.32F, 4.10F, 2.00F, 0.42F, NONE)
                        .addBox(-2.18F, 7.20F, -2.18F, 0.48F, 3.20F, 4.36F, NONE);
                left.texOffs(0, 16).mirror()
                        .addBox(-2.18F, 0.0F, -2.20F, 4.36F, 4.75F, 0.34F, NONE)
                        .addBox(-2.05F, 5.35F, -2.32F, 4.10F, 2.00F, 0.42F, NONE)
                        .addBox(1.70F, 7.20F, -2.18F, 0.48F, 3.20F, 4.36F, NONE);
            } else if (profile == Profile.DHAROK) {
                right.texOffs(0, 16)
                        .addBox(-2.35F, 0.0F, -2.35F, 4.7F, 5.2F, 0.5F, NONE)
                        .addBox(-2.4F, 5.0F, -2.52F, 4.80F, 2.20F, 0.68F, NONE)
                        .addBox(-2.25F, 7.05F, -2.35F, 4.50F, 3.35F, 0.5F, NONE)
                        .addBox(-2.65F, 5.35F, -1.20F, 0.60F, 2.90F, 2.40F, NONE);
                left.texOffs(0, 16).mirror()
                        .addBox(-2.35F, 0.0F, -2.35F, 4.7F, 5.2F, 0.5F, NONE)
                        .addBox(-2.4F, 5.0F, -2.52F, 4.80F, 2.20F, 0.68F, NONE)
                        .addBox(-2.25F, 7.05F, -2.35F, 4.50F, 3.35F, 0.5F, NONE)
                        .addBox(2.05F, 5.35F, -1.20F, 0.60F, 2.90F, 2.40F, NONE);
            } else {
                right.texOffs(0, 16)
                        .addBox(-2.3F, 0.0F, -2.2F, 4.6F, 5.5F, 0.4F, NONE)
                        .addBox(-2.25F, 6.1F, -2.3F, 4.5F, 2.0F, 0.45F, NONE);
                left.texOffs(0, 16).mirror()
                        .addBox(-2.3F, 0.0F, -2.2F, 4.6F, 5.5F, 0.4F, NONE)
                        .addBox(-2.25F, 6.1F, -2.3F, 4.5F, 2.0F, 0.45F, NONE);
            }
        }
        // The leg pivots at x ±1.9, y 12 match the humanoid legs, so each leg box starts at the
        // hip.
        root.addOrReplaceChild("right_leg", right, PartPose.offset(-1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg", left, PartPose.offset(1.9F, 12.0F, 0.0F));
    }

    /**
     * Dresses only the legs; body and arms stay as the empty parts from createLayer.
     */
    private static void addBoots(PartDefinition root, Profile profile) {
        // Dragon boots get a foot block over the bottom 3 units of the leg (y 9 to 12) that
        // reaches 0.35 past the leg front to z -2.35, plus a 0.75-tall cuff at y 8.4, both
        // inflated 0.10. The early return skips the generic boot.
        if (profile == Profile.DRAGON_BOOTS) {
            CubeDeformation fitted = new CubeDeformation(0.10F);
            root.addOrReplaceChild("right_leg",
                    CubeListBuilder.create()
                            .texOffs(0, 22).addBox(-2.0F, 9.0F, -2.35F, 4.0F, 3.0F, 4.35F, fitted)
                            .texOffs(8, 16).addBox(-2.05F, 8.4F, -2.10F, 4.10F, 0.75F, 4.10F, fitted),
                    PartPose.offset(-1.9F, 12.0F, 0.0F));
            root.addOrReplaceChild("left_leg",
                    CubeListBuilder.create()
                            .texOffs(0, 22).mirror().addBox(-2.0F, 9.0F, -2.35F, 4.0F, 3.0F, 4.35F, fitted)
                            .texOffs(8, 16).mirror().addBox(-2.05F, 8.4F, -2.10F, 4.10F, 0.75F, 4.10F, fitted),
                    PartPose.offset(1.9F, 12.0F, 0.0F));
            return;
        }
        // The generic boot covers the bottom 5 units of the 12-unit leg (y 7 to 12), inflated 0.28
        // for rigid profiles and 0.12 otherwise.
        float inflation = profile.isRigidArmor() ? 0.28F : 0.12F;
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(0, 22).addBox(-2.0F, 7.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(inflation)),
                PartPose.offset(-1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(0, 22).mirror().addBox(-2.0F, 7.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(inflation)),
                PartPose.offset(1.9F, 12.0F, 0.0F));
    }

    /**
     * Selects an armor look. The id becomes part of the layer path in createLayers, so layer
     * locations stay distinct only while ids stay distinct. Several of the private predicates
     * below steer choices in more than one slot.
     */
    public enum Profile {
        VOID("void"),
        VOID_MELEE("void_melee"),
        VOID_RANGER("void_ranger"),
        VOID_MAGE("void_mage"),
        SMITHED_PLATE("smithed_plate"),
        FARMER("farmer"),
        ANGLER("angler"),
        PROSPECTOR("prospector"),
        RAIMENTS("raiments"),
        FORESTRY("forestry"),
        GRACEFUL("graceful"),
        MYSTIC("mystic"),
        DUSK_MYSTIC("dusk_mystic"),
        DRUIDIC("druidic"),
        HUEYCOATL("hueycoatl"),
        DAGONHAI("dagonhai"),
        INFINITY("infinity"),
        ARMADYL("armadyl"),
        BLOOD_MOON("blood_moon"),
        BLUE_MOON("blue_moon"),
        ECLIPSE_MOON("eclipse_moon"),
        AHRIM("ahrim"),
        DHAROK("dharok"),
        GUTHAN("guthan"),
        KARIL("karil"),
        TORAG("torag"),
        VERAC("verac"),
        NEITIZNOT("neitiznot"),
        NEITIZNOT_FACEGUARD("neitiznot_faceguard"),
        V_HELM("v_helm"),
        DRAGON_MED_HELM("dragon_med_helm"),
        DRAGON_FULL_HELM("dragon_full_helm"),
        DRAGON_CHAINBODY("dragon_chainbody"),
        DRAGON_PLATEBODY("dragon_platebody"),
        DRAGON_PLATELEGS("dragon_platelegs"),
        DRAGON_BOOTS("dragon_boots");

        /**
         * The lower-case key placed into each layer path, for example void_melee.
         */
        private final String id;

        Profile(String id) {
            this.id = id;
        }

        /**
         * Robe profiles get a skirt, a collar and cuffs in addChest, and skirt panels in
         * addLeggings.
         */
        private boolean isRobe() {
            return this == MYSTIC || this == DUSK_MYSTIC || this == DAGONHAI || this == INFINITY || this == DRUIDIC || this == RAIMENTS || this == AHRIM || this == VOID;
        }

        /**
         * Used only inside hasHeadShell, to exclude the hat profiles from getting a shell.
         */
        private boolean isWizard() {
            return this == MYSTIC || this == DUSK_MYSTIC || this == DAGONHAI || this == INFINITY || this == RAIMENTS;
        }

        /**
         * Works as an opt-out list: any profile not named here gets a shell from addHead, so a new
         * constant gets one unless it is added to this list. The excluded profiles build their own
         * helmet or hat, or nothing.
         */
        private boolean hasHeadShell() {
            return !isWizard() && this != FARMER && this != ANGLER && this != ARMADYL && this != AHRIM && this != DHAROK
                    && this != GUTHAN && this != KARIL && this != VERAC && this != NEITIZNOT
                    && this != NEITIZNOT_FACEGUARD && this != V_HELM && this != DRAGON_MED_HELM && this != DRAGON_FULL_HELM
                    && this != VOID_MELEE && this != VOID_RANGER && this != VOID_MAGE;
        }

        /**
         * Rigid profiles get the largest inflation in each slot, full 12-unit sleeves unless
         * sleeveLength names them earlier, and tassets.
         */
        private boolean isRigidArmor() {
            return this == ARMADYL || this == SMITHED_PLATE || this == DRAGON_MED_HELM || this == DRAGON_FULL_HELM
                    || this == DRAGON_PLATEBODY || this == DRAGON_PLATELEGS;
        }

        /**
         * The barrows plate inflation sits between the rigid and default values in each slot that
         * checks it: 0.24 for the head, 0.22 for the chest and 0.18 for the legs.
         */
        private boolean isBarrowsPlate() {
            return this == DHAROK || this == GUTHAN || this == TORAG || this == VERAC;
        }

        /**
         * A skirt means paired front and back leg panels in addLeggings.
         */
        private boolean hasSkirt() {
            return isRobe() || this == GUTHAN || this == KARIL || this == VERAC;
        }

        /**
         * AHRIM's 11 and RAIMENTS' 10 equal their skirt panelLength in addLeggings.
         */
        private float legCoverage() {
            if (this == AHRIM) {
                return 11.0F;
            }
            if (this == RAIMENTS) {
                return 10.0F;
            }
            if (this == DRAGON_PLATELEGS) {
                return 10.0F;
            }
            return this == GUTHAN || this == KARIL || this == VERAC ? 8.0F : 12.0F;
        }

        /**
         * The first match wins. SMITHED_PLATE, DRAGON_PLATEBODY and ARMADYL are rigid but named
         * before the isRigidArmor fallback of 12, so ARMADYL gets 7 while DRAGON_MED_HELM falls
         * through to 12. addChest builds a band for VERAC, so its 0.0 is never used as a box
         * height.
         */
        private float sleeveLength() {
            return this == SMITHED_PLATE ? 7.0F
                    : this == DRAGON_CHAINBODY ? 3.4F
                    : this == DRAGON_PLATEBODY ? 7.0F
                    : this == PROSPECTOR ? 3.0F
                    : this == FARMER || this == ANGLER ? 7.0F
                    : this == BLOOD_MOON || this == BLUE_MOON || this == ECLIPSE_MOON ? 3.0F
                    : this == DHAROK || this == GUTHAN || this == TORAG ? 3.0F
                    : this == VERAC ? 0.0F
                    : this == ARMADYL || this == HUEYCOATL ? 7.0F
                    : isRigidArmor() ? 12.0F
                    : 7.0F;
        }

        /**
         * addChest gives SMITHED_PLATE, DHAROK, KARIL and VERAC their own pieces, and gives the
         * other three profiles a shared cap.
         */
        private boolean hasPauldrons() {
            return this == ARMADYL || this == SMITHED_PLATE || this == DHAROK || this == GUTHAN || this == KARIL || this == TORAG || this == VERAC;
        }

        /**
         * addLeggings checks this only after its skirt and moon branches.
         */
        private boolean hasTassets() {
            return isRigidArmor() || this == BLOOD_MOON || this == BLUE_MOON || this == ECLIPSE_MOON || this == HUEYCOATL || this == DHAROK || this == TORAG || this == DRAGON_PLATELEGS;
        }
    }
}
