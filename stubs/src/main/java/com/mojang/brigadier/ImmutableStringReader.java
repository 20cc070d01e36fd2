// Stand-in for Mojang's brigadier com.mojang.brigadier.ImmutableStringReader: read-only view of a command reader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
    String getRemaining();
    boolean canRead();
    char peek();
}
