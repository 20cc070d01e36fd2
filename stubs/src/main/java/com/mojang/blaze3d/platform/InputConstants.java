// Stand-in for com.mojang.blaze3d.platform's com.mojang.blaze3d.platform.InputConstants: only what AnotherScape calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
