// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: an orb holding experience points, awarded in vanilla's orb sizes.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value;
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public ExperienceOrb(Level level, double x, double y, double z, int value) { this(EntityType.EXPERIENCE_ORB, level); setPos(x, y, z); this.value = value; }
    public int getValue() { return value; }
    // Experience given out as orbs of the largest sizes that fit.
    public static void award(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 pos, int amount) {
        while (amount > 0) {
            int value = 1;
            for (int size : new int[] {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3}) if (amount >= size) { value = size; break; }
            amount -= value;
            // Vanilla first tries merging into a nearby orb; here each is new.
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, value));
        }
    }
    /**
     * Vanilla also honours the pickup delay and Mending; this stub doesn't.
     */
    @Override public void playerTouch(Player player) { if (!level().isClientSide) { player.giveExperiencePoints(value); discard(); } }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Value", (short) value); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { value = tag.getShort("Value"); }
}
