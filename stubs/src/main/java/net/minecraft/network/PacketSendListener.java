// Stand-in for Minecraft's net.minecraft.network.PacketSendListener: told when a packet was sent.
package net.minecraft.network;

public interface PacketSendListener {
    static PacketSendListener thenRun(Runnable action) {
        return new PacketSendListener() { @Override public void onSuccess() { action.run(); } };
    }
    default void onSuccess() {}
    default void onFailure() {}
}
