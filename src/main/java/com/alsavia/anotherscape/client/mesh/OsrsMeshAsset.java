/*
 * Holds the baked frame data of one animated mesh along with its named animation clips, and
 * resolves a requested clip name to a usable clip. The constructor copies the clip map and settles
 * the death clip once. getClip then walks a chain for each request: exact name, then fixed
 * fallback name lists, then a name-pattern search over the sorted clip names, and finally idle,
 * idlewalk or a clip covering the whole frame range. The per-frame arrays are stored as passed and
 * are read directly through public fields.
 */
package com.alsavia.anotherscape.client.mesh;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public final class OsrsMeshAsset {
  public final float scale;
  public final float renderHeight;
  public final float offsetX;
  public final float offsetY;
  public final float offsetZ;
  public final ResourceLocation texturePath;
  public final int vertexCount;
  public final int indexCount;
  public final int frameCount;
  public final float fps;
  public final float[] uvs;
  public final int[] indices;
  public final int[] activeVertexIndices;
  public final float[][] framePositions;
  public final float[][] frameNormals;
  public final float[] frameGroundY;
  public final float[][] framePercentileGroundY;
  public final byte[] colors;
  public final Map<String, Clip> clips;
  public final boolean interpolateFrames;
  public final boolean transparent;

  private final Clip deathClip;

  /**
   * Exact names that the attack pattern search refuses to treat as attacks.
   */
  private static final Set<String> NON_ACTION_CLIP_NAMES = Set.of("idle", "walk", "idlewalk", "flinch", "death");
  private static final String[] DEATH_FALLBACK_ORDER = {"p2_death", "death_p2", "death_p1", "dying", "die"};
  private static final String[] FLINCH_FALLBACK_ORDER = {"hurt", "hit", "block", "defend", "defence", "impact", "stun"};
  private static final String[] ATTACK_FALLBACK_ORDER = {
    "melee",
    "melee_1",
    "melee_2",
    "melee_3",
    "ranged",
    "ranged_attack",
    "range",
    "magic",
    "mage",
    "spell",
    "throw",
    "shoot",
    "combo",
    "special",
    "rock_throw",
    "stomp",
    "bite",
    "fire_breath",
    "poison_spit",
    "poison_attack",
    "death_ball",
    "death_ball_attack",
    "attack_1",
    "attack_2",
    "attack_3",
    "beam",
    "tornado",
    "slam",
    "p1_attack",
    "p2_attack"
  };

  public OsrsMeshAsset(
    float scale,
    float renderHeight,
    float offsetX,
    float offsetY,
    float offsetZ,
    ResourceLocation texturePath,
    int vertexCount,
    int indexCount,
    int frameCount,
    float fps,
    float[] uvs,
    int[] indices,
    int[] activeVertexIndices,
    float[][] framePositions,
    float[][] frameNormals,
    float[] frameGroundY,
    float[][] framePercentileGroundY,
    byte[] colors,
    Map<String, Clip> clips,
    boolean interpolateFrames,
    boolean transparent
  ) {
    this.scale = scale;
    this.renderHeight = renderHeight;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.offsetZ = offsetZ;
    this.texturePath = texturePath;
    this.vertexCount = vertexCount;
    this.indexCount = indexCount;
    this.frameCount = frameCount;
    this.fps = fps;
    this.uvs = uvs;
    this.indices = indices;
    this.activeVertexIndices = activeVertexIndices;
    this.framePositions = framePositions;
    this.frameNormals = frameNormals;
    this.frameGroundY = frameGroundY;
    this.framePercentileGroundY = framePercentileGroundY;
    this.colors = colors;
    // Map.copyOf gives an unmodifiable copy and rejects null keys or values, so later changes to
    // the caller's map have no effect here.
    this.clips = Map.copyOf(clips);
    this.interpolateFrames = interpolateFrames;
    this.transparent = transparent;

    // Death is looked up by the exact key "death", then by the fixed names in order, then by the
    // first sorted name that the death pattern accepts.
    Clip death = this.clips.get("death");
    if (death == null) {
      death = firstMatchingClip(DEATH_FALLBACK_ORDER);
    }
    if (death == null) {
      death = firstLikelyClip(OsrsMeshAsset::isLikelyDeathClip);
    }
    // The chosen clip is rebuilt as non-looping at its own fps; a clip whose end is before its
    // start has zero frames and leaves deathClip null.
    this.deathClip = death != null && death.frameCount() != 0
      ? new Clip(death.start, death.end, false, death.fps)
      : null;
  }

  /**
   * An entity height below 1 is clamped to 1; for example, scale 1, renderHeight 2 and
   * entityHeight 3 give 1.5.
   */
  public float mapPlacementScale(float entityHeight) {
    return scale * Math.max(1.0f, entityHeight) / renderHeight;
  }

  public Clip getDeathClip() {
    return deathClip;
  }

  public Clip getClip(String name) {
    // Only "death" is matched without regard to case here; every other name is lowercased before
    // lookup, so a clip key containing capitals can never be found by name.
    if ("death".equalsIgnoreCase(name) && deathClip != null) {
      return deathClip;
    }

    String normalizedName = name == null ? null : name.toLowerCase(Locale.ROOT);
    Clip clip = normalizedName == null ? null : clips.get(normalizedName);

    // "attack" tries the fixed list first and returns on the first hit, then falls back to the
    // pattern search over sorted names.
    if (clip == null && "attack".equals(normalizedName)) {
      for (String fallbackName : ATTACK_FALLBACK_ORDER) {
        clip = clips.get(fallbackName);
        if (clip != null) {
          return clip;
        }
      }
      clip = firstLikelyClip(OsrsMeshAsset::isLikelyAttackClip);
    }

    // "melee" reuses the attack list but has no pattern search; "melee" is first in that list, so
    // the search effectively starts at "melee_1".
    if (clip == null && "melee".equals(normalizedName)) {
      for (String fallbackName : ATTACK_FALLBACK_ORDER) {
        clip = clips.get(fallbackName);
        if (clip != null) {
          return clip;
        }
      }
    }

    if (clip == null && "flinch".equals(normalizedName)) {
      clip = firstMatchingClip(FLINCH_FALLBACK_ORDER);
      if (clip == null) {
        clip = firstLikelyClip(OsrsMeshAsset::isLikelyFlinchClip);
      }
    }

    if (clip != null) {
      return clip;
    }

    // For idle and walk, idlewalk is tried next, before plain idle.
    if ("idle".equals(normalizedName) || "walk".equals(normalizedName)) {
      clip = clips.get("idlewalk");
      if (clip != null) {
        return clip;
      }
    }

    // Any name still unresolved, including null or an unknown name, ends up as idle, then
    // idlewalk, then a looping clip over all frames; with frameCount 0 that becomes Clip(0, 0),
    // which counts 1 frame.
    clip = clips.get("idle");
    if (clip == null) {
      clip = clips.get("idlewalk");
    }
    return clip != null ? clip : new Clip(0, Math.max(0, frameCount - 1), true, fps);
  }

  private Clip firstMatchingClip(String[] fallbackOrder) {
    for (String fallbackName : fallbackOrder) {
      Clip clip = clips.get(fallbackName);
      if (clip != null) {
        return clip;
      }
    }
    return null;
  }

  private Clip firstLikelyClip(Predicate<String> matcher) {
    // Names are sorted first, because the copied map's iteration order is unspecified; this keeps
    // the pick the same on every run.
    for (String clipName : clips.keySet().stream().sorted().toList()) {
      if (matcher.test(clipName)) {
        return clips.get(clipName);
      }
    }
    return null;
  }

  /**
   * Names that read as attacks or projectile names are rejected first. The regex then wants death,
   * dying or die as a whole underscore-separated token: "boss_death" and "death_fall" match, while
   * "undeath" and "deathly" do not.
   */
  private static boolean isLikelyDeathClip(String clipName) {
    String normalizedClip = clipName.toLowerCase(Locale.ROOT);
    if (normalizedClip.contains("attack") || normalizedClip.contains("death_ball") || normalizedClip.contains("death_charge")) {
      return false;
    }
    return normalizedClip.matches("(^|.*_)(death|dying|die)(_|$).*");
  }

  /**
   * "hit" must be the whole name or its first or last underscore segment, so a name such as
   * "white" does not count as a flinch.
   */
  private static boolean isLikelyFlinchClip(String clipName) {
    String normalizedClip = clipName.toLowerCase(Locale.ROOT);
    return normalizedClip.contains("flinch")
      || normalizedClip.contains("hurt")
      || normalizedClip.equals("hit")
      || normalizedClip.startsWith("hit_")
      || normalizedClip.endsWith("_hit")
      || normalizedClip.contains("block")
      || normalizedClip.contains("defend")
      || normalizedClip.contains("defence")
      || normalizedClip.contains("impact")
      || normalizedClip.contains("stun");
  }

  /**
   * Rejections run before acceptance, so a name like "walk_attack" is refused even though it
   * contains "attack".
   */
  private static boolean isLikelyAttackClip(String clipName) {
    String normalizedClip = clipName.toLowerCase(Locale.ROOT);
    if (NON_ACTION_CLIP_NAMES.contains(normalizedClip)) {
      return false;
    }
    if (normalizedClip.contains("idle")
      || normalizedClip.contains("walk")
      || normalizedClip.contains("death")
      || normalizedClip.contains("flinch")) {
      return false;
    }
    return normalizedClip.contains("attack")
      || normalizedClip.contains("melee")
      || normalizedClip.contains("ranged")
      || normalizedClip.contains("magic")
      || normalizedClip.contains("spell")
      || normalizedClip.contains("throw")
      || normalizedClip.contains("shoot")
      || normalizedClip.contains("special")
      || normalizedClip.contains("combo")
      || normalizedClip.contains("bite")
      || normalizedClip.contains("fire")
      || normalizedClip.contains("stomp")
      || normalizedClip.contains("tornado")
      || normalizedClip.contains("beam")
      || normalizedClip.contains("slam")
      || normalizedClip.contains("poison");
  }

  /**
   * start and end are inclusive frame indices; for example, start 4 and end 9 give 6 frames, and a
   * negative span is clamped to 0.
   */
  public record Clip(int start, int end, boolean loop, float fps) {
    public int frameCount() {
      return Math.max(0, end - start + 1);
    }
  }
}
