// Stand-in for Minecraft's net.minecraft.client.KeyMapping: keeps its key, category and down/click state.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name, category;
    private final KeyConflictContext context;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;
    public KeyMapping(String name, int keyCode, String category) { this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category); }
    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name; this.context = context; this.category = category;
        this.defaultKey = this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    public boolean matches(int keyCode, int scanCode) {
        return keyCode == -1 ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }
    public Component getTranslatedKeyMessage() { return Component.literal(key.getName()); }
    /**
     * This does nothing in this stub, because click and set scan every mapping by its current key,
     * while Minecraft rebuilds its key lookup table in this call.
     */
    public static void resetMapping() { }
    public static void click(InputConstants.Key key) { for (KeyMapping m : ALL) if (m.key.equals(key)) m.clickCount++; }
    public static void set(InputConstants.Key key, boolean down) { for (KeyMapping m : ALL) if (m.key.equals(key)) m.setDown(down); }
}
