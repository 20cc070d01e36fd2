/*
 * Loads a catalog of one-way agility shortcuts from a bundled JSON resource when the class
 * initialises, and indexes each one under the chunks around its source. A right-click in the map
 * dimension is matched to a shortcut through nearby and select. onUse then checks the cooldown,
 * the skill requirements and the tutorial rule, materialises chunks around the destination, and
 * asks findArrival for a standable landing before teleporting. hint runs every player tick to push
 * skill levels to the client when they change and to show a prompt near a shortcut. showShortcuts
 * pages through the whole catalog, nearest first.
 */
package com.alsavia.anotherscape.world.osrs;

import com.google.gson.Gson;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "anotherscape")
public final class OsrsAgilityShortcuts {
  /**
   * Persistent-data key holding the game time until which shortcut use is blocked. onUse writes
   * and reads it, and hint reads it to suppress the prompt while the cooldown runs.
   */
  private static final String COOLDOWN = "anotherscapeAgilityShortcutUntil";
  private static final int COOLDOWN_TICKS = 40;
  /**
   * Used as the half-width of the landing search square (7x7 columns) and as the vertical window
   * in clickable and near.
   */
  private static final int ARRIVAL_RADIUS = 3;
  private static final int ENDPOINT_HEIGHT_TOLERANCE = 3;
  private static final int PAGE_SIZE = 12;
  /**
   * Static fields initialise in order, so the catalog must load before BY_CHUNK and
   * REQUIRED_SKILLS are derived from it. REQUIRED_SKILLS is the sorted union of skill names used
   * by any shortcut.
   */
  private static final List<Shortcut> SHORTCUTS = load();
  private static final Map<Long, List<Shortcut>> BY_CHUNK = index(SHORTCUTS);
  private static final List<String> REQUIRED_SKILLS = SHORTCUTS.stream()
      .flatMap(shortcut -> shortcut.skills().keySet().stream()).distinct().sorted().toList();
  /**
   * Last level map sent to each player, used to skip unchanged resends. Weak keys let an entry go
   * once its player object is no longer referenced.
   */
  private static final Map<ServerPlayer, Map<String, Integer>> SENT_LEVELS =
      new WeakHashMap<>();

  private OsrsAgilityShortcuts() {}

  /**
   * x and y are map tile coordinates converted through OsrsMapData. feetY is already a world
   * height.
   */
  public record Endpoint(int x, int y, int plane, int feetY) {
    public Vec3 position() {
      return new Vec3(OsrsMapData.minecraftCenterX(x) + .5, feetY,
          OsrsMapData.minecraftCenterZ(y) + .5);
    }
  }

  public record Shortcut(String id, String name, int objectId, Endpoint source,
      Endpoint destination, Map<String, Integer> skills) {
    /**
     * Map.copyOf rejects null maps, keys and values. Agility must be present, every level must be
     * 1..99, planes must be 0..3, and the two endpoints must differ.
     */
    public Shortcut {
      skills = Map.copyOf(skills);
      if (id == null || name == null || source == null || destination == null
          || source.equals(destination) || source.plane() < 0 || source.plane() > 3
          || destination.plane() < 0 || destination.plane() > 3
          || skills.getOrDefault("agility", 0) < 1 || skills.get("agility") > 99
          || skills.values().stream().anyMatch(level -> level < 1 || level > 99)) {
        throw new IllegalArgumentException("Invalid agility shortcut: " + id);
      }
    }

    /**
     * The agility requirement, which the constructor guarantees is present.
     */
    public int level() {
      return skills.get("agility");
    }

    /**
     * Skills sorted by name and capitalised, e.g. {thieving=10, agility=5} gives "Agility 5,
     * Thieving 10".
     */
    public String requirements() {
      return skills.entrySet().stream().sorted(Map.Entry.comparingByKey())
          .map(e -> e.getKey().substring(0, 1).toUpperCase(Locale.ROOT)
              + e.getKey().substring(1) + " " + e.getValue())
          .collect(java.util.stream.Collectors.joining(", "));
    }

    /**
     * A square of ±4 blocks around the source anchor, measured from block centres. Vertically it
     * accepts anchor.y-4 to anchor.y+3, so with anchor y 64, block rows 60 through 67 qualify.
     */
    boolean clickable(BlockPos block) {
      Vec3 anchor = source.position();
      return Math.abs(block.getX() + .5 - anchor.x) <= 4
          && Math.abs(block.getZ() + .5 - anchor.z) <= 4
          && block.getY() >= anchor.y - ARRIVAL_RADIUS - 1
          && block.getY() <= anchor.y + ARRIVAL_RADIUS;
    }

    /**
     * A 4.5-block circle and a 3-block height window, and the player must also be no closer to the
     * destination than to the source, so a player nearer the far end does not match this
     * direction.
     */
    boolean near(Vec3 player) {
      Vec3 anchor = source.position();
      double dx = player.x - anchor.x;
      double dz = player.z - anchor.z;
      return dx * dx + dz * dz <= 4.5 * 4.5
          && Math.abs(player.y - anchor.y) <= ARRIVAL_RADIUS
          && player.distanceToSqr(anchor) <= player.distanceToSqr(destination.position());
    }

    /**
     * True only strictly past the plane through the midpoint, perpendicular to source→destination.
     * With endpoints x=0 and x=10, x=6 passes and x=5 gives dot 0 and fails.
     */
    boolean destinationSide(Vec3 candidate) {
      Vec3 from = source.position();
      Vec3 to = destination.position();
      Vec3 direction = to.subtract(from);
      return candidate.subtract(from.add(to).scale(.5)).dot(direction) > 0;
    }

    /**
     * Every listed skill must reach its level, as reported by the supplied lookup.
     */
    public boolean unlocked(ToIntFunction<String> level) {
      return skills.entrySet().stream().allMatch(e -> level.applyAsInt(e.getKey()) >= e.getValue());
    }
  }

  /**
   * Root of the JSON file. schema must equal 1.
   */
  private record Catalog(int schema, List<Shortcut> shortcuts) {}

  /**
   * Every failure is wrapped, including a null catalog from an empty file (seen as a
   * NullPointerException) and an invalid shortcut from the record constructor. Because this runs
   * during static initialisation, any failure leaves the class unusable.
   */
  private static List<Shortcut> load() {
    try (InputStream stream = OsrsAgilityShortcuts.class.getResourceAsStream(
        "/data/anotherscape/osrs_map/agility_shortcuts.json")) {
      if (stream == null) throw new IllegalStateException("Missing agility shortcut catalog");
      Catalog catalog = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
          Catalog.class);
      if (catalog.schema() != 1 || catalog.shortcuts().isEmpty()) {
        throw new IllegalStateException("Invalid shortcut catalog");
      }
      java.util.HashSet<String> ids = new java.util.HashSet<>();
      for (Shortcut shortcut : catalog.shortcuts()) {
        if (!ids.add(shortcut.id()))
          throw new IllegalStateException("Duplicate shortcut " + shortcut.id());
      }
      return List.copyOf(catalog.shortcuts());
    } catch (Exception exception) {
      throw new IllegalStateException("Cannot load agility shortcuts", exception);
    }
  }

  /**
   * Registers each shortcut in every chunk touched by its source block ±5 on X and Z, covering the
   * 4-block click square and the 4.5 approach radius. `-`/`+` bind before `>>`, and the arithmetic
   * shift floors negatives: source x=-3 spans chunks -8>>4=-1 to 2>>4=0.
   */
  private static Map<Long, List<Shortcut>> index(List<Shortcut> shortcuts) {
    Map<Long, List<Shortcut>> index = new HashMap<>();
    for (Shortcut shortcut : shortcuts) {
      BlockPos source = BlockPos.containing(shortcut.source().position());
      for (int cx = source.getX() - 5 >> 4; cx <= source.getX() + 5 >> 4; cx++) {
        for (int cz = source.getZ() - 5 >> 4; cz <= source.getZ() + 5 >> 4; cz++) {
          index.computeIfAbsent(ChunkPos.asLong(cx, cz), ignored -> new ArrayList<>())
              .add(shortcut);
        }
      }
    }
    // Lists and map are made immutable, since they are shared across all lookups.
    index.replaceAll((key, value) -> List.copyOf(value));
    return Map.copyOf(index);
  }

  public static List<Shortcut> shortcuts() {
    return SHORTCUTS;
  }

  /**
   * Only the clicked block's own chunk is consulted, which the ±5 index margin makes sufficient.
   */
  public static boolean isInteractivePosition(BlockPos block) {
    return BY_CHUNK.getOrDefault(new ChunkPos(block).toLong(), List.of()).stream()
        .anyMatch(shortcut -> shortcut.clickable(block));
  }

  /**
   * A zero look vector makes the facing key 0 for every choice, so ties fall through to level and
   * id.
   */
  static Optional<Shortcut> select(List<Shortcut> choices, Vec3 player, BlockPos clicked) {
    return select(choices, player, clicked, Vec3.ZERO);
  }

  /**
   * Ordering: nearest source first, then best facing, then lowest agility level, then ids not
   * ending "_return" (false sorts first), then id. The facing key is negated so a larger dot
   * product wins. Looking exactly along A's direction gives A -1 and an opposite B +1, so A is
   * chosen.
   */
  static Optional<Shortcut> select(List<Shortcut> choices, Vec3 player, BlockPos clicked,
      Vec3 look) {
    return choices.stream()
        .filter(s -> s.near(player) && (clicked == null || s.clickable(clicked)))
        .min(Comparator
            .comparingDouble((Shortcut s) -> s.source().position().distanceToSqr(player))
            .thenComparingDouble(s -> -look.dot(
                s.destination().position().subtract(s.source().position()).normalize()))
            .thenComparingInt(Shortcut::level).thenComparing(s -> s.id().endsWith("_return"))
            .thenComparing(Shortcut::id));
  }

  /**
   * Looks up by the player's chunk. near already limits matches to 4.5 blocks of the source, which
   * the index covers.
   */
  public static Optional<Shortcut> nearby(Player player, BlockPos clicked) {
    return select(
        BY_CHUNK.getOrDefault(player.chunkPosition().toLong(), List.of()), player.position(),
        clicked, player.getLookAngle());
  }

  /**
   * High priority so a matched shortcut cancels the click before normal-priority listeners act on
   * it.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onUse(PlayerInteractEvent.RightClickBlock event) {
    if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND
        || !(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()
        || player.isPassenger() || !player.isAlive()
        || !player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return;
    BlockState block = player.level().getBlockState(event.getPos());
    // Only the map's collision and traversal blocks count as an obstacle or ground to click.
    if (!block.is(ModBlocks.OSRS_MAP_COLLISION.get()) && !block.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())) {
      return;
    }
    Optional<Shortcut> chosen = nearby(player, event.getPos());
    if (chosen.isEmpty()) return;
    // The click is consumed as soon as a shortcut matches, even if a later check fails.
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.SUCCESS);
    Shortcut shortcut = chosen.get();
    long now = player.level().getGameTime();
    // A missing key reads as 0, so a first use always passes.
    if (now < player.getPersistentData().getLong(COOLDOWN)) return;
    if (!shortcut.unlocked(skill -> SkillProgress.level(player, skill))) {
      player.displayClientMessage(Component.literal(
          shortcut.name() + " requires " + shortcut.requirements() + ".")
          .withStyle(ChatFormatting.RED), true);
      return;
    }
    if (TutorialIslandQuest.rejectReturn(player, shortcut.destination().x(),
        shortcut.destination().y())) return;
    ServerLevel level = player.serverLevel();
    OsrsMapData data = OsrsMapData.forServer(player.server);
    Endpoint target = shortcut.destination();
    // The destination tile must exist in the map data, otherwise nothing happens.
    if (data.tileAt(target.plane(), target.x(), target.y()).isEmpty()) return;
    BlockPos center = BlockPos.containing(target.position());
    // 9x9 block offsets, deduplicated into chunks, so every column findArrival examines has real
    // blocks before it is tested.
    java.util.HashSet<ChunkPos> chunks = new java.util.HashSet<>();
    for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
      chunks.add(new ChunkPos(center.offset(dx, 0, dz)));
    }
    for (ChunkPos chunk : chunks) OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunk);
    // Player box shifted so its origin is the feet. findArrival moves it onto each candidate.
    AABB relativeBody = player.getBoundingBox().move(player.position().scale(-1));
    Vec3 arrival = findArrival(shortcut, level, relativeBody,
        (x, z) -> OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
            data, target.plane(), x, z),
        body -> level.noCollision(player, body));
    if (arrival == null) {
      player.displayClientMessage(Component.literal(
          "The shortcut destination is blocked. Clear the landing and try again.")
          .withStyle(ChatFormatting.RED), true);
      return;
    }
    // The cooldown starts only once a landing is found, so blocked or rejected attempts can retry
    // at once.
    player.getPersistentData().putLong(COOLDOWN, now + COOLDOWN_TICKS);
    // Yaw faces the travel direction: +Z gives atan2(0,1)=0°, and +X gives atan2(-1,0)=-90°.
    Vec3 direction = target.position().subtract(shortcut.source().position());
    player.teleportTo(level, arrival.x, arrival.y, arrival.z,
        (float) Math.toDegrees(Math.atan2(-direction.x, direction.z)), player.getXRot());
    // Velocity and fall distance are reset so no momentum or fall damage carries over the
    // teleport.
    player.setDeltaMovement(Vec3.ZERO);
    player.fallDistance = 0;
    player.playNotifySound(SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, .55F, 1.15F);
    // Experience 25 plus twice the agility level, e.g. level 34 gives 93.
    SkillProgress.addExperience(player, "agility", 25 + shortcut.level() * 2L);
    QuestData.record(player, "use_agility_shortcut", 1);
    player.displayClientMessage(
        Component.literal("Shortcut used: " + shortcut.name()).withStyle(ChatFormatting.GREEN),
        true);
  }

  /**
   * Scans 7x7 columns around the destination block. A floorHeight of Integer.MIN_VALUE skips a
   * column, and otherwise supports from floor-2 to floor+2 are tried. The closest valid candidate
   * by squared distance wins; on ties the first found is kept. Returns null when no candidate
   * survives.
   */
  static Vec3 findArrival(Shortcut shortcut, BlockGetter world, AABB relativeBody,
      IntBinaryOperator floorHeight, Predicate<AABB> clear) {
    Vec3 target = shortcut.destination().position();
    Vec3 best = null;
    double bestDistance = Double.POSITIVE_INFINITY;
    BlockPos center = BlockPos.containing(target);
    for (int dx = -ARRIVAL_RADIUS; dx <= ARRIVAL_RADIUS; dx++) {
      for (int dz = -ARRIVAL_RADIUS; dz <= ARRIVAL_RADIUS; dz++) {
        int x = center.getX() + dx;
        int z = center.getZ() + dz;
        int floor = floorHeight.applyAsInt(x, z);
        if (floor == Integer.MIN_VALUE) continue;
        for (int dy = -2; dy <= 2; dy++) {
          BlockPos support = new BlockPos(x, floor + dy, z);
          VoxelShape shape = world.getBlockState(support).getCollisionShape(world, support);
          if (shape.isEmpty() || !world.getFluidState(support).isEmpty()) continue;
          // Feet rest on the top of the collision shape, e.g. a bottom slab at y=63 gives 63.5.
          double feetY = support.getY() + shape.max(Direction.Axis.Y);
          Vec3 candidate = new Vec3(x + .5, feetY, z + .5);
          if (Math.abs(feetY - target.y) > ENDPOINT_HEIGHT_TOLERANCE
              || !shortcut.destinationSide(candidate)) continue;
          BlockPos feet = BlockPos.containing(candidate);
          if (!world.getFluidState(feet).isEmpty() || !world.getFluidState(feet.above()).isEmpty()) {
            continue;
          }
          AABB body = relativeBody.move(candidate);
          // Thin 0.4-wide slab just under the feet. Some collision box of the support must lie
          // beneath the column centre, otherwise a shape whose boxes miss the centre is rejected.
          AABB sole = new AABB(candidate.x - .2, feetY - .01, candidate.z - .2,
              candidate.x + .2, feetY, candidate.z + .2);
          if (shape.toAabbs().stream().noneMatch(box -> box.move(support).intersects(sole))
              || !clear.test(body)) continue;
          double distance = candidate.distanceToSqr(target);
          if (distance < bestDistance) {
            best = candidate;
            bestDistance = distance;
          }
        }
      }
    }
    return best;
  }

  @SubscribeEvent
  public static void hint(PlayerTickEvent.Post event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    boolean osrsWorld = player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL);
    boolean altarWorld = player.level().dimension().equals(SpawnHubDimension.SPAWN_LEVEL);
    // Leaving both dimensions drops the cached levels, so levels are resent on return.
    if (!osrsWorld && !altarWorld) {
      SENT_LEVELS.remove(player);
      return;
    }
    // Every 5 ticks, gathers the catalog's skills plus five fixed ones, with duplicates
    // overwritten. A packet is sent only when the map differs from the last one sent.
    if (player.tickCount % 5 == 0) {
      Map<String, Integer> levels = new HashMap<>();
      for (String skill : REQUIRED_SKILLS) levels.put(skill, SkillProgress.level(player, skill));
      levels.put("thieving", SkillProgress.level(player, "thieving"));
      levels.put("mining", SkillProgress.level(player, "mining"));
      levels.put("woodcutting", SkillProgress.level(player, "woodcutting"));
      levels.put("fishing", SkillProgress.level(player, "fishing"));
      levels.put("runecrafting", SkillProgress.level(player, "runecrafting"));
      if (!levels.equals(SENT_LEVELS.get(player))) {
        PacketDistributor.sendToPlayer(player, new OsrsAgilityShortcutLevelsPayload(levels));
        SENT_LEVELS.put(player, Map.copyOf(levels));
      }
    }
    // The spawn hub gets the level sync but no prompts.
    if (!osrsWorld) return;
    // Prompt once a second, only on the ground and off cooldown. A null click skips the
    // click-range test.
    if (player.tickCount % 20 == 0 && !player.isSpectator() && player.onGround()
        && player.level().getGameTime() >= player.getPersistentData().getLong(COOLDOWN)) {
      nearby(player, null)
          .ifPresent(shortcut -> player.displayClientMessage(
              Component.literal(shortcut.name() + " - " + shortcut.requirements()
                  + " - Face the exit and right-click the obstacle or nearby ground.")
                  .withStyle(ChatFormatting.AQUA), true));
    }
  }

  /**
   * Sorts by distance regardless of the player's dimension. The page count rounds up: 30 shortcuts
   * give (30+11)/12=3. The requested page is clamped to 1..pages; pages is at least 1 because the
   * catalog cannot be empty. Returns the total count.
   */
  public static int showShortcuts(ServerPlayer player, int requestedPage) {
    List<Shortcut> sorted = SHORTCUTS.stream()
        .sorted(Comparator.comparingDouble(
            s -> s.source().position().distanceToSqr(player.position())))
        .toList();
    int pages = (sorted.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    int page = Math.max(1, Math.min(requestedPage, pages));
    player.sendSystemMessage(Component.literal(
        "Agility shortcuts: " + SHORTCUTS.size()
            + " directions, nearest first (page " + page + "/" + pages
            + "). Right-click at the entrance.")
        .withStyle(ChatFormatting.GOLD));
    for (Shortcut shortcut : sorted.subList((page - 1) * PAGE_SIZE,
        Math.min(page * PAGE_SIZE, sorted.size()))) {
      long distance = Math.round(shortcut.source().position().distanceTo(player.position()));
      player.sendSystemMessage(Component.literal(shortcut.requirements() + " - "
          + shortcut.name() + " - " + distance + " blocks away - OSRS "
          + shortcut.source().x() + ", " + shortcut.source().y() + " (plane "
          + shortcut.source().plane() + ") -> "
          + shortcut.destination().x() + ", " + shortcut.destination().y() + " (plane "
          + shortcut.destination().plane() + ")").withStyle(ChatFormatting.YELLOW));
    }
    // Offered only when a later page exists.
    if (page < pages) {
      player.sendSystemMessage(Component.literal("More: /agility shortcuts " + (page + 1))
          .withStyle(ChatFormatting.GRAY));
    }
    return sorted.size();
  }
}
