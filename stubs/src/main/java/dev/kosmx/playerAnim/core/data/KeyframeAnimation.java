// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.data.KeyframeAnimation: the timing of a keyframe animation.
package dev.kosmx.playerAnim.core.data;
import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
public final class KeyframeAnimation implements IPlayable {
    public final int endTick;
    public final int returnTick;
    public final boolean isLooped;
    public KeyframeAnimation(int endTick, int returnTick, boolean isLooped) {
        this.endTick = endTick;
        this.returnTick = returnTick;
        this.isLooped = isLooped;
    }
    public AnimationBuilder mutableCopy() {
        AnimationBuilder builder = new AnimationBuilder();
        builder.endTick = endTick;
        builder.returnTick = returnTick;
        builder.isLooped = isLooped;
        return builder;
    }
    @Override
    public IAnimation playAnimation() {
        return new KeyframeAnimationPlayer(this, 0);
    }
    public static final class AnimationBuilder {
        public int endTick;
        public int returnTick;
        public boolean isLooped;
        public KeyframeAnimation build() {
            return new KeyframeAnimation(endTick, returnTick, isLooped);
        }
    }
}
