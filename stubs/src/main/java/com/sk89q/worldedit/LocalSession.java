// Stand-in for com.sk89q.worldedit's com.sk89q.worldedit.LocalSession: only what AnotherScape calls.
package com.sk89q.worldedit;

public class LocalSession {
}
