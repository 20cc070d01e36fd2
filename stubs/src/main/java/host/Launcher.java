// Stand-in for the host (NeoForge's mod loader and a dedicated server): starts AnotherScape as NeoForge would, then runs console lines as one player's commands.
package host;

import com.alsavia.anotherscape.AnotherScape;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    public static IEventBus modBus;
    public static MinecraftServer server;
    public static ServerPlayer player;
    public static RegisterPayloadHandlersEvent payloads;
    public static CommandDispatcher<CommandSourceStack> clientCommands;
    public static Dist side;
    private static int subscriberClasses;

    private Launcher() {}

    /** Usage: Launcher [client]. Reads commands from standard input, one a line. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 && args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            AbstractContainerMenu menu = player.containerMenu;
            Level level = player.level();
            Vec3 position = player.position();
            for (String told : run(player, line)) System.out.println(told);
            int before = player.getReceivedMessages().size();
            tick();
            for (String told : toldSince(player, before)) System.out.println(told);
            // What a client shows besides chat: a menu that opened, and a move to another level or place.
            if (player.containerMenu != menu && player.containerMenu != player.inventoryMenu) {
                System.out.println("[menu opened: " + BuiltInRegistries.MENU.getKey(player.containerMenu.getType()) + "]");
            }
            if (player.level() != level || !player.position().equals(position)) {
                System.out.printf("[moved to %s at %.1f, %.1f, %.1f]%n", player.level().dimension().location(), player.getX(), player.getY(), player.getZ());
            }
            if (side == Dist.CLIENT) ClientStart.report().forEach(System.out::println);
        }
        stop();
    }

    /** What the host does at startup: the mod, its subscribers, the startup events, a server and one player. */
    public static void start(Dist dist) {
        side = dist;
        net.neoforged.fml.loading.FMLEnvironment.dist = dist;
        // The game's bootstrap: vanilla content is registered before any mod.
        for (String vanilla : List.of("world.level.block.Blocks", "world.item.Items", "world.entity.EntityType", "world.effect.MobEffects",
                "world.item.alchemy.Potions", "world.item.crafting.RecipeSerializer", "sounds.SoundEvents", "core.particles.ParticleTypes", "core.component.DataComponents",
                "world.inventory.MenuType", "world.level.block.entity.BlockEntityType", "world.item.CreativeModeTabs",
                "world.item.enchantment.Enchantments")) {
            try {
                Class.forName("net.minecraft." + vanilla, true, Launcher.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        modBus = BusBuilder.builder().build();
        new AnotherScape(modBus);
        for (Class<?> subscriber : subscribers()) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            if (!Arrays.asList(annotation.value()).contains(dist)) continue;
            (annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
            subscriberClasses++;
        }
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(List.of(Registries.BLOCK, Registries.ITEM));
        BuiltInRegistries.registryKeys().filter(key -> !keys.contains(key)).forEach(keys::add);
        for (ResourceKey<? extends Registry<?>> key : keys) post(modBus, new RegisterEvent(key, BuiltInRegistries.getOrCreate(key)));
        post(modBus, new ModifyDefaultComponentsEvent()).getPatches()
                .forEach((item, patch) -> item.applyDefaultComponentPatch(patch.build()));
        EntityAttributeCreationEvent attributes = post(modBus, new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        RegisterSpawnPlacementsEvent placements = post(modBus, new RegisterSpawnPlacementsEvent());
        placements.getPlacements().forEach(Launcher::registerPlacement);
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            post(modBus, new BuildCreativeModeTabContentsEvent(tab.getKey()));
        }
        payloads = post(modBus, new RegisterPayloadHandlersEvent());
        post(modBus, new net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) ClientStart.post(modBus);
        // The server's data packs (the class path's data/ folders) are loaded before it is made.
        net.minecraft.server.WorldLoader.load();

        startServer();
    }

    /** What the host does each time a server starts: its levels load what was saved for them, and the console's player logs in. */
    public static void startServer() {
        // The stand-in server keeps its world files under run/, as a dedicated server does in its own folder.
        server = new MinecraftServer(Path.of("run"));
        post(NeoForge.EVENT_BUS, new ServerAboutToStartEvent(server));
        server.loadLevel();
        server.setPotionBrewing(post(NeoForge.EVENT_BUS, new RegisterBrewingRecipesEvent(new PotionBrewing.Builder())).getBuilder().build());
        post(NeoForge.EVENT_BUS, new ServerStartingEvent(server));
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        post(NeoForge.EVENT_BUS, new ServerStartedEvent(server));
        player = join("Player");
        if (side == Dist.CLIENT) ClientStart.join(player);
        int payloadCount = payloads.getRegistrars().stream().mapToInt(r -> r.getRegistrations().size()).sum();
        System.out.println("Registered: " + BuiltInRegistries.BLOCK.size() + " blocks, " + BuiltInRegistries.ITEM.size() + " items, "
                + BuiltInRegistries.ENTITY_TYPE.size() + " entity types, " + BuiltInRegistries.MENU.size() + " menus, "
                + payloadCount + " payloads, " + server.getCommands().getDispatcher().getRoot().getChildren().size() + " commands, "
                + (listenerCount(modBus) + listenerCount(NeoForge.EVENT_BUS)) + " listeners (" + subscriberClasses + " subscriber classes)");
    }

    /** Logs a player in. The console's player owns this stand-in server, as in a single-player world with cheats. */
    public static ServerPlayer join(String name) {
        ServerPlayer joined = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name), ClientInformation.createDefault());
        server.getPlayerList().op(joined.getGameProfile());
        server.getPlayerList().placeNewPlayer(null, joined, null);
        post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedInEvent(joined));
        return joined;
    }

    /**
     * Runs one console line as the player's command; returns what the player was told. The line `respawn` is the death
     * screen's Respawn button, sent by the client (or, with no client, straight to the player's connection); the player it
     * respawns is the console's from then on, and what that one was told follows.
     */
    public static List<String> run(ServerPlayer player, String line) {
        int before = player.getReceivedMessages().size();
        String command = line.startsWith("/") ? line.substring(1) : line;
        // The client runs its own commands before any reach the server.
        if (!ClientStart.runClientCommand(player, command)) {
            if (command.equals("respawn")) {
                player.connection.handleClientCommand(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
            } else {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            }
        }
        List<String> told = new ArrayList<>(toldSince(player, before));
        ServerPlayer respawned = player.connection.player;
        if (respawned != player) {
            if (Launcher.player == player) Launcher.player = respawned;
            told.addAll(toldSince(respawned, 0));
        }
        return told;
    }

    private static List<String> toldSince(ServerPlayer player, int before) {
        List<Component> told = player.getReceivedMessages();
        return told.subList(before, told.size()).stream().map(Component::getString).toList();
    }

    public static void tick() {
        // The server's tick posts the server, level, entity and player tick events and ticks every entity.
        server.tickServer();
        if (side == Dist.CLIENT) ClientStart.tick();
    }

    /** The host's stop: ServerStoppingEvent while the players are online, each player's connection closed (so it is logged out, saved and removed), every level saved, ServerStoppedEvent. */
    public static void stop() {
        if (side == Dist.CLIENT) ClientFrame.leave();
        post(NeoForge.EVENT_BUS, new ServerStoppingEvent(server));
        server.getPlayerList().removeAll();
        server.saveAllChunks(false, true, false);
        post(NeoForge.EVENT_BUS, new ServerStoppedEvent(server));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerPlacement(Object type, RegisterSpawnPlacementsEvent.Placement<?> placement) {
        SpawnPlacements.register((net.minecraft.world.entity.EntityType) type, placement.placementType(), placement.heightmap(),
                (SpawnPlacements.SpawnPredicate) placement.predicate());
    }

    /** The listeners the served bus holds, by the registered object. */
    @SuppressWarnings("unchecked")
    private static int listenerCount(IEventBus bus) {
        try {
            java.lang.reflect.Field field = bus.getClass().getDeclaredField("listeners");
            field.setAccessible(true);
            return ((Map<Object, List<?>>) field.get(bus)).values().stream().mapToInt(List::size).sum();
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    static <E extends Event> E post(IEventBus bus, E event) {
        bus.post(event);
        return event;
    }

    /** The classes of the mod that carry @EventBusSubscriber, found as NeoForge's scan finds them. */
    private static List<Class<?>> subscribers() {
        List<Class<?>> found = new ArrayList<>();
        try {
            Path root = Path.of(AnotherScape.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    if (!name.startsWith("com.alsavia.anotherscape.")) continue;
                    Class<?> type = Class.forName(name, false, Launcher.class.getClassLoader());
                    if (type.isAnnotationPresent(EventBusSubscriber.class)) found.add(type);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot scan the mod's classes", e);
        }
        return found;
    }
}
