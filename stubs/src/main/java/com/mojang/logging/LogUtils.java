// Stand-in for com.mojang.logging's com.mojang.logging.LogUtils: only what AnotherScape calls.
package com.mojang.logging;

public class LogUtils {
}
