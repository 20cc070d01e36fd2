// Stand-in for the client host's game loop parts that show and play: the entities the server tells the client of,
// the music manager, the mouse, one frame (level stages, entities, hand, HUD, screen, toasts), logging in and out, and `look`.
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ClientFrame {
    /** Vanilla's game music, what the overworld plays when nothing else is chosen. */
    private static final Music GAME_MUSIC = new Music(Holder.direct(SoundEvent.createVariableRangeEvent(
            ResourceLocation.withDefaultNamespace("music.game"))), 12000, 24000, false);
    /** A dedicated server's default view distance, in blocks: entities are tracked no farther. */
    private static final int VIEW_DISTANCE = 10 * 16;
    private static SoundInstance music;
    private static String screenShown;
    private static List<String> levelText = List.of(), screenText = List.of(), hudText = List.of();
    private static double mouseX, mouseY;

    private ClientFrame() {}

    /** The login packet's part: the local player takes the server player's id and stands in the level, then LoggingIn. */
    static void join(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player.setId(player.getId());
        track(player);
        Launcher.post(NeoForge.EVENT_BUS, new ClientPlayerNetworkEvent.LoggingIn(minecraft.gameMode, minecraft.player));
    }

    /** Leaving the server, as the client's disconnect does: LoggingOut, then no level, player or connection. */
    public static void leave() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        Launcher.post(NeoForge.EVENT_BUS, new ClientPlayerNetworkEvent.LoggingOut(minecraft.gameMode, minecraft.player));
        minecraft.level = null;
        minecraft.player = null;
        minecraft.setConnection(null);
        music = null;
    }

    /**
     * The entity tracker's packets: the client level holds the local player and the entities the server has within
     * their tracking range of the player; another player is a remote player with its id, where the server has it.
     */
    static void track(ServerPlayer player) {
        ClientLevel level = Minecraft.getInstance().level;
        LocalPlayer local = Minecraft.getInstance().player;
        if (level.getEntity(local.getId()) != local) level.addEntity(local);
        Set<Entity> near = new HashSet<>();
        for (Entity entity : player.level().getAllEntities()) {
            double range = Math.min(entity.getType().clientTrackingRange() * 16, VIEW_DISTANCE);
            double dx = entity.getX() - player.getX(), dz = entity.getZ() - player.getZ();
            if (entity == player || dx * dx + dz * dz > range * range) continue;
            if (!(entity instanceof ServerPlayer other)) {
                near.add(entity);
                continue;
            }
            RemotePlayer remote = level.getEntity(other.getId()) instanceof RemotePlayer known ? known : new RemotePlayer(level, other.getGameProfile());
            remote.setId(other.getId());
            remote.moveTo(other.getX(), other.getY(), other.getZ(), other.getYRot(), other.getXRot());
            near.add(remote);
        }
        for (Entity entity : level.getAllEntities()) if (entity != local && !near.remove(entity)) level.removeEntity(entity);
        near.forEach(level::addEntity);
    }

    /** The music manager's tick: SelectMusicEvent picks from the situational music, and a choice that replaces starts at once. */
    static void tickMusic() {
        Minecraft minecraft = Minecraft.getInstance();
        Music situational = minecraft.screen != null && minecraft.screen.getBackgroundMusic() != null
                ? minecraft.screen.getBackgroundMusic() : GAME_MUSIC;
        Music selected = Launcher.post(NeoForge.EVENT_BUS, new SelectMusicEvent(situational, music)).getMusic();
        if (selected == null) {
            music = null;
            return;
        }
        ResourceLocation track = selected.getEvent().value().getLocation();
        if (music != null && !music.getLocation().equals(track) && selected.replaceCurrentMusic()) music = null;
        if (music == null) music = () -> track;
    }

    /** The mouse handler's move, on the GUI's scale: the open screen's mouseMoved, and where the frames render the mouse from then on. */
    public static void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.mouseMoved(x, y);
    }

    /** One frame: the level (when there is one), then the HUD, the open screen and the toasts; kept for `look`. */
    static void render() {
        Minecraft minecraft = Minecraft.getInstance();
        Launcher.post(NeoForge.EVENT_BUS, new RenderFrameEvent.Pre(DeltaTracker.ONE));
        minecraft.font.takeDrawn();
        if (minecraft.level != null && minecraft.player != null) renderLevel(minecraft, minecraft.player);
        levelText = minecraft.font.takeDrawn();
        GuiGraphics graphics = new GuiGraphics();
        minecraft.gui.render(graphics, DeltaTracker.ONE);
        int hudEnd = graphics.drawn().size();
        if (minecraft.screen != null) minecraft.screen.render(graphics, (int) mouseX, (int) mouseY, 1.0F);
        int screenEnd = graphics.drawn().size();
        minecraft.getToasts().render(graphics);
        List<String> drawn = graphics.drawn();
        screenShown = minecraft.screen == null ? null : minecraft.screen.getClass().getSimpleName();
        screenText = List.copyOf(drawn.subList(hudEnd, screenEnd));
        List<String> hud = new ArrayList<>(drawn.subList(0, hudEnd));
        hud.addAll(drawn.subList(screenEnd, drawn.size()));
        hudText = hud;
        Launcher.post(NeoForge.EVENT_BUS, new RenderFrameEvent.Post(DeltaTracker.ONE));
    }

    /** The level renderer's frame from the camera at the player's eyes: fog colour, each stage in order, entities, the hands. */
    private static void renderLevel(Minecraft minecraft, LocalPlayer player) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
        camera.setup(player, player.getEyePosition(1.0F), player.getXRot(), player.getYRot(), !firstPerson);
        minecraft.getEntityRenderDispatcher().prepare(camera);
        // The overworld's default fog colour.
        Launcher.post(NeoForge.EVENT_BUS, new ViewportEvent.ComputeFogColor(camera, 1.0F, minecraft.gameRenderer, 0.753F, 0.847F, 1.0F));
        PoseStack poseStack = new PoseStack();
        Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) minecraft.getWindow().getGuiScaledWidth()
                / minecraft.getWindow().getGuiScaledHeight(), 0.05F, minecraft.gameRenderer.getDepthFar());
        Frustum frustum = new Frustum();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(minecraft, camera, frustum, poseStack, buffers);
            Launcher.post(NeoForge.EVENT_BUS, new RenderLevelStageEvent(stage, minecraft.levelRenderer, poseStack, modelView, projection,
                    (int) minecraft.level.getGameTime(), DeltaTracker.ONE, camera, frustum, buffers));
        }
        if (firstPerson && !minecraft.options.hideGui) {
            for (InteractionHand hand : InteractionHand.values()) {
                float swing = hand == player.swingingArm ? player.getAttackAnim(1.0F) : 0.0F;
                Launcher.post(NeoForge.EVENT_BUS, new RenderHandEvent(hand, new PoseStack(), buffers, LightTexture.FULL_BRIGHT, 1.0F,
                        player.getXRot(), swing, 0.0F, player.getItemInHand(hand)));
            }
        }
    }

    /** Each entity of the level with a renderer that passes the frustum; the camera's own entity only when the camera is detached. */
    private static void renderEntities(Minecraft minecraft, Camera camera, Frustum frustum, PoseStack poseStack, MultiBufferSource buffers) {
        double x = camera.getPosition().x, y = camera.getPosition().y, z = camera.getPosition().z;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            if (!minecraft.getEntityRenderDispatcher().shouldRender(entity, frustum, x, y, z)) continue;
            minecraft.getEntityRenderDispatcher().render(entity, entity.getX() - x, entity.getY() - y, entity.getZ() - z, entity.getYRot(), 1.0F,
                    poseStack, buffers, LightTexture.FULL_BRIGHT);
        }
    }

    /** The console line `look`: what the last frame showed (the level's text, the open screen's, then the HUD's), then the music playing. */
    static void look(ServerPlayer player) {
        List<String> lines = new ArrayList<>();
        lines.add("Level:");
        levelText.forEach(text -> lines.add("  " + text));
        if (screenShown != null) {
            lines.add("Screen " + screenShown + ":");
            screenText.forEach(text -> lines.add("  " + text));
        }
        lines.add("HUD:");
        hudText.forEach(text -> lines.add("  " + text));
        lines.add("Music: " + (music == null ? "none" : music.getLocation()));
        lines.forEach(line -> player.sendSystemMessage(Component.literal(line)));
    }
}
