// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: records the menu button clicks sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class MultiPlayerGameMode {
    public final List<int[]> sentButtonClicks = new ArrayList<>();
    public void handleInventoryButtonClick(int containerId, int buttonId) { sentButtonClicks.add(new int[] {containerId, buttonId}); }
}
