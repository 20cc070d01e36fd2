// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.IPlayable: an animation that can be played.
package dev.kosmx.playerAnim.api;
import dev.kosmx.playerAnim.api.layered.IAnimation;
public interface IPlayable {
    IAnimation playAnimation();
}
