/*
 * Builds a playable animation for an emote, starting from the tick the emote derives from the
 * elapsed time. For looping emotes, it copies the keyframes and marks the copy to loop back to
 * loopStartTick, ending one tick before loopEndTick; non-looping keyframes are used as given.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.emote.PlayerEmote;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public final class PlayerEmoteAnimations {
    private PlayerEmoteAnimations() {
    }

    public static KeyframeAnimationPlayer create(PlayerEmote emote, KeyframeAnimation keyframes, int elapsedTicks, boolean looping) {
        if (looping) {
            KeyframeAnimation.AnimationBuilder builder = keyframes.mutableCopy();
            builder.isLooped = true;
            builder.returnTick = emote.loopStartTick();
            builder.endTick = emote.loopEndTick() - 1;
            keyframes = builder.build();
        }
        int playbackTicks = emote.playbackTick(elapsedTicks, looping);
        return new KeyframeAnimationPlayer(keyframes, playbackTicks);
    }
}
