// Stand-in for WorldEdit's com.sk89q.worldedit.world.block.BlockType: only what AnotherScape calls.
package com.sk89q.worldedit.world.block;
public class BlockType {
    private final String id;
    public BlockType(String id) {
        this.id = id;
    }
    public String id() {
        return id;
    }
}
