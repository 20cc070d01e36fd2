// Stand-in for com.mojang.serialization.codecs's com.mojang.serialization.codecs.RecordCodecBuilder: only what AnotherScape calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
