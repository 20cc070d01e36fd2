// Stand-in for the client half of the host's startup: posts the client registration events on the mod bus and builds the renderers.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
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

final class ClientStart {
    private ClientStart() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void post(IEventBus modBus) {
        Launcher.post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions(new EntityModelSet()));
        EntityRenderersEvent.RegisterRenderers renderers = Launcher.post(modBus, new EntityRenderersEvent.RegisterRenderers());
        Launcher.post(modBus, new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
        Launcher.post(modBus, new RegisterMenuScreensEvent());
        Launcher.post(modBus, new RegisterGuiLayersEvent());
        Launcher.post(modBus, new RegisterColorHandlersEvent.Block());
        Launcher.post(modBus, new RegisterColorHandlersEvent.Item());
        Launcher.post(modBus, new RegisterClientExtensionsEvent());
        Launcher.post(modBus, new RegisterClientReloadListenersEvent());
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
        Launcher.post(modBus, new FMLClientSetupEvent());
        Launcher.clientCommands = new CommandDispatcher<>();
        Launcher.post(NeoForge.EVENT_BUS, new RegisterClientCommandsEvent(Launcher.clientCommands));
    }

    /** The client's own command, run before any reaches the server; false when the client has no such command. */
    static boolean runClientCommand(ServerPlayer player, String command) {
        if (Launcher.clientCommands == null || Launcher.clientCommands.getRoot().getChild(command.split(" ")[0]) == null) return false;
        try {
            Launcher.clientCommands.execute(command, player.createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()));
        }
        return true;
    }

    /** The console player joins the client. */
    static void join(ServerPlayer player) {
    }

    /** One client tick after each server tick. */
    static void tick() {
    }

    /** What the client showed since the last report, printed after each console line. */
    static List<String> report() {
        return List.of();
    }
}
