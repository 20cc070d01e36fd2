/*
 * Persists one Motherlode machine state per server in overworld saved data: accumulated flow,
 * which of two wheels are broken, and a countdown to the next break. Callers advance it each step
 * and repair wheels by index, and both mark the data dirty so it is saved.
 */
package com.alsavia.anotherscape.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public final class MotherlodeMachineData extends SavedData {
    private static final Factory<MotherlodeMachineData> FACTORY = new Factory<>(
            MotherlodeMachineData::new, MotherlodeMachineData::load);

    long flow;
    int broken; // bit0: wheel one, bit1: wheel two
    int untilBreak = 80;

    public static MotherlodeMachineData get(net.minecraft.server.MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY,
                "anotherscape_motherlode_machine");
    }

    /**
     * Bad or missing values are clamped: negative flow becomes 0, only the two wheel bits survive,
     * and a missing countdown reads as 0 and becomes 1, so the next busy step breaks a wheel.
     */
    static MotherlodeMachineData load(CompoundTag tag, HolderLookup.Provider registries) {
        MotherlodeMachineData data = new MotherlodeMachineData();
        data.flow = Math.max(0, tag.getLong("Flow"));
        data.broken = tag.getInt("Broken") & 3;
        data.untilBreak = Math.max(1, tag.getInt("UntilBreak"));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("Flow", flow);
        tag.putInt("Broken", broken);
        tag.putInt("UntilBreak", untilBreak);
        return tag;
    }

    void advance(boolean busy, int nextBreak) {
        // Flow stops only when both wheels are broken; a single broken wheel still adds 20 per
        // call.
        if (broken != 3) flow += 20;
        if (busy && broken != 3 && --untilBreak <= 0) {
            // Breaks wheel one if it is intact, otherwise wheel two, so broken 0 becomes 1, and 1
            // or 2 becomes 3.
            broken |= (broken & 1) == 0 ? 1 : 2;
            untilBreak = nextBreak;
        }
        setDirty();
    }

    boolean repair(int wheel) {
        int bit = 1 << wheel;
        if ((broken & bit) == 0) return false;
        broken &= ~bit;
        setDirty();
        return true;
    }
}
