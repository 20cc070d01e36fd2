// Stand-in for Mojang's brigadier com.mojang.brigadier.LiteralMessage: a plain-text Message.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;
    public LiteralMessage(String string) { this.string = string; }
    public String getString() { return string; }
    @Override public String toString() { return string; }
}
