// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: keeps the chat lines added.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    public void addMessage(Component message) { messages.add(message); }
    public List<Component> getMessages() { return messages; }
}
