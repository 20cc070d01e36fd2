// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: key kinds and GLFW key codes, no device.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE, KEY_TAB = GLFW.GLFW_KEY_TAB, KEY_RETURN = GLFW.GLFW_KEY_ENTER,
            KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER, KEY_K = GLFW.GLFW_KEY_K, KEY_Z = GLFW.GLFW_KEY_Z;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        public Key getOrCreate(int value) { return new Key(this, value); }
    }
    public static final class Key {
        private final Type type;
        private final int value;
        Key(Type type, int value) { this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        /**
         * Names here are the lower-case type, a dot and the number, unlike Minecraft's translation
         * keys such as key.keyboard.k.
         */
        public String getName() { return type.name().toLowerCase() + "." + value; }
        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }
        @Override public int hashCode() { return type.hashCode() * 31 + value; }
    }
    public static Key getKey(int keyCode, int scanCode) { return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode); }
}
