// Stand-in for com.mojang.brigadier.builder's com.mojang.brigadier.builder.LiteralArgumentBuilder: only what AnotherScape calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<A> {
}
