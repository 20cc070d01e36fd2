/*
 * Frees the Z key by unbinding the minimap's enlarge-map key mapping on any client tick where that
 * mapping is bound to keyboard Z. The mapping is found once by name and cached in static fields.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class MinimapKeyBindingCompat {
    private static final String XAERO_ENLARGE_MAP = "key_gui.xaero_enlarge_map";
    private static KeyMapping enlargeMap;
    /**
     * Set after the first search whether or not a mapping was found, so a mapping registered later
     * is never picked up, and a missing one costs nothing on later ticks.
     */
    private static boolean mappingLookupComplete;

    private MinimapKeyBindingCompat() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!mappingLookupComplete) {
            enlargeMap = Arrays.stream(minecraft.options.keyMappings)
                    .filter(mapping -> XAERO_ENLARGE_MAP.equals(mapping.getName()))
                    .findFirst()
                    .orElse(null);
            mappingLookupComplete = true;
        }
        // Unbind the minimap's enlarge key while it sits on Z
        if (enlargeMap == null || enlargeMap.getKey().getType() != InputConstants.Type.KEYSYM
                || enlargeMap.getKey().getValue() != InputConstants.KEY_Z) {
            return;
        }

        minecraft.options.setKey(enlargeMap, InputConstants.UNKNOWN);
        // Rebuilds the key-to-mapping lookup so the old Z entry stops triggering the enlarge
        // action.
        KeyMapping.resetMapping();
    }
}
