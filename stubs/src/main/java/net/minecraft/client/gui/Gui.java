// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the in-game overlay; holds the chat.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    public ChatComponent getChat() { return chat; }
}
