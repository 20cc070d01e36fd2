/*
 * Turns generated per-frame model bounds, read once from a gzipped bundled resource, into
 * world-space collision boxes for OSRS NPCs. forEntity gives a few entity types fixed or fallback
 * boxes; for the rest it looks up the model by mesh asset name. Model.sample maps the current
 * animation time to two frames and a blend, and localBounds interpolates those frames' box and
 * ground floor. transform then scales, rotates and offsets the box before it is moved to the NPC's
 * position. If loading fails the catalog is empty, so those NPCs get their fallback box, still
 * passed through encounterBounds.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.arena.CoxAbyssalPortal;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/** Owns generated NPC model-bounds tables bundled in this mod. */
public final class NpcModelBounds {
  /**
   * Holder class: MODELS is built when Catalog is first initialised, on the first call to model,
   * so the resource is read at most once. Any read or validation error yields an empty map, making
   * every lookup return null.
   */
  private static final class Catalog {
    private static final Map<String, Model> MODELS = load();

    private static Map<String, Model> load() {
      try (InputStream input = NpcModelBounds.class.getResourceAsStream(RESOURCE)) {
        if (input == null) throw new IOException("Missing " + RESOURCE);
        return read(input);
      } catch (IOException ex) {
        AnotherScape.LOGGER.error("Cannot load NPC model bounds; using entity dimensions", ex);
        return Map.of();
      }
    }
  }

  public record Clip(int start, int end, boolean loop, float fps) {}

  public record Sample(int first, int second, float blend) {}

  public record Model(
      float renderHeight, boolean interpolate, float[][] frames, Map<String, Clip> clips) {
    public Sample sample(String requested, float seconds) {
      // read rejects models without an idle clip, so an unknown clip name falls back to idle
      // rather than to null.
      Clip clip = clips.getOrDefault(requested, clips.get("idle"));
      int count = clip.end - clip.start + 1;
      float position = Math.max(0f, seconds) * clip.fps;
      int local = (int) Math.floor(position);
      // Looping clips wrap the frame index and one-shot clips hold their last frame; e.g. start
      // 10, end 13, fps 10, seconds 0.55 gives position 5.5 and local 5, so a loop plays frame 11
      // blending 0.5 toward 12, while a one-shot holds frame 13 with blend 0.
      local = clip.loop ? Math.floorMod(local, count) : Math.min(local, count - 1);
      int first = clip.start + local;
      // After the last frame, a loop continues from the clip's start and a one-shot stays on the
      // same frame, which is why the blend is forced to 0 once a one-shot reaches its end.
      int second = local + 1 < count ? first + 1 : clip.loop ? clip.start : first;
      return new Sample(
          first,
          interpolate ? second : first,
          interpolate && (clip.loop || local < count - 1) ? position - (float) Math.floor(position) : 0f);
    }

    public AABB localBounds(Sample sample, float anchorPercentile, boolean renderInWater) {
      // Each frame holds FRAME_FLOATS values: indices 0 to 5 are the min and max corners passed
      // straight into the AABB, and 6 to 10 are alternative floor heights chosen by the anchor
      // percentile.
      float[] first = frames[sample.first];
      float[] second = frames[sample.second];
      double[] values = new double[6];
      for (int i = 0; i < values.length; i++)
        values[i] = first[i] + (second[i] - first[i]) * sample.blend;
      // Percentile bands pick a floor slot: 0 or less uses 6, up to about 0.01 uses 7, up to about
      // 0.02 uses 8, up to about 0.05 uses 9, and anything larger uses 10; e.g. 0.02 selects slot
      // 8.
      int index =
          anchorPercentile <= 0f ? 6
              : anchorPercentile <= 0.0101f ? 7
                  : anchorPercentile <= 0.0201f ? 8 : anchorPercentile <= 0.0501f ? 9 : 10;
      // Submerged models use the vertical midpoint as the floor, so after subtraction the box is
      // centred on local y 0 instead of resting on it.
      double floor =
          renderInWater
              ? (values[1] + values[4]) * 0.5
              : first[index] + (second[index] - first[index]) * sample.blend;
      return new AABB(
          values[0], values[1] - floor, values[2], values[3], values[4] - floor, values[5]);
    }
  }

  public static final int FORMAT = 1;
  public static final int FRAME_FLOATS = 11;
  public static final String RESOURCE = "/data/anotherscape/npc_model_bounds.bin.gz";

  private NpcModelBounds() {}

  public static Model model(String asset) {
    return Catalog.MODELS.get(asset);
  }

  /**
   * Parses version, model count, then per model a UTF name, height, interpolate flag, frame count,
   * frameCount times FRAME_FLOATS floats, a clip count and per clip a UTF name, start, end, loop
   * flag and fps. Counts, floats and clip ranges are checked so sample and localBounds can index
   * frames directly; a repeated model or clip name replaces the earlier entry.
   */
  public static Map<String, Model> read(InputStream input) throws IOException {
    try (DataInputStream in = new DataInputStream(new GZIPInputStream(input))) {
      if (in.readInt() != FORMAT) throw new IOException("Unsupported NPC bounds format");
      int count = in.readInt();
      if (count < 1 || count > 10_000) throw new IOException("Invalid NPC model count");
      Map<String, Model> models = new HashMap<>();
      for (int modelIndex = 0; modelIndex < count; modelIndex++) {
        String name = in.readUTF();
        float height = in.readFloat();
        boolean interpolate = in.readBoolean();
        int frameCount = in.readInt();
        if (!Float.isFinite(height)
            || height <= 0f
            || frameCount < 1
            || frameCount > 100_000) {
          throw new IOException("Invalid NPC model " + name);
        }
        float[][] frames = new float[frameCount][FRAME_FLOATS];
        for (float[] frame : frames)
          for (int i = 0; i < frame.length; i++) {
            frame[i] = in.readFloat();
            if (!Float.isFinite(frame[i]))
              throw new IOException("Non-finite bounds for " + name);
          }
        int clipCount = in.readInt();
        if (clipCount < 1 || clipCount > 10_000)
          throw new IOException("Invalid clips for " + name);
        Map<String, Clip> clips = new HashMap<>();
        for (int clipIndex = 0; clipIndex < clipCount; clipIndex++) {
          String clipName = in.readUTF();
          Clip clip = new Clip(in.readInt(), in.readInt(), in.readBoolean(), in.readFloat());
          if (clip.start < 0
              || clip.end < clip.start
              || clip.end >= frameCount
              || !Float.isFinite(clip.fps)
              || clip.fps <= 0f) {
            throw new IOException("Invalid clip for " + name);
          }
          clips.put(clipName, clip);
        }
        if (!clips.containsKey("idle")) throw new IOException("Missing idle clip for " + name);
        models.put(name, new Model(height, interpolate, frames, Map.copyOf(clips)));
      }
      return Map.copyOf(models);
    }
  }

  public static AABB forEntity(OsrsNpcEntity npc, AABB fallback) {
    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
    // Special cases come before any model lookup, in this order: the portal gets its own fixed
    // box, pets and hueycoatl keep the fallback, and warden_core gets a fixed box, none of them
    // going through encounterBounds.
    if (CoxAbyssalPortal.isPortal(npc)) {
      return CoxAbyssalPortal.LOCAL_BOUNDS.move(npc.position());
    }
    if (npc.isPlayerPet() || "hueycoatl".equals(id.getPath())) {
      return fallback;
    }
    if ("warden_core".equals(id.getPath())) {
      return new AABB(-0.675d, 0.15d, -0.675d, 0.675d, 1.5d, 0.675d).move(npc.position());
    }
    Model model = model(NpcModelVisuals.meshAssetName(npc));
    if (model == null) {
      return encounterBounds(npc, fallback);
    }
    String clip = npc.getOsrsAnimationClip(1.0f);
    int clipTicks = npc.getOsrsClipElapsedTicks();
    // Animation time in ticks comes from the elapsed clip ticks when known, the walk animation
    // position while walking, and otherwise the entity's age; dividing by 20 turns ticks into
    // seconds for sample.
    float age = clipTicks >= 0 ? clipTicks + 1f
        : "walk".equals(clip) ? npc.walkAnimation.position(1f) : npc.tickCount + 1f;
    Sample sample = model.sample(
        clip,
        age / 20f * NpcModelVisuals.animationSpeedMultiplier(npc));
    AABB local =
        model.localBounds(
            sample,
            OsrsGeneratedContent.groundAnchorPercentile(id),
            OsrsGeneratedContent.renderPlacement(id) == OsrsGeneratedContent.RenderPlacement.SUBMERGED);
    float scale = NpcModelVisuals.scale(npc, model.renderHeight);
    // The footprint scale widens only X and Z; height uses the plain model scale.
    AABB transformed =
        transform(
            local,
            scale * NpcModelVisuals.footprintScale(npc),
            scale,
            npc.getYRot(),
            NpcModelVisuals.yOffset(npc));
    return encounterBounds(npc, transformed.move(npc.position()));
  }

  // Limits the Great Olm head's bounds to 6.5 blocks on either side of its Z position.
  private static AABB encounterBounds(OsrsNpcEntity npc, AABB bounds) {
    if (!"great_olm_head".equals(BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()).getPath()))
      return bounds;
    double halfDepth = 6.5d;
    return new AABB(bounds.minX, bounds.minY, Math.max(bounds.minZ, npc.getZ() - halfDepth),
        bounds.maxX, bounds.maxY, Math.min(bounds.maxZ, npc.getZ() + halfDepth));
  }

  /**
   * Scales the box, turns its centre by the yaw about the Y axis and returns the axis-aligned box
   * around the rotated rectangle, which grows at diagonal angles: half extents 1 and 1 at yaw 45
   * become about 1.414 each. Y is scaled and shifted by yOffset but never rotated.
   */
  public static AABB transform(
      AABB box, float horizontal, float vertical, float yaw, float yOffset) {
    double radians = Math.toRadians(-yaw);
    double sin = Math.sin(radians), cos = Math.cos(radians);
    double x = (box.minX + box.maxX) * 0.5 * horizontal;
    double z = (box.minZ + box.maxZ) * 0.5 * horizontal;
    double halfX = box.getXsize() * 0.5 * horizontal;
    double halfZ = box.getZsize() * 0.5 * horizontal;
    double rotatedX = cos * x + sin * z;
    double rotatedZ = -sin * x + cos * z;
    double rotatedHalfX = Math.abs(cos) * halfX + Math.abs(sin) * halfZ;
    double rotatedHalfZ = Math.abs(sin) * halfX + Math.abs(cos) * halfZ;
    return new AABB(
        rotatedX - rotatedHalfX,
        box.minY * vertical + yOffset,
        rotatedZ - rotatedHalfZ,
        rotatedX + rotatedHalfX,
        box.maxY * vertical + yOffset,
        rotatedZ + rotatedHalfZ);
  }
}
