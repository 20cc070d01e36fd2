// Stand-in for com.mojang.brigadier.tree's com.mojang.brigadier.tree.LiteralCommandNode: only what AnotherScape calls.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<A> {
}
