// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.IActualAnimation: only what AnotherScape calls.
package dev.kosmx.playerAnim.api.layered;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
public interface IActualAnimation<T extends IActualAnimation<T>> extends IAnimation {
    T setFirstPersonMode(FirstPersonMode mode);
}
