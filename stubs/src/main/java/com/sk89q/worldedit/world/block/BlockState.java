// Stand-in for com.sk89q.worldedit.world.block's com.sk89q.worldedit.world.block.BlockState: only what AnotherScape calls.
package com.sk89q.worldedit.world.block;

public class BlockState {
}
