/*
 * Handles client-side emote playback and emote input. Key presses and wheel choices send start or
 * stop requests to the server. Server states arrive through accept, which plays the emote on the
 * player's ModifierLayer at the given tick offset, or parks it in PENDING until that player
 * appears in the level. Each client tick drains key clicks, retries pending states, drops
 * animations that ended or whose player vanished, and lets movement or attack input stop the local
 * emote. The local player's camera switches to third person while an emote runs and is restored
 * from cameraBeforeEmote afterwards.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.emote.EmoteInputReleaseGate;
import com.alsavia.anotherscape.emote.PlayerEmote;
import com.alsavia.anotherscape.emote.PlayerEmoteRequestPayload;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IActualAnimation;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class PlayerEmoteClient {
    /**
     * Priority given to the emote layer when its factory is registered in setupAnimationLayer.
     */
    private static final int ANIMATION_PRIORITY = 1_000;
    /**
     * Game ticks a state for an unloaded player stays in PENDING; at 20 ticks per second this is 5
     * seconds.
     */
    private static final int PENDING_STATE_LIFETIME_TICKS = 100;
    private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("anotherscape", "player_emote_layer");
    private static final String CATEGORY = "key.categories.anotherscape.emotes";
    /**
     * Unbound by default; it starts lastSelectedEmote, or stops the local emote if one is running
     * or a start is in flight.
     */
    private static final KeyMapping QUICK_EMOTE = new KeyMapping(
        "key.anotherscape.party_dance",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        InputConstants.UNKNOWN.getValue(),
        CATEGORY
    );
    private static final KeyMapping EMOTE_WHEEL = new KeyMapping(
        "key.anotherscape.emote_wheel",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_G,
        CATEGORY
    );
    private static final KeyMapping SYNC_NEARBY_EMOTE = new KeyMapping(
        "key.anotherscape.sync_nearby_emote",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_H,
        CATEGORY
    );

    /**
     * Layers this client is animating, keyed by player UUID; removeFinishedAnimations drops
     * entries whose layer went inactive or whose player left the level.
     */
    private static final Map<UUID, ActiveClientEmote> ACTIVE = new HashMap<>();
    /**
     * States for players not yet found in the level, stamped with the game time they arrived so
     * their elapsed ticks can be advanced when replayed.
     */
    private static final Map<UUID, PendingClientEmote> PENDING = new HashMap<>();
    private static final EmoteInputReleaseGate CANCEL_INPUT_GATE = new EmoteInputReleaseGate();
    /**
     * Non-null exactly while the local emote has taken over the camera, so the quick key and the
     * cancel check use it as "local emote running".
     */
    private static CameraType cameraBeforeEmote;
    private static PlayerEmote lastSelectedEmote = PlayerEmote.PARTY_DANCE;
    /**
     * Set when a start request is sent and cleared once a server state for the local player is
     * applied, so a second quick-key press before the reply becomes a stop.
     */
    private static boolean startRequested;
    /**
     * While set, all three emote keys are ignored until the server's state clears it.
     */
    private static boolean stopRequested;
    /**
     * Sent with every start request.
     */
    private static boolean loopSelected;
    private static boolean frontViewSelected;

    private PlayerEmoteClient() {
    }

    /**
     * Gives every player an empty ModifierLayer under LAYER_ID; emoteLayer can only find a layer
     * once this factory is registered.
     */
    public static void setupAnimationLayer() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER_ID, ANIMATION_PRIORITY, player -> new ModifierLayer<>());
    }

    public static void registerKeyMapping(RegisterKeyMappingsEvent event) {
        event.register(QUICK_EMOTE);
        event.register(EMOTE_WHEEL);
        event.register(SYNC_NEARBY_EMOTE);
    }

    /**
     * Applies one server emote state. A null, blank or unknown id, or an emote already finished at
     * elapsedTicks, counts as a stop.
     */
    public static void accept(UUID playerId, String emoteId, int elapsedTicks, boolean looping) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        PlayerEmote emote = emoteId == null || emoteId.isBlank() ? null : PlayerEmote.byId(emoteId).orElse(null);
        if (emote == null || emote.isFinished(elapsedTicks, looping)) {
            PENDING.remove(playerId);
            stopLoadedPlayer(playerId);
            return;
        }

        AbstractClientPlayer player = findPlayer(playerId);
        if (player == null) {
            // Replaces any earlier pending state for this player, so only the newest is replayed.
            PENDING.put(playerId, new PendingClientEmote(emote, elapsedTicks, minecraft.level.getGameTime(), looping));
            return;
        }

        PENDING.remove(playerId);
        play(player, emote, elapsedTicks, looping);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            resetClientState(minecraft);
            return;
        }

        // Clicks are drained in loops so queued presses do not carry into later ticks; presses
        // made while a screen is open or a stop is pending are consumed and discarded.
        while (EMOTE_WHEEL.consumeClick()) {
            if (minecraft.screen != null || stopRequested) continue;
            minecraft.setScreen(new EmoteWheelScreen());
        }

        while (QUICK_EMOTE.consumeClick()) {
            if (minecraft.screen != null || stopRequested) continue;
            // Toggle: with no local emote and no start in flight this starts; otherwise it stops.
            if (cameraBeforeEmote == null && !startRequested) {
                requestStart(lastSelectedEmote, false);
            } else {
                requestStop();
            }
        }

        while (SYNC_NEARBY_EMOTE.consumeClick()) {
            if (minecraft.screen != null || stopRequested) continue;
            // Always sends a start, even while an emote is already running.
            requestStart(lastSelectedEmote, true);
        }

        resolvePendingStates(minecraft.level.getGameTime());
        removeFinishedAnimations();

        // Movement or attack input cancels the local player's running emote.
        if (cameraBeforeEmote != null && !stopRequested && minecraft.screen == null) {
            boolean cancelInputDown = emoteCancelInput(minecraft);
            // The gate was primed in play with the input state at emote start; shouldCancel judges
            // the current state against it.
            if (CANCEL_INPUT_GATE.shouldCancel(cancelInputDown)) {
                requestStop();
            }
        }
    }

    /**
     * Looks up the animation "anotherscape:<emote id>". Keyframe animations are built by
     * PlayerEmoteAnimations.create to start at elapsedTicks and honour looping; any other playable
     * starts from its beginning.
     */
    private static void play(AbstractClientPlayer player, PlayerEmote emote, int elapsedTicks, boolean looping) {
        ModifierLayer<IAnimation> layer = emoteLayer(player);
        if (layer == null) return;

        ResourceLocation animationId = ResourceLocation.fromNamespaceAndPath("anotherscape", emote.id());
        IPlayable playable = PlayerAnimationRegistry.getAnimation(animationId);
        if (playable == null) {
            AnotherScape.LOGGER.error("Missing player emote animation {}", animationId);
            return;
        }

        IAnimation animation = playable instanceof KeyframeAnimation keyframes
            ? PlayerEmoteAnimations.create(emote, keyframes, elapsedTicks, looping)
            : playable.playAnimation();
        ((IActualAnimation<?>) animation).setFirstPersonMode(FirstPersonMode.DISABLED);
        layer.setAnimation(animation);
        ACTIVE.put(player.getUUID(), new ActiveClientEmote(emote, layer));

        Minecraft minecraft = Minecraft.getInstance();
        // Only the local player's emote touches request flags, the camera and the cancel gate.
        if (minecraft.player != null && minecraft.player.getUUID().equals(player.getUUID())) {
            startRequested = false;
            stopRequested = false;
            // Kept from the first start only, so replaying while already emoting does not store
            // the third-person view as the camera to return to.
            if (cameraBeforeEmote == null) cameraBeforeEmote = minecraft.options.getCameraType();
            minecraft.options.setCameraType(selectedCameraType());
            CANCEL_INPUT_GATE.begin(emoteCancelInput(minecraft));
        }
    }

    /**
     * Clears the tracked layer, or, if the player is untracked, the layer found on the loaded
     * player. For the local player it also resets request flags, the gate and the camera.
     */
    private static void stopLoadedPlayer(UUID playerId) {
        ActiveClientEmote active = ACTIVE.remove(playerId);
        if (active != null) {
            active.layer().setAnimation(null);
        } else {
            AbstractClientPlayer player = findPlayer(playerId);
            ModifierLayer<IAnimation> layer = player == null ? null : emoteLayer(player);
            if (layer != null) layer.setAnimation(null);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.getUUID().equals(playerId)) {
            startRequested = false;
            stopRequested = false;
            CANCEL_INPUT_GATE.reset();
            restoreCamera(minecraft);
        }
    }

    /**
     * Age is ticks since arrival, clamped at 0 if game time went backwards. For example,
     * elapsedTicks 40 received at time 1000 and resolved at 1010 plays from tick 50. States are
     * dropped once finished at that point or older than 100 ticks; otherwise they wait while the
     * player is missing.
     */
    private static void resolvePendingStates(long gameTime) {
        Iterator<Map.Entry<UUID, PendingClientEmote>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingClientEmote> entry = iterator.next();
            PendingClientEmote pending = entry.getValue();
            int pendingAge = (int) Math.max(0L, gameTime - pending.receivedGameTime());
            int elapsed = pending.elapsedTicks() + pendingAge;

            if (pending.emote().isFinished(elapsed, pending.looping()) || pendingAge > PENDING_STATE_LIFETIME_TICKS) {
                iterator.remove();
                continue;
            }

            AbstractClientPlayer player = findPlayer(entry.getKey());
            if (player == null) continue;
            // Removed through the iterator because the map is being iterated.
            iterator.remove();
            play(player, pending.emote(), elapsed, pending.looping());
        }
    }

    /**
     * Removing a local entry restores the camera and clears request flags, so an emote that ends
     * by itself leaves the player in their earlier view.
     */
    private static void removeFinishedAnimations() {
        Iterator<Map.Entry<UUID, ActiveClientEmote>> iterator = ACTIVE.entrySet().iterator();
        Minecraft minecraft = Minecraft.getInstance();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveClientEmote> entry = iterator.next();
            if (entry.getValue().layer().isActive() && findPlayer(entry.getKey()) != null) continue;
            iterator.remove();
            if (minecraft.player != null && minecraft.player.getUUID().equals(entry.getKey())) {
                startRequested = false;
                stopRequested = false;
                restoreCamera(minecraft);
            }
        }
    }

    /**
     * True while any movement, jump, sneak, attack or use key is held.
     */
    private static boolean emoteCancelInput(Minecraft minecraft) {
        return minecraft.options.keyUp.isDown()
            || minecraft.options.keyDown.isDown()
            || minecraft.options.keyLeft.isDown()
            || minecraft.options.keyRight.isDown()
            || minecraft.options.keyJump.isDown()
            || minecraft.options.keyShift.isDown()
            || minecraft.options.keyAttack.isDown()
            || minecraft.options.keyUse.isDown();
    }

    /**
     * Sends an empty emote id; the keys stay blocked until a server state or a reset clears
     * stopRequested.
     */
    private static void requestStop() {
        stopRequested = true;
        PacketDistributor.sendToServer(new PlayerEmoteRequestPayload("", false, false), new CustomPacketPayload[0]);
    }

    /**
     * Also remembers the choice, so the quick and sync keys reuse it.
     */
    static void selectFromWheel(PlayerEmote emote) {
        if (emote == null) return;
        lastSelectedEmote = emote;
        requestStart(emote, false);
    }

    static void stopFromWheel() {
        requestStop();
    }

    static boolean isLoopSelected() {
        return loopSelected;
    }

    static void toggleLoopSelected() {
        loopSelected = !loopSelected;
    }

    static boolean isFrontViewSelected() {
        return frontViewSelected;
    }

    static void toggleFrontViewSelected() {
        frontViewSelected = !frontViewSelected;
        // Applied at once when an emote is running; otherwise it takes effect at the next start.
        if (cameraBeforeEmote != null) Minecraft.getInstance().options.setCameraType(selectedCameraType());
    }

    private static CameraType selectedCameraType() {
        return frontViewSelected ? CameraType.THIRD_PERSON_FRONT : CameraType.THIRD_PERSON_BACK;
    }

    /**
     * Checks a key event against the wheel binding, whatever key it is rebound to.
     */
    static boolean matchesWheelKey(int keyCode, int scanCode) {
        return EMOTE_WHEEL.matches(keyCode, scanCode);
    }

    private static void requestStart(PlayerEmote emote, boolean syncWithNearby) {
        startRequested = true;
        stopRequested = false;
        // Carries the emote id, whether to sync with nearby players, and the current loop choice.
        PacketDistributor.sendToServer(new PlayerEmoteRequestPayload(emote.id(), syncWithNearby, loopSelected), new CustomPacketPayload[0]);
    }

    /**
     * Runs on every tick without a player or level, so repeats must be harmless: restoreCamera
     * only changes the camera when cameraBeforeEmote is set.
     */
    private static void resetClientState(Minecraft minecraft) {
        ACTIVE.values().forEach(active -> active.layer().setAnimation(null));
        ACTIVE.clear();
        PENDING.clear();
        startRequested = false;
        stopRequested = false;
        CANCEL_INPUT_GATE.reset();
        restoreCamera(minecraft);
    }

    private static void restoreCamera(Minecraft minecraft) {
        if (cameraBeforeEmote != null) minecraft.options.setCameraType(cameraBeforeEmote);
        cameraBeforeEmote = null;
    }

    private static AbstractClientPlayer findPlayer(UUID playerId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return null;
        // Players that are not AbstractClientPlayer are treated as not loaded.
        return minecraft.level.getPlayerByUUID(playerId) instanceof AbstractClientPlayer player ? player : null;
    }

    private static ModifierLayer<IAnimation> emoteLayer(AbstractClientPlayer player) {
        IAnimation animation = PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER_ID);
        // The factory from setupAnimationLayer makes a ModifierLayer here, so the cast holds; any
        // other data under LAYER_ID yields null.
        return animation instanceof ModifierLayer<?> layer ? (ModifierLayer<IAnimation>) layer : null;
    }

    private record ActiveClientEmote(PlayerEmote emote, ModifierLayer<IAnimation> layer) {
    }

    /**
     * Snapshot of a state received for an unloaded player; receivedGameTime lets
     * resolvePendingStates add the ticks spent waiting.
     */
    private record PendingClientEmote(
        PlayerEmote emote,
        int elapsedTicks,
        long receivedGameTime,
        boolean looping
    ) {
    }
}
