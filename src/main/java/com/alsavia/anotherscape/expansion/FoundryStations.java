/*
 * Keeps a fixed table of six foundry stations, each a rectangular footprint in map coordinates
 * plus one target tile, and links them to in-world entities. ensure runs only in the OSRS
 * dimension and, for each station in a loaded chunk, keeps one Interaction hitbox and one
 * TextDisplay label at the target tile, reusing tagged entities nearby and discarding duplicates.
 * Each entity carries STATION_TAG holding its station's action, which is how interact maps a
 * clicked hitbox back to a station before handing the action to FoundryActivity.act.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class FoundryStations {
    /**
     * Persistent-data key whose value is the station's action string; ensure's searches and
     * interact's lookup both depend on it.
     */
    static final String STATION_TAG = "anotherscapeFoundryStation";

    /**
     * Footprint covers x..x+width-1 by y..y+depth-1; targetX/targetY is the tile where the hitbox
     * and label are placed.
     */
    record Station(String action, String name, int x, int y, int width, int depth,
                   int targetX, int targetY, String instruction) {
        /**
         * A player counts as near within radius 4 of the footprint's origin tile or within 2 of
         * the target tile, as judged by AdventureEvents.near.
         */
        boolean near(ServerPlayer player) {
            return AdventureEvents.near(player, x, y, 4) || AdventureEvents.near(player, targetX, targetY, 2);
        }

        /**
         * Bounds are half-open and && binds tighter than ||, so the target test is a separate
         * alternative: the Crucible accepts x 3373-3374 with y 11488-11490, plus the lone tile
         * (3372, 11489).
         */
        boolean contains(int clickX, int clickY) {
            return clickX >= x && clickX < x + width
                    && clickY >= y && clickY < y + depth
                    // The target tile also counts as part of the station.
                    || clickX == targetX && clickY == targetY;
        }
    }

    /**
     * Searches return the first match in this order, and every action string here is distinct, so
     * byAction finds at most one station.
     */
    static final List<Station> ALL = List.of(
            new Station("smelt", "Crucible", 3373, 11488, 2, 3, 3372, 11489,
                    "Right-click holding metal\n8 units start a sword"),
            new Station("heat", "Lava pool", 3372, 11497, 2, 2, 3371, 11496,
                    "Right-click to heat (+15)"),
            new Station("quench", "Waterfall", 3357, 11488, 3, 3, 3360, 11489,
                    "Right-click to quench (-15)"),
            new Station("hammer", "Trip hammer", 3363, 11496, 4, 3, 3367, 11497,
                    "Right-click to hammer\n70-99 heat"),
            new Station("grind", "Grindstone", 3361, 11491, 3, 3, 3364, 11492,
                    "Right-click to grind\n40-69 heat"),
            new Station("polish", "Polishing wheel", 3362, 11484, 3, 3, 3365, 11485,
                    "Right-click to polish\n10-39 heat")
    );

    private FoundryStations() {}

    /**
     * Returns null for an action no station has, which interact treats as "not a station".
     */
    static Station byAction(String action) {
        return ALL.stream().filter(station -> station.action().equals(action)).findFirst().orElse(null);
    }

    /**
     * The block's x and z go through OsrsMapData.osrsX/osrsY before matching; returns null when no
     * footprint or target tile contains the point.
     */
    static Station at(BlockPos pos) {
        int x = OsrsMapData.osrsX(pos.getX());
        int y = OsrsMapData.osrsY(pos.getZ());
        return ALL.stream().filter(station -> station.contains(x, y)).findFirst().orElse(null);
    }

    /**
     * Prefers the floor found at the target tile on plane 0, standing on its bottom centre;
     * otherwise falls back to the tile centre one block above OsrsMapData's surface height.
     */
    static Vec3 position(ServerLevel level, Station station) {
        Optional<BlockPos> floor = AdventureLocations.findFloor(
                level, station.targetX(), station.targetY(), 0);
        if (floor.isPresent()) return Vec3.atBottomCenterOf(floor.get());
        return new Vec3(OsrsMapData.minecraftCenterX(station.targetX()) + 0.5,
                OsrsMapData.forServer(level.getServer()).surfaceY(0, station.targetX(), station.targetY()) + 1,
                OsrsMapData.minecraftCenterZ(station.targetY()) + 0.5);
    }

    /**
     * Can be called repeatedly: existing tagged entities are found and updated, so nothing is
     * duplicated between calls.
     */
    static void ensure(ServerLevel level) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return;
        for (Station station : ALL) {
            BlockPos anchor = new BlockPos(
                    OsrsMapData.minecraftCenterX(station.targetX()), 0,
                    OsrsMapData.minecraftCenterZ(station.targetY()));
            // Stations whose anchor chunk is not loaded are skipped, so entities are only placed
            // or updated in loaded areas.
            if (!level.hasChunkAt(anchor)) continue;
            Vec3 position = position(level, station);
            BlockPos feet = BlockPos.containing(position);
            if (!AdventureLocations.walkable(level, feet)) continue;
            // A 12-block margin lets an entity that has shifted away from the target still be
            // found and reused; the tag filter keeps each station to its own entities.
            AABB search = new AABB(feet).inflate(12.0);
            List<Interaction> targets = level.getEntitiesOfClass(Interaction.class, search, entity ->
                    station.action().equals(entity.getPersistentData().getString(STATION_TAG)));
            // create may return null, which is why the block below is guarded.
            Interaction target = targets.isEmpty()
                    ? EntityType.INTERACTION.create(level) : targets.getFirst();
            if (target != null) {
                // Size and response are set by writing the entity's saved data and loading it
                // back, overwriting only those three keys.
                CompoundTag data = target.saveWithoutId(new CompoundTag());
                data.putFloat("width", 3.0F);
                data.putFloat("height", 3.5F);
                data.putBoolean("response", true);
                target.load(data);
                configure(target, position, station);
                // Only a newly created entity is added; a reused one is already in the level.
                if (targets.isEmpty()) level.addFreshEntity(target);
            }
            // Every extra match beyond the first is removed, leaving one hitbox per station within
            // the search box.
            targets.stream().skip(1).forEach(Entity::discard);

            List<Display.TextDisplay> labels = level.getEntitiesOfClass(
                    Display.TextDisplay.class, search, entity ->
                            station.action().equals(entity.getPersistentData().getString(STATION_TAG)));
            Display.TextDisplay label = labels.isEmpty()
                    ? EntityType.TEXT_DISPLAY.create(level) : labels.getFirst();
            if (label != null) {
                CompoundTag data = label.saveWithoutId(new CompoundTag());
                // Two-line label: gold station name, then the white instruction text, whose own
                // newline gives a third line where present.
                data.putString("text", Component.Serializer.toJson(
                        Component.literal(station.name()).withStyle(ChatFormatting.GOLD)
                                .append(Component.literal("\n" + station.instruction())
                                        .withStyle(ChatFormatting.WHITE)),
                        level.registryAccess()));
                data.putString("billboard", "center");
                data.putInt("line_width", 240);
                // ARGB colour: black with alpha 0xC0 (192 of 255), a mostly opaque backdrop.
                data.putInt("background", 0xC0000000);
                data.putBoolean("shadow", true);
                CompoundTag brightness = new CompoundTag();
                // Fixed full block and sky light keeps the label equally bright whatever the
                // surrounding light level.
                brightness.putInt("block", 15);
                brightness.putInt("sky", 15);
                data.put("brightness", brightness);
                label.load(data);
                // Label floats 2.7 blocks above the hitbox base.
                configure(label, position.add(0.0, 2.7, 0.0), station);
                if (labels.isEmpty()) level.addFreshEntity(label);
            }
            labels.stream().skip(1).forEach(Entity::discard);
        }
    }

    /**
     * Writing the tag last is what lets later ensure calls and interact recognise the entity.
     */
    private static void configure(Entity entity, Vec3 position, Station station) {
        entity.setPos(position);
        entity.setInvulnerable(true);
        entity.setNoGravity(true);
        entity.getPersistentData().putString(STATION_TAG, station.action());
    }

    /**
     * Returns false, leaving the click unhandled, unless the target is a live Interaction in the
     * player's level and within reach (0.5 extra margin) and its tag names a station the player is
     * near.
     */
    static boolean interact(ServerPlayer player, Entity target) {
        if (!(target instanceof Interaction) || target.isRemoved()
                || target.level() != player.level() || !player.canInteractWithEntity(target, 0.5)) {
            return false;
        }
        Station station = byAction(target.getPersistentData()
                .getString(STATION_TAG));
        if (station == null || !station.near(player)) return false;
        FoundryActivity.act(player, station.action());
        return true;
    }
}
