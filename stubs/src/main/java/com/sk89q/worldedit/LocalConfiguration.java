// Stand-in for com.sk89q.worldedit's com.sk89q.worldedit.LocalConfiguration: only what AnotherScape calls.
package com.sk89q.worldedit;

public class LocalConfiguration {
}
