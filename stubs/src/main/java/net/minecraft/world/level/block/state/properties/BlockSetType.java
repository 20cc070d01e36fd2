// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockSetType: a named door/button material set.
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name, boolean canOpenByHand) {
    public boolean canOpenByWindCharge() { return canOpenByHand; }
    public static final BlockSetType IRON = new BlockSetType("iron", false), OAK = new BlockSetType("oak", true), STONE = new BlockSetType("stone", true);
}
