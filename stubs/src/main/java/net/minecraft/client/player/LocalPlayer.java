// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player this client controls, with its
// connection.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) { super(level, profile); this.connection = connection; }
    @Override public boolean isLocalPlayer() { return true; }
}
