// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton holding player, level, screen,
// options, font and window size (the game directory is run/, where the stand-in server keeps its world); setScreen keeps and initialises the screen, startAttack takes the attack key. Nothing is drawn.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final File gameDirectory = new File("run");
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final Window window = new Window(427, 240);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final ToastComponent toasts = new ToastComponent(this);
    private ResourceManager resourceManager;
    private ClientPacketListener connection;
    private boolean paused;
    public static Minecraft getInstance() { return INSTANCE; }
    public void setScreen(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(this.screen, screen);
            if (NeoForge.EVENT_BUS.post(opening).isCanceled()) return;
            screen = opening.getNewScreen();
        }
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
    // The attack key pressed at what the player looks at (hitResult; null is nothing): a block starts a dig; at nothing NeoForge's LeftClickEmpty
    // is posted and the main hand swings. Hitting an entity is not rebuilt.
    public boolean startAttack() {
        if (hitResult instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) return gameMode.startDestroyBlock(block.getBlockPos(), block.getDirection());
        if (hitResult != null && hitResult.getType() != HitResult.Type.MISS) return false;
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(player));
        player.resetAttackStrengthTicker();
        player.swing(InteractionHand.MAIN_HAND);
        return false;
    }
    public Window getWindow() { return window; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public MobEffectTextureManager getMobEffectTextures() { return mobEffectTextures; }
    public ToastComponent getToasts() { return toasts; }
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) { return modelManager.getAtlas(atlas)::getSprite; }
    /**
     * This is never true in this stub, since nothing sets paused.
     */
    public boolean isPaused() { return paused; }
    /**
     * This runs the task at once on the calling thread, while Minecraft queues it for the client
     * thread when called from another thread.
     */
    public void execute(Runnable task) { task.run(); }
    public static boolean renderNames() { return !INSTANCE.options.hideGui; }
}
