// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player this client controls, with its
// connection; what it is told goes to the client's chat.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) { super(level, profile); this.connection = connection; }
    @Override public boolean isLocalPlayer() { return true; }
    @Override public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.getChat().addMessage(message); }
    /** The stand-in has no action bar: its messages go to the chat as well. */
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message); }
}
