// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: per-level data with a dirty flag, saved as NBT into its .dat file when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(SavedData.class);
    private boolean dirty;
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);
    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
    // The file holds the saved tag under "data" and the game's DataVersion, gzip'd.
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag tag = new CompoundTag();
        tag.put("data", save(new CompoundTag(), registries));
        tag.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        try {
            Files.createDirectories(file.toPath().getParent());
            NbtIo.writeCompressed(tag, file.toPath());
        } catch (IOException e) {
            LOGGER.error("Could not save data {}", this, e);
        }
        setDirty(false);
    }
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {}
}
