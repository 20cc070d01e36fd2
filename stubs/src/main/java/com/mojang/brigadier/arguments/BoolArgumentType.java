// Stand-in for com.mojang.brigadier.arguments's com.mojang.brigadier.arguments.BoolArgumentType: only what AnotherScape calls.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
