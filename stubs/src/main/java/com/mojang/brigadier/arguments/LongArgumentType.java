// Stand-in for com.mojang.brigadier.arguments's com.mojang.brigadier.arguments.LongArgumentType: only what AnotherScape calls.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
