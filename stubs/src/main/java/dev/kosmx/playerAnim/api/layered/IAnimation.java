// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.IAnimation: only what AnotherScape calls.
package dev.kosmx.playerAnim.api.layered;
public interface IAnimation {
    boolean isActive();
}
