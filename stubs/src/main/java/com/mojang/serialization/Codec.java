// Stand-in for com.mojang.serialization's com.mojang.serialization.Codec: only what AnotherScape calls.
package com.mojang.serialization;

public class Codec<A> {
}
