// Stand-in for com.mojang.authlib's com.mojang.authlib.GameProfile: only what AnotherScape calls.
package com.mojang.authlib;

public class GameProfile {
}
