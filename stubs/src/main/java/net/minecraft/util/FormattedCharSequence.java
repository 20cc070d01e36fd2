// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only what AnotherScape calls.
package net.minecraft.util;

public class FormattedCharSequence {
}
