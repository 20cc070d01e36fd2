// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data by name, read from <data folder>/<name>.dat when first asked for, and written back there by save() when changed.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;
    // Each server level makes its storage over its folder of the world.
    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) set(name, data = factory.constructor().get());
        return data;
    }
    // A name's file is read once: the data under "data" through the factory's deserializer; a missing or unreadable file gives null.
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        if (!cache.containsKey(name)) cache.put(name, read(factory, name));
        return (T) cache.get(name);
    }
    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        File file = dataFile(name);
        if (!file.exists()) return null;
        try {
            return factory.deserializer().apply(NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap()).getCompound("data"), registries);
        } catch (Exception e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }
    public void set(String name, SavedData data) { cache.put(name, data); }
    public void save() { cache.forEach((name, data) -> { if (data != null) data.save(dataFile(name), registries); }); }
    private File dataFile(String name) { return new File(dataFolder, name + ".dat"); }
}
