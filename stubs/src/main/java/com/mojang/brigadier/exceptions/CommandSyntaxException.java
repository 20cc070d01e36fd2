// Stand-in for com.mojang.brigadier.exceptions's com.mojang.brigadier.exceptions.CommandSyntaxException: only what AnotherScape calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
