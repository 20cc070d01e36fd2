// Stand-in for the client half of the host: posts the client registration events on the mod bus, builds the renderers,
// loads the client resources, then acts as the console player's client: payloads both ways, ticks, frames, key presses,
// menu screens and the inventory screen, respawns, and what the client shows.
package host;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.lwjgl.glfw.GLFW;

public final class ClientStart {
    private static int delivered, chatShown;
    private static AbstractContainerMenu shownMenu;
    private static Screen reportedScreen;
    private static InputConstants.Key pressed;
    private static ServerPlayer followed;

    private ClientStart() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void post(IEventBus modBus) {
        Launcher.post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions(Minecraft.getInstance().getEntityModels()));
        EntityRenderersEvent.RegisterRenderers renderers = Launcher.post(modBus, new EntityRenderersEvent.RegisterRenderers());
        Launcher.post(modBus, new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
        Launcher.post(modBus, new RegisterMenuScreensEvent());
        Launcher.post(modBus, new RegisterGuiLayersEvent(Minecraft.getInstance().gui.layers()));
        Launcher.post(modBus, new RegisterColorHandlersEvent.Block());
        Launcher.post(modBus, new RegisterColorHandlersEvent.Item());
        Launcher.post(modBus, new RegisterClientExtensionsEvent());
        RegisterClientReloadListenersEvent reloadListeners = Launcher.post(modBus, new RegisterClientReloadListenersEvent());
        Launcher.post(modBus, new RegisterShadersEvent(null));
        Launcher.post(modBus, new ModelEvent.RegisterAdditional(new HashSet<>()));
        Launcher.post(modBus, new ModelEvent.ModifyBakingResult(new HashMap<>()));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        Map<EntityType<?>, EntityRenderer<?>> built = new HashMap<>();
        renderers.entityRenderers.forEach((type, provider) -> built.put(type, ((EntityRendererProvider) provider).create(context)));
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context();
        renderers.blockEntityRenderers.values().forEach(provider -> ((BlockEntityRendererProvider) provider).create(blockContext));
        Map<PlayerSkin.Model, EntityRenderer<?>> skins = new HashMap<>();
        skins.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        skins.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        Launcher.post(modBus, new EntityRenderersEvent.AddLayers(built, skins, context));
        Minecraft.getInstance().getEntityRenderDispatcher().setRenderers(built, skins);
        Launcher.post(modBus, new FMLClientSetupEvent());
        Launcher.clientCommands = new CommandDispatcher<>();
        Launcher.post(NeoForge.EVENT_BUS, new RegisterClientCommandsEvent(Launcher.clientCommands));
        // The client's first resource load: the resource packs are the class path's assets/.
        Minecraft.getInstance().setResourceManager(ResourceManager.classpath("assets"));
        reloadListeners.getListeners().forEach(listener -> listener.onResourceManagerReload(Minecraft.getInstance().getResourceManager()));
    }

    /** The client's own command, run before any reaches the server; false when the client has no such command. */
    static boolean runClientCommand(ServerPlayer player, String command) {
        if (command.startsWith("key ")) return pressKey(player, command.substring(4).trim());
        if (command.equals("look")) {
            ClientFrame.look(player);
            return true;
        }
        if (command.equals("respawn") && Launcher.side == Dist.CLIENT) {
            Minecraft.getInstance().player.respawn();
            return true;
        }
        if (Launcher.clientCommands == null || Launcher.clientCommands.getRoot().getChild(command.split(" ")[0]) == null) return false;
        try {
            Launcher.clientCommands.execute(command, player.createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()));
        }
        return true;
    }

    /** A key pressed as the keyboard handler does: the open screen takes it, else the key mappings bound to it. */
    private static boolean pressKey(ServerPlayer player, String name) {
        int code = name.equalsIgnoreCase("escape") ? GLFW.GLFW_KEY_ESCAPE
                : name.length() == 1 && Character.isLetterOrDigit(name.charAt(0)) ? Character.toUpperCase(name.charAt(0)) : -1;
        if (code < 0) {
            player.sendSystemMessage(Component.literal("Unknown key: " + name + " (a letter, a digit or escape)"));
            return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            // With a screen open the key goes to the screen only; a letter or digit is also typed into it.
            minecraft.screen.keyPressed(code, 0, 0);
            if (code != GLFW.GLFW_KEY_ESCAPE && minecraft.screen != null) minecraft.screen.charTyped(Character.toLowerCase(name.charAt(0)), 0);
            return true;
        }
        pressed = InputConstants.Type.KEYSYM.getOrCreate(code);
        KeyMapping.set(pressed, true);
        KeyMapping.click(pressed);
        return true;
    }

    /** The console player joins the client: its connection, level and local player, then the payloads already sent to it. */
    public static void join(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = new ClientPacketListener(payload -> handle(payload, PayloadRegistrar.Direction.TO_SERVER, player.connection.player), player.connection);
        Launcher.payloads.getRegistrars().forEach(registrar -> registrar.getRegistrations().forEach(r -> connection.addChannel(r.type().id())));
        minecraft.setConnection(connection);
        minecraft.level = new ClientLevel(player.level().dimension(), player.getServer().registryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile(), connection);
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, connection);
        ClientFrame.join(player);
        follow(player);
        deliver(player);
    }

    /** One client tick after each server tick: the payloads received, the client tick, the server's menu, then one frame. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ServerPlayer player = Launcher.player;
        if (minecraft.player == null || player == null) return;
        follow(player);
        minecraft.getConnection().handlePlayerInfoUpdate(player.getServer().getPlayerList().getPlayers());
        ClientFrame.track(player);
        deliver(player);
        Launcher.post(NeoForge.EVENT_BUS, new ClientTickEvent.Pre());
        minecraft.level.tickTime();
        // The stand-in's client and server share one process: the screen shows the server's own menu.
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != player.inventoryMenu && menu != shownMenu) {
            MenuScreens.create((net.minecraft.world.inventory.MenuType) menu.getType(), minecraft, menu, minecraft.player.getInventory(), player.menuTitle);
        } else if (menu == player.inventoryMenu && minecraft.screen instanceof MenuAccess<?> access && access.getMenu() == shownMenu) {
            minecraft.player.clientSideCloseContainer();
        }
        shownMenu = menu;
        if (minecraft.screen != null) minecraft.screen.tick();
        else handleKeybinds(minecraft);
        minecraft.player.tick();
        ClientFrame.tickMusic();
        Launcher.post(NeoForge.EVENT_BUS, new ClientTickEvent.Post());
        if (pressed != null) KeyMapping.set(pressed, false);
        pressed = null;
        ClientFrame.render();
    }

    /** The game's own key mappings, with no screen open: the inventory key opens the player's inventory screen. */
    private static void handleKeybinds(Minecraft minecraft) {
        while (minecraft.options.keyInventory.consumeClick()) minecraft.setScreen(new InventoryScreen(minecraft.player));
    }

    /**
     * The local player stands where the server has the console player, in a client level of its dimension. When the server
     * has respawned that player, the respawn packet's part comes first: no screen, and a new local player with the old one's id.
     */
    private static void follow(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        if (followed != null && followed != player) {
            LocalPlayer old = minecraft.player;
            minecraft.setScreen(null);
            minecraft.level.removeEntity(old);
            minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile(), old.connection);
            minecraft.player.setId(old.getId());
            minecraft.level.addEntity(minecraft.player);
        }
        followed = player;
        if (minecraft.level.dimension() != player.level().dimension()) {
            minecraft.level = new ClientLevel(player.level().dimension(), player.getServer().registryAccess());
            minecraft.player.setLevel(minecraft.level);
        }
        minecraft.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        mirror(player, minecraft.player);
    }

    /** As the host's sync does: the server's inventory, hands and armour (changed stacks copied), XP, effects, vehicle and game mode. */
    private static void mirror(ServerPlayer player, LocalPlayer local) {
        Inventory from = player.getInventory(), to = local.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            if (!ItemStack.matches(from.getItem(slot), to.getItem(slot))) to.setItem(slot, from.getItem(slot).copy());
        }
        to.selected = from.selected;
        local.experienceLevel = player.experienceLevel;
        local.experienceProgress = player.experienceProgress;
        local.totalExperience = player.totalExperience;
        local.getActiveEffectsMap().clear();
        player.getActiveEffects().forEach(effect -> local.forceAddEffect(new MobEffectInstance(effect), null));
        local.setVehicle(player.getVehicle());
        Minecraft.getInstance().gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
    }

    /** Hands the payloads the server sent to the player since the last call to their client handlers, in order. */
    private static void deliver(ServerPlayer player) {
        List<CustomPacketPayload> sent = player.connection.sent;
        while (delivered < sent.size()) handle(sent.get(delivered++), PayloadRegistrar.Direction.TO_CLIENT, Minecraft.getInstance().player);
    }

    /** A payload crosses the connection: written and read by its registered codec, then given to its registered handler. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(CustomPacketPayload payload, PayloadRegistrar.Direction direction, Player receiver) {
        for (PayloadRegistrar registrar : Launcher.payloads.getRegistrars()) {
            for (PayloadRegistrar.Registration registration : registrar.getRegistrations()) {
                if (!registration.type().equals(payload.type()) || registration.direction() != direction) continue;
                RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), receiver.level().registryAccess());
                registration.codec().encode(buffer, payload);
                CustomPacketPayload decoded = (CustomPacketPayload) registration.codec().decode(buffer);
                // As the game's connection does, a payload its codec does not read to the end is refused.
                if (buffer.isReadable()) throw new IllegalStateException(buffer.readableBytes() + " bytes left unread of " + payload.type().id());
                registration.handler().handle(decoded, new IPayloadContext() {
                    @Override public Player player() { return receiver; }
                    @Override public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
                });
                return;
            }
        }
        throw new IllegalStateException("No " + direction + " registration for payload " + payload.type().id());
    }

    /** What the client showed since the last report, printed after each console line: its chat, then the open screen. */
    public static List<String> report() {
        Minecraft minecraft = Minecraft.getInstance();
        List<String> lines = new ArrayList<>();
        List<Component> chat = minecraft.gui.getChat().getMessages();
        while (chatShown < chat.size()) lines.add(chat.get(chatShown++).getString());
        if (minecraft.screen != null) lines.add("Open screen: " + minecraft.screen.getClass().getSimpleName());
        else if (reportedScreen != null) lines.add("Screen closed");
        reportedScreen = minecraft.screen;
        return lines;
    }
}
