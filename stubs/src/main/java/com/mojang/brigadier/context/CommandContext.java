// Stand-in for com.mojang.brigadier.context's com.mojang.brigadier.context.CommandContext: only what AnotherScape calls.
package com.mojang.brigadier.context;

public class CommandContext<A> {
}
