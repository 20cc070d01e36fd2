// Stand-in for WorldEdit's com.sk89q.worldedit.LocalConfiguration: only the field AnotherScape rewrites.
package com.sk89q.worldedit;
public abstract class LocalConfiguration {
    public String wandItem = "minecraft:wooden_axe";
}
