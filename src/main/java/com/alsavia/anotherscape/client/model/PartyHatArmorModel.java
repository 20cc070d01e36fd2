/*
 * Builds party hat armor layers: a thin band around the head with stepped points rising above it.
 * There are three variants: plain, rainbow (band and points cut into pieces that each get their
 * own texture column) and infernal (plain geometry plus flat detail faces). Each public create
 * method calls the shared builder, which empties the head and hat cubes, adds the band, then
 * points on all four sides, then any infernal faces. The constructor then shrinks the infernal
 * faces, which were built four times too large, back to true size.
 */
package com.alsavia.anotherscape.client.model;

import java.util.EnumSet;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class PartyHatArmorModel<T extends LivingEntity> extends HumanoidArmorModel<T> {
  private static final float BAND_TOP = -9.05f;
  private static final float BAND_HEIGHT = 1.1f;
  private static final float OUTER_MIN = -4.15f;
  private static final float OUTER_MAX = 4.15f;
  /**
   * Front and back boxes span the full outer width, while side boxes fit between them (-3.85 to
   * 3.85, span 7.7), so the corners are not covered twice.
   */
  private static final float BAND_SPAN = OUTER_MAX - OUTER_MIN;
  private static final float BAND_THICKNESS = 0.3f;
  private static final float FAR_EDGE = OUTER_MAX - BAND_THICKNESS;
  private static final float SIDE_MIN = OUTER_MIN + BAND_THICKNESS;
  private static final float SIDE_SPAN = FAR_EDGE - SIDE_MIN;
  private static final int POINT_STEPS = 5;
  private static final float MAX_POINT_HEIGHT = 3.85f;
  /**
   * Rainbow pieces pick a texture column as point * 9 + (step + 1) * 5; the band uses step -1, so
   * it samples column point * 9.
   */
  private static final int RAINBOW_POINT_TEXTURE_STRIDE = 9;
  private static final int RAINBOW_HEIGHT_TEXTURE_STRIDE = POINT_STEPS;
  /**
   * Infernal faces are built at four times their size so that each texture pixel covers a quarter
   * of a model unit; the constructor's 0.25 scale then brings them back to the band's size.
   */
  private static final float INFERNAL_DETAIL_SCALE = 4.0f;
  private static final float INFERNAL_PART_SCALE = 1.0f / INFERNAL_DETAIL_SCALE;
  private static final float INFERNAL_SURFACE_OFFSET = 0.02f;
  private static final float INFERNAL_SURFACE_DEPTH = 0.02f;
  private static final int INFERNAL_POINT_TEXTURE_Y = 8;
  private static final String[] INFERNAL_SURFACES = {
    "infernal_front",
    "infernal_back",
    "infernal_left",
    "infernal_right"
  };

  public static final ModelLayerLocation LAYER = new ModelLayerLocation(
    ResourceLocation.fromNamespaceAndPath("anotherscape", "partyhat"),
    "main"
  );
  public static final ModelLayerLocation INFERNAL_LAYER = new ModelLayerLocation(
    ResourceLocation.fromNamespaceAndPath("anotherscape", "infernal_partyhat"),
    "main"
  );
  public static final ModelLayerLocation RAINBOW_LAYER = new ModelLayerLocation(
    ResourceLocation.fromNamespaceAndPath("anotherscape", "rainbow_partyhat"),
    "main"
  );

  /**
   * Only the infernal layer has these children, so checking hasChild lets one constructor serve
   * all three layers. Part rotation is about the origin, so scaling by 0.25 puts the 4x
   * coordinates back on the band.
   */
  public PartyHatArmorModel(ModelPart root) {
    super(root);
    ModelPart modelHead = root.getChild("head");
    for (String surfaceName : INFERNAL_SURFACES) {
      if (modelHead.hasChild(surfaceName)) {
        ModelPart surface = modelHead.getChild(surfaceName);
        surface.xScale = INFERNAL_PART_SCALE;
        surface.yScale = INFERNAL_PART_SCALE;
        surface.zScale = INFERNAL_PART_SCALE;
      }
    }
  }

  public static LayerDefinition createLayer() {
    return createLayer(false, false);
  }

  public static LayerDefinition createInfernalLayer() {
    return createLayer(true, false);
  }

  public static LayerDefinition createRainbowLayer() {
    return createLayer(false, true);
  }

  private static LayerDefinition createLayer(boolean infernalDetails, boolean diagonalRainbow) {
    // The standard armor body layer is built with a 1.0 inflation, and then its head and hat are
    // replaced below, so only this mesh's other parts keep their default cubes.
    MeshDefinition mesh = HumanoidArmorModel.createBodyLayer(new CubeDeformation(1.0f));
    PartDefinition root = mesh.getRoot();

    // Replacing head with an empty cube list removes the default helmet box, leaving only the
    // crown children under head.
    PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
    root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

    if (diagonalRainbow) {
      addRainbowCrownBand(head);
    } else {
      addCrownBand(head);
    }

    // Back and right use FAR_EDGE as their inner face, so boxes BAND_THICKNESS deep reach exactly
    // OUTER_MAX.
    addFrontBackPoints(head, "front", OUTER_MIN, diagonalRainbow);
    addFrontBackPoints(head, "back", FAR_EDGE, diagonalRainbow);
    addSidePoints(head, "left", OUTER_MIN, diagonalRainbow);
    addSidePoints(head, "right", FAR_EDGE, diagonalRainbow);
    if (infernalDetails) {
      addInfernalSurfaces(head);
    }

    return LayerDefinition.create(mesh, 64, 32);
  }

  private static void addCrownBand(PartDefinition head) {
    head.addOrReplaceChild("crown_band", CubeListBuilder.create()
      .texOffs(0, 0).addBox(OUTER_MIN, BAND_TOP, OUTER_MIN, BAND_SPAN, BAND_HEIGHT, BAND_THICKNESS)
      .texOffs(0, 3).addBox(OUTER_MIN, BAND_TOP, FAR_EDGE, BAND_SPAN, BAND_HEIGHT, BAND_THICKNESS)
      .texOffs(0, 6).addBox(OUTER_MIN, BAND_TOP, SIDE_MIN, BAND_THICKNESS, BAND_HEIGHT, SIDE_SPAN)
      .texOffs(19, 6).addBox(FAR_EDGE, BAND_TOP, SIDE_MIN, BAND_THICKNESS, BAND_HEIGHT, SIDE_SPAN), PartPose.ZERO);
  }

  /**
   * The band is split into 5 front and back segments, each 8.3 / 5 = 1.66 wide, and 4 side
   * segments; each takes the base texture column of the point above it.
   */
  private static void addRainbowCrownBand(PartDefinition head) {
    CubeListBuilder band = CubeListBuilder.create();
    float frontBackWidth = BAND_SPAN / POINT_STEPS;
    for (int point = 0; point < POINT_STEPS; point++) {
      float x = OUTER_MIN + point * frontBackWidth;
      int textureX = rainbowTextureX(point, -1);
      band.texOffs(textureX, 0).addBox(x, BAND_TOP, OUTER_MIN, frontBackWidth, BAND_HEIGHT, BAND_THICKNESS);
      band.texOffs(textureX, 0).addBox(x, BAND_TOP, FAR_EDGE, frontBackWidth, BAND_HEIGHT, BAND_THICKNESS);
    }

    float sideDepth = SIDE_SPAN / 4.0f;
    for (int point = 0; point < 4; point++) {
      float z = SIDE_MIN + point * sideDepth;
      int textureX = rainbowTextureX(point, -1);
      band.texOffs(textureX, 0).addBox(OUTER_MIN, BAND_TOP, z, BAND_THICKNESS, BAND_HEIGHT, sideDepth);
      band.texOffs(textureX, 0).addBox(FAR_EDGE, BAND_TOP, z, BAND_THICKNESS, BAND_HEIGHT, sideDepth);
    }

    head.addOrReplaceChild("crown_band", band, PartPose.ZERO);
  }

  /**
   * All four faces are built facing the front, then turned about Y by 0, PI and plus or minus
   * HALF_PI; the side faces use 4 points and texture offset 32.
   */
  private static void addInfernalSurfaces(PartDefinition head) {
    addInfernalFace(head, "infernal_front", 0.0f, BAND_SPAN, POINT_STEPS, 0);
    addInfernalFace(head, "infernal_back", Mth.PI, BAND_SPAN, POINT_STEPS, 0);
    addInfernalFace(head, "infernal_left", Mth.HALF_PI, SIDE_SPAN, 4, 32);
    addInfernalFace(head, "infernal_right", -Mth.HALF_PI, SIDE_SPAN, 4, 32);
  }

  private static void addInfernalFace(
    PartDefinition head,
    String name,
    float yRotation,
    float span,
    int pointCount,
    int textureXOffset
  ) {
    // The face is centred on the head axis and placed 0.02 outside the band's outer face; only the
    // north face of each box is emitted, which makes a flat decal.
    float faceMin = -span / 2.0f;
    float detailZ = OUTER_MIN - INFERNAL_SURFACE_OFFSET;
    CubeListBuilder surface = CubeListBuilder.create()
      .texOffs(textureXOffset, 0).addBox(
        faceMin * INFERNAL_DETAIL_SCALE,
        BAND_TOP * INFERNAL_DETAIL_SCALE,
        detailZ * INFERNAL_DETAIL_SCALE,
        span * INFERNAL_DETAIL_SCALE,
        BAND_HEIGHT * INFERNAL_DETAIL_SCALE,
        INFERNAL_SURFACE_DEPTH * INFERNAL_DETAIL_SCALE,
        EnumSet.of(Direction.NORTH)
      );

    addInfernalPointSurfaces(surface, faceMin, span, pointCount, textureXOffset, detailZ);
    head.addOrReplaceChild(name, surface, PartPose.rotation(0.0f, yRotation, 0.0f));
  }

  private static void addInfernalPointSurfaces(
    CubeListBuilder surface,
    float faceMin,
    float span,
    int pointCount,
    int textureXOffset,
    float detailZ
  ) {
    // The steps copy the taper used in addSteppedPoint. Texture coordinates come from position, so
    // the decal texture runs on without breaks: for front point 0, step 0, stepX is -4.15, giving
    // texture x 0, and stepY is -9.6, giving texture y 8 + round(3.3 * 4) = 21.
    float pointSpan = span / pointCount;
    for (int point = 0; point < pointCount; point++) {
      float height = infernalPointHeight(point, pointCount);
      float stepHeight = height / POINT_STEPS;
      float pointStart = faceMin + point * pointSpan;

      for (int step = 0; step < POINT_STEPS; step++) {
        // Each step narrows by a tenth of the point span on each side; for span 1.66, step 4 has
        // inset 0.664 and width 0.332.
        float inset = pointSpan * step / (POINT_STEPS * 2);
        float stepX = pointStart + inset;
        float taperedSpan = pointSpan - inset * 2.0f;
        float stepY = BAND_TOP - stepHeight * (step + 1);
        int textureX = textureXOffset + Math.round((stepX - faceMin) * INFERNAL_DETAIL_SCALE);
        int textureY = INFERNAL_POINT_TEXTURE_Y + Math.round((stepY - (BAND_TOP - MAX_POINT_HEIGHT)) * INFERNAL_DETAIL_SCALE);
        surface.texOffs(textureX, textureY).addBox(
          stepX * INFERNAL_DETAIL_SCALE,
          stepY * INFERNAL_DETAIL_SCALE,
          detailZ * INFERNAL_DETAIL_SCALE,
          taperedSpan * INFERNAL_DETAIL_SCALE,
          stepHeight * INFERNAL_DETAIL_SCALE,
          INFERNAL_SURFACE_DEPTH * INFERNAL_DETAIL_SCALE,
          EnumSet.of(Direction.NORTH)
        );
      }
    }
  }

  /**
   * These heights match addFrontBackPoints and addSidePoints so the decals line up with the
   * points. Five points give 2.75, 3.3, 3.85, 3.3, 2.75 (the peak equals MAX_POINT_HEIGHT); four
   * points give 2.75, 3.55, 3.55, 2.75.
   */
  private static float infernalPointHeight(int point, int pointCount) {
    if (pointCount == POINT_STEPS) {
      return 2.75f + (2 - Math.abs(2 - point)) * 0.55f;
    }
    return point == 1 || point == 2 ? 3.55f : 2.75f;
  }

  private static void addFrontBackPoints(PartDefinition head, String name, float z, boolean diagonalRainbow) {
    for (int point = 0; point < POINT_STEPS; point++) {
      float width = BAND_SPAN / POINT_STEPS;
      float x = OUTER_MIN + point * width;
      float height = 2.75f + (2 - Math.abs(2 - point)) * 0.55f;
      addSteppedPoint(head, name + "_point_" + point, x, z, width, BAND_THICKNESS, height, false, point, diagonalRainbow);
    }
  }

  private static void addSidePoints(PartDefinition head, String name, float x, boolean diagonalRainbow) {
    for (int point = 0; point < 4; point++) {
      float depth = SIDE_SPAN / 4.0f;
      float z = SIDE_MIN + point * depth;
      float height = point == 1 || point == 2 ? 3.55f : 2.75f;
      addSteppedPoint(head, name + "_point_" + point, x, z, BAND_THICKNESS, depth, height, true, point, diagonalRainbow);
    }
  }

  /**
   * Stacks five boxes upward from BAND_TOP, each height / 5 tall, narrowing along the point's run
   * (x for front and back, z for sides) while keeping the band thickness on the other axis.
   */
  private static void addSteppedPoint(
    PartDefinition head,
    String name,
    float x,
    float z,
    float width,
    float depth,
    float height,
    boolean side,
    int pointIndex,
    boolean diagonalRainbow
  ) {
    float taperSpan = side ? depth : width;
    float stepHeight = height / POINT_STEPS;
    CubeListBuilder point = CubeListBuilder.create();

    for (int step = 0; step < POINT_STEPS; step++) {
      float inset = taperSpan * step / (POINT_STEPS * 2);
      float taperedSpan = taperSpan - inset * 2.0f;
      float stepY = BAND_TOP - stepHeight * (step + 1);
      // Plain points take texture columns 32, 37, 42, 47 and 52 by step; rainbow points use the
      // per-point, per-step column.
      int textureX = diagonalRainbow ? rainbowTextureX(pointIndex, step) : 32 + step * 5;
      if (side) {
        point.texOffs(textureX, 0).addBox(x, stepY, z + inset, width, stepHeight, taperedSpan);
      } else {
        point.texOffs(textureX, 0).addBox(x + inset, stepY, z, taperedSpan, stepHeight, depth);
      }
    }

    head.addOrReplaceChild(name, point, PartPose.ZERO);
  }

  /**
   * For example, point 2 at step 3 gives 18 + 20 = 38.
   */
  private static int rainbowTextureX(int point, int step) {
    return point * RAINBOW_POINT_TEXTURE_STRIDE + (step + 1) * RAINBOW_HEIGHT_TEXTURE_STRIDE;
  }
}
