// Stand-in for com.mojang.brigadier's com.mojang.brigadier.CommandDispatcher: only what AnotherScape calls.
package com.mojang.brigadier;

public class CommandDispatcher<A> {
}
