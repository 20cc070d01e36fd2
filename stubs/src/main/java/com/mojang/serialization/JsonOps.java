// Stand-in for com.mojang.serialization's com.mojang.serialization.JsonOps: only what AnotherScape calls.
package com.mojang.serialization;

public class JsonOps {
}
