// Stand-in for com.sk89q.worldedit.registry.state's com.sk89q.worldedit.registry.state.Property: only what AnotherScape calls.
package com.sk89q.worldedit.registry.state;

public class Property<A> {
}
