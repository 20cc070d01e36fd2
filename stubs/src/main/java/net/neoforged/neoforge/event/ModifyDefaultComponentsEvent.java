// Stand-in for NeoForge's net.neoforged.neoforge.event.ModifyDefaultComponentsEvent: collects changes to items' default data components.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class ModifyDefaultComponentsEvent extends Event {
    private final Map<Item, DataComponentPatch.Builder> patches = new LinkedHashMap<>();
    /**
     * Patches are only collected in this map and nothing applies them to the item, unlike
     * NeoForge, where the event changes the item's default components.
     */
    public void modify(Item item, Consumer<DataComponentPatch.Builder> patch) { patch.accept(patches.computeIfAbsent(item, i -> DataComponentPatch.builder())); }
    public void modifyMatching(Predicate<? super Item> predicate, Consumer<DataComponentPatch.Builder> patch) {
        for (Item item : BuiltInRegistries.ITEM) if (predicate.test(item)) modify(item, patch);
    }
    public Map<Item, DataComponentPatch.Builder> getPatches() { return patches; }
}
