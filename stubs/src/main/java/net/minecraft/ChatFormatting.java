// Stand-in for Minecraft's net.minecraft.ChatFormatting: the chat colours and styles with their codes.
package net.minecraft;

import net.minecraft.util.StringRepresentable;

public enum ChatFormatting implements StringRepresentable {
    BLACK("black", '0', 0x000000), DARK_BLUE("dark_blue", '1', 0x0000AA), DARK_GREEN("dark_green", '2', 0x00AA00),
    DARK_AQUA("dark_aqua", '3', 0x00AAAA), DARK_RED("dark_red", '4', 0xAA0000), DARK_PURPLE("dark_purple", '5', 0xAA00AA),
    GOLD("gold", '6', 0xFFAA00), GRAY("gray", '7', 0xAAAAAA), DARK_GRAY("dark_gray", '8', 0x555555), BLUE("blue", '9', 0x5555FF),
    GREEN("green", 'a', 0x55FF55), AQUA("aqua", 'b', 0x55FFFF), RED("red", 'c', 0xFF5555), LIGHT_PURPLE("light_purple", 'd', 0xFF55FF),
    YELLOW("yellow", 'e', 0xFFFF55), WHITE("white", 'f', 0xFFFFFF),
    OBFUSCATED("obfuscated", 'k', null), BOLD("bold", 'l', null), STRIKETHROUGH("strikethrough", 'm', null),
    UNDERLINE("underline", 'n', null), ITALIC("italic", 'o', null), RESET("reset", 'r', null);
    public static final char PREFIX_CODE = '\u00a7';
    private final String name;
    private final char code;
    private final Integer color;
    ChatFormatting(String name, char code, Integer color) { this.name = name; this.code = code; this.color = color; }
    public char getChar() { return code; }
    public String getName() { return name; }
    public Integer getColor() { return color; }
    public boolean isColor() { return color != null; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return "" + PREFIX_CODE + code; }
    public static ChatFormatting getByName(String name) {
        if (name == null) return null;
        // This stub turns spaces into underscores and ignores case, so "darkblue" gives null,
        // while Minecraft strips every character outside a to z from both names first and so
        // matches it.
        for (ChatFormatting f : values()) if (f.name.equalsIgnoreCase(name.replace(" ", "_"))) return f;
        return null;
    }
}
