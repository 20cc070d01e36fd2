// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundClientCommandPacket: the client asks the server to respawn its dead player.
package net.minecraft.network.protocol.game;

public class ServerboundClientCommandPacket {
    public enum Action { PERFORM_RESPAWN }
    private final Action action;
    public ServerboundClientCommandPacket(Action action) { this.action = action; }
    public Action getAction() { return action; }
}
