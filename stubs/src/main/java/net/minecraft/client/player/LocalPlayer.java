// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player this client controls, with its
// connection; what it is told goes to the client's chat. It rides the vehicle the server has it ride without joining
// that entity's passengers (the client is shown the server's own entities), opens no menu itself, closes its
// menu on both sides, and asks the server to respawn it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private Entity riding;
    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) { super(level, profile); this.connection = connection; }
    @Override public boolean isLocalPlayer() { return true; }
    @Override public void sendSystemMessage(Component message) { Minecraft.getInstance().gui.getChat().addMessage(message); }
    /** The stand-in has no action bar: its messages go to the chat as well. */
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message); }
    @Override public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    /** The close packet, then the client's own side of closing. */
    @Override public void closeContainer() {
        connection.serverConnection.handleContainerClose(containerMenu.containerId);
        clientSideCloseContainer();
    }
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        Minecraft.getInstance().setScreen(null);
    }
    /** The death screen's Respawn button: the respawn request to the server. */
    @Override public void respawn() {
        connection.serverConnection.handleClientCommand(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }
    public void setVehicle(Entity vehicle) { riding = vehicle; }
    @Override public Entity getVehicle() { return riding; }
    @Override public boolean isPassenger() { return riding != null; }
    @Override public Entity getRootVehicle() { return riding == null ? this : riding.getRootVehicle(); }
}
