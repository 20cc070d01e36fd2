// Stand-in for Mojang's brigadier com.mojang.brigadier.Message: text shown to the command's sender.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
