// Stand-in for Minecraft's net.minecraft.world.entity.Display: a display entity that keeps its display fields as saved data.
package net.minecraft.world.entity;

import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private static final Set<String> ENTITY_KEYS = Set.of("Pos", "Motion", "Rotation", "FallDistance", "Fire", "Air", "OnGround", "Invulnerable", "UUID", "CustomName", "CustomNameVisible", "Silent", "NoGravity", "Glowing", "Tags", "NeoForgeData", "id");
    private CompoundTag displayData = new CompoundTag();
    protected Display(EntityType<?> type, Level level) { super(type, level); noPhysics = true; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public CompoundTag displayData() { return displayData; }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { for (String key : displayData.getAllKeys()) tag.put(key, displayData.get(key).copy()); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        displayData = new CompoundTag();
        // Keeps every key outside the base entity's set as raw data, where the game decodes only
        // its known display fields and drops the rest.
        for (String key : tag.getAllKeys()) if (!ENTITY_KEYS.contains(key)) displayData.put(key, tag.get(key).copy());
    }
    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
}
