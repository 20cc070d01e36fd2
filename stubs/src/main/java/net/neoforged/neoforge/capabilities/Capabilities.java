// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: the capability keys the mod asks for.
package net.neoforged.neoforge.capabilities;

import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {}
    public static final class ItemHandler {
        private ItemHandler() {}
        public static final ItemCapability<IItemHandler, Void> ITEM = ItemCapability.createVoid("item_handler", IItemHandler.class);
    }
}
