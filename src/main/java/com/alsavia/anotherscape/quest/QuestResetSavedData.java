/*
 * Keeps one persisted reset counter per server in the overworld's data storage. beginReset raises
 * the counter and marks it for saving. epoch() reads the current value.
 */
package com.alsavia.anotherscape.quest;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class QuestResetSavedData extends SavedData {
    private static final String DATA_NAME = "anotherscape_quest_resets";
    private static final Factory<QuestResetSavedData> FACTORY =
            new Factory<>(QuestResetSavedData::new, QuestResetSavedData::load);

    private long epoch;

    static QuestResetSavedData get(MinecraftServer server) {
        // Loads the stored data if it exists and otherwise builds a new one with epoch 0. Because
        // it always uses the overworld, every caller shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static QuestResetSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        QuestResetSavedData data = new QuestResetSavedData();
        // A missing tag reads as 0, and a negative stored value is clamped up to 0, so epoch never
        // starts below zero.
        data.epoch = Math.max(0, root.getLong("Epoch"));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        root.putLong("Epoch", epoch);
        return root;
    }

    long epoch() {
        return epoch;
    }

    long beginReset() {
        // Stops at Long.MAX_VALUE so the counter cannot wrap to a negative value.
        if (epoch == Long.MAX_VALUE) {
            throw new IllegalStateException("Quest reset epoch is exhausted");
        }
        epoch++;
        // Without setDirty the new value would not be written by save. For example, epoch 3
        // becomes 4, is marked dirty, and 4 is returned.
        setDirty();
        return epoch;
    }
}
