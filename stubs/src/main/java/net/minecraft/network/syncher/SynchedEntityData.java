// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only what AnotherScape calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
