// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode: only what AnotherScape uses.
package dev.kosmx.playerAnim.api.firstPerson;
public enum FirstPersonMode {
    DISABLED
}
