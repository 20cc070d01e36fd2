// Stand-in for com.mojang.brigadier.arguments's com.mojang.brigadier.arguments.FloatArgumentType: only what AnotherScape calls.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
