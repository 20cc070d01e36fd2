// Stand-in for com.mojang.serialization's com.mojang.serialization.MapCodec: only what AnotherScape calls.
package com.mojang.serialization;

public class MapCodec<A> {
}
