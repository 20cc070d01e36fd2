// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: the loaded advancements by id (none ship with the stand-in).
package net.minecraft.server;

import java.util.*;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
}
