// Stand-in for WorldEdit's com.sk89q.worldedit.registry.state.Property: a block state property.
package com.sk89q.worldedit.registry.state;
public interface Property<T> {
}
