// Stand-in for com.sk89q.worldedit.util's com.sk89q.worldedit.util.PropertiesConfiguration: only what AnotherScape calls.
package com.sk89q.worldedit.util;

public class PropertiesConfiguration {
}
