/*
 * Chooses background music on the client each time the game fires SelectMusicEvent. The priority
 * is a track picked by command, then the track of a nearby boss that is fighting, then the
 * playlist of the catalog area under the player's map position, then sailing music; otherwise the
 * game's own choice stands. Static fields carry the area lookup, the boss scan and the manual
 * choice between calls, and they are wiped whenever the level or the catalog object changes. The
 * same class registers the client /osrsmusic command, whose play and auto subcommands set the
 * manual track that selectMusic reads.
 */
package com.alsavia.anotherscape.client.music;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class OsrsAreaMusic {
    /**
     * Caches one Music per event id so repeated selections return the same instance; it is cleared
     * together with the other state.
     */
    private static final Map<String, Music> MUSIC = new HashMap<>();
    private static ClientLevel lastLevel;
    private static OsrsMusicCatalog lastCatalog;
    /**
     * MIN_VALUE acts as a sentinel that forces an area lookup on the first call after a reset.
     */
    private static int lastX = Integer.MIN_VALUE;
    private static int lastY = Integer.MIN_VALUE;
    private static String areaEvent;
    private static String areaName;
    private static String manualTrack;
    private static String bossTrack;
    /**
     * MIN_VALUE likewise forces a boss scan on the next call.
     */
    private static int lastBossCheck = Integer.MIN_VALUE;
    /**
     * combatBoss and lastCombatTick keep a boss's track playing for up to 100 ticks after that
     * boss stops fighting.
     */
    private static UUID combatBoss;
    private static int lastCombatTick;

    private OsrsAreaMusic() {
    }

    @SubscribeEvent
    public static void selectMusic(SelectMusicEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        OsrsMusicCatalog catalog = OsrsMusicResources.catalog();
        // Compared by reference, so entering a new level or loading a new catalog drops all cached
        // state, including a manually chosen track.
        if (lastLevel != minecraft.level || lastCatalog != catalog) {
            lastLevel = minecraft.level;
            lastCatalog = catalog;
            lastX = Integer.MIN_VALUE;
            lastY = Integer.MIN_VALUE;
            areaEvent = null;
            areaName = null;
            manualTrack = null;
            bossTrack = null;
            lastBossCheck = Integer.MIN_VALUE;
            combatBoss = null;
            MUSIC.clear();
        }

        // A screen that has its own background music overrides all of the mod's choices and goes
        // straight to the fallback at the end.
        boolean screenMusic = minecraft.screen != null && minecraft.screen.getBackgroundMusic() != null;
        if (catalog != null && minecraft.player != null && minecraft.level != null && !screenMusic) {
            if (manualTrack != null) {
                // The manual track applies in any dimension, because it is checked before the
                // cache-world test.
                event.setMusic(music("music.track." + manualTrack));
                return;
            }
            if (OsrsMapDimension.isCacheWorld(minecraft.level.dimension())) {
                int x = OsrsMapData.osrsX(minecraft.player.getBlockX());
                int y = OsrsMapData.osrsY(minecraft.player.getBlockZ());
                // Raid rooms are relocated copies; map the player back to the source coordinates.
                for (CoxRaidLayout.Room room : CoxRaidLayout.sections()) {
                    if (room.containsTarget(minecraft.player.blockPosition())) {
                        x = OsrsMapData.osrsX(room.sourceWorldX(
                                minecraft.player.getBlockX(), minecraft.player.getBlockZ()));
                        y = OsrsMapData.osrsY(room.sourceWorldZ(
                                minecraft.player.getBlockX(), minecraft.player.getBlockZ()));
                        break;
                    }
                }
                // The polygon lookup runs only when the map coordinates change; otherwise the
                // previous areaEvent and areaName stay in use.
                if (x != lastX || y != lastY) {
                    lastX = x;
                    lastY = y;
                    OsrsMusicCatalog.Area area = catalog.at(x, y).orElse(null);
                    areaEvent = area == null ? null : area.event();
                    areaName = area == null ? null : area.name();
                }
                // Scans at most once every 10 ticks, for example at 100 and then 110 but not at
                // 105. The tickCount < lastBossCheck test restarts the scan if the tick count has
                // gone backwards.
                if (lastBossCheck == Integer.MIN_VALUE || minecraft.player.tickCount < lastBossCheck
                        || minecraft.player.tickCount - lastBossCheck >= 10) {
                    lastBossCheck = minecraft.player.tickCount;
                    bossTrack = null;
                    // Looks 72 blocks out horizontally and 18 vertically, skipping dead NPCs and
                    // player pets.
                    var nearby = minecraft.level.getEntitiesOfClass(OsrsNpcEntity.class,
                            minecraft.player.getBoundingBox().inflate(72.0D, 18.0D, 72.0D),
                            npc -> npc.isAlive() && !npc.isPlayerPet());
                    // Sorted nearest first, so the closest boss that qualifies wins the break
                    // below.
                    nearby.sort(Comparator.comparingDouble(npc -> npc.distanceToSqr(minecraft.player)));
                    for (OsrsNpcEntity npc : nearby) {
                        var id = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
                        // Only entity types in the mod's namespace can have a boss track, looked
                        // up by the registry path in the catalog's boss_tracks map.
                        String track = "anotherscape".equals(id.getNamespace())
                                ? catalog.bossTracks().get(id.getPath()) : null;
                        boolean fighting = npc.isAggressive() || npc.hurtTime > 0;
                        // A boss counts as recent only if it is the last chosen boss and fewer
                        // than 100 ticks have passed since it last fought; the >= check stops a
                        // tick count that went backwards from counting as recent.
                        boolean recent = npc.getUUID().equals(combatBoss)
                                && minecraft.player.tickCount >= lastCombatTick
                                && minecraft.player.tickCount - lastCombatTick < 100;
                        if (track != null && (fighting || recent)) {
                            bossTrack = track;
                            combatBoss = npc.getUUID();
                            // lastCombatTick is refreshed only while the boss is actually
                            // fighting, so the 100-tick grace period starts counting once it
                            // stops.
                            if (fighting) lastCombatTick = minecraft.player.tickCount;
                            break;
                        }
                    }
                }
                if (bossTrack != null) {
                    event.setMusic(music("music.track." + bossTrack));
                    return;
                }
                if (areaEvent != null) {
                    event.setMusic(music(areaEvent));
                    return;
                }
                // Sailing music is used only when the player stands in no catalog area.
                if (minecraft.player.getRootVehicle() instanceof SailingBoatEntity) {
                    event.setMusic(music("music.area.sailing"));
                    return;
                }
            }
        }

        // Reached when the mod chose nothing. If a mod track is still playing, the game's choice
        // is copied with its fourth Music argument (replace current music) set to true, so leaving
        // an area switches tracks at once instead of waiting for the mod track to finish.
        SoundInstance playing = event.getPlayingMusic();
        if (playing != null && isAreaMusic(playing.getLocation()) && event.getMusic() != null) {
            Music original = event.getMusic();
            event.setMusic(new Music(original.getEvent(), original.getMinDelay(),
                    original.getMaxDelay(), true));
        }
    }

    private static boolean isAreaMusic(ResourceLocation location) {
        // Matches both the music.track. and music.area. prefixes used by music().
        return "anotherscape".equals(location.getNamespace()) && location.getPath().startsWith("music.");
    }

    private static Music music(String event) {
        // Builds a sound event in the mod namespace named after the key, with delays of 20 to 60
        // ticks and replacement enabled, so a change of area interrupts the current track.
        return MUSIC.computeIfAbsent(event, key -> new Music(
                Holder.direct(SoundEvent.createVariableRangeEvent(
                        ResourceLocation.fromNamespaceAndPath("anotherscape", key))),
                20, 60, true));
    }

    @SubscribeEvent
    public static void registerCommands(RegisterClientCommandsEvent event) {
        // Without arguments, the command reports status; every subcommand returns 1 on success and
        // 0 on failure.
        event.getDispatcher().register(Commands.literal("osrsmusic")
                .executes(context -> status())
                .then(Commands.literal("auto").executes(context -> {
                    manualTrack = null;
                    say("OSRS music now follows your area.");
                    return 1;
                }))
                .then(Commands.literal("play").then(Commands.argument("track", StringArgumentType.greedyString())
                        .suggests((context, builder) -> {
                            OsrsMusicCatalog catalog = OsrsMusicResources.catalog();
                            return SharedSuggestionProvider.suggest(catalog == null ? List.of()
                                    : catalog.tracks().values().stream()
                                    .map(OsrsMusicCatalog.Track::title).sorted().toList(), builder);
                        })
                        .executes(context -> play(StringArgumentType.getString(context, "track")))))
                .then(Commands.literal("list").executes(context -> list(""))
                        .then(Commands.argument("search", StringArgumentType.greedyString())
                                .executes(context -> list(StringArgumentType.getString(context, "search"))))));
    }

    /**
     * Accepts either a track id or a title, as resolved by findTrack.
     */
    private static int play(String name) {
        OsrsMusicCatalog catalog = OsrsMusicResources.catalog();
        OsrsMusicCatalog.Track track = catalog == null ? null : catalog.findTrack(name).orElse(null);
        if (track == null) {
            say("Unknown OSRS track. Use /osrsmusic list <search> or Tab to find a title.");
            return 0;
        }
        // Stores the id rather than the title; the next selectMusic call prefixes it with
        // music.track. and plays it.
        manualTrack = track.id();
        say("Playing " + track.title() + ". Use /osrsmusic auto to follow your area again.");
        return 1;
    }

    private static int list(String search) {
        OsrsMusicCatalog catalog = OsrsMusicResources.catalog();
        if (catalog == null) {
            say("The OSRS music catalog is unavailable.");
            return 0;
        }
        // An empty search matches every title, because contains("") is always true.
        String query = search.toLowerCase(Locale.ROOT);
        List<OsrsMusicCatalog.Track> matches = catalog.tracks().values().stream()
                .filter(track -> track.title().toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing(OsrsMusicCatalog.Track::title)).toList();
        // Shows the total count and at most 15 titles in alphabetical order; for example, 40
        // matches prints "40 tracks (first 15; ...)".
        say(matches.size() + " tracks" + (matches.size() > 15 ? " (first 15; add a search to narrow the list)" : "")
                + ": " + String.join(", ", matches.stream().limit(15).map(OsrsMusicCatalog.Track::title).toList()));
        say("Use /osrsmusic play <title> or /osrsmusic auto.");
        return 1;
    }

    private static int status() {
        OsrsMusicCatalog catalog = OsrsMusicResources.catalog();
        if (catalog == null) {
            say("The OSRS music catalog is unavailable.");
            return 0;
        }
        // The reported source follows the same priority as selection: the manual track, then the
        // current area name, then the game's default playlist.
        say("OSRS music: " + catalog.tracks().size() + " tracks. "
                + (manualTrack != null ? "Manual: " + catalog.tracks().get(manualTrack).title()
                : areaName != null ? "Area: " + areaName : "Automatic background playlist")
                + ". Use /osrsmusic list, play <title>, or auto.");
        return 1;
    }

    private static void say(String message) {
        // Adds the text to the local chat panel only; nothing is sent to the server.
        Minecraft.getInstance().gui.getChat().addMessage(Component.literal(message));
    }
}
