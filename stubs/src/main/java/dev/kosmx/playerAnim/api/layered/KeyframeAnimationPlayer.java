// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer: plays keyframes from a tick; ticks are not advanced here (no renderer).
package dev.kosmx.playerAnim.api.layered;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
public class KeyframeAnimationPlayer implements IActualAnimation<KeyframeAnimationPlayer> {
    private final KeyframeAnimation data;
    private final int currentTick;
    private FirstPersonMode firstPersonMode;
    public KeyframeAnimationPlayer(KeyframeAnimation data, int startTick) {
        this.data = data;
        this.currentTick = startTick;
    }
    @Override
    public boolean isActive() {
        // The tick is fixed, so a player started at 0 with endTick 20 reports active however long
        // it plays.
        return data.isLooped || currentTick <= data.endTick;
    }
    @Override
    public KeyframeAnimationPlayer setFirstPersonMode(FirstPersonMode mode) {
        this.firstPersonMode = mode;
        return this;
    }
}
