// Stand-in for com.mojang.math's com.mojang.math.Axis: only what AnotherScape calls.
package com.mojang.math;

public class Axis {
}
