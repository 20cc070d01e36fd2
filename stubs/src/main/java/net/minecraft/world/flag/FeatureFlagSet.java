// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: the set of enabled features; every feature counts as enabled.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();
    private FeatureFlagSet() {}
    public static FeatureFlagSet of() { return EMPTY; }
    public boolean isEmpty() { return true; }
}
