// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: an animal with an owner and a sitting order.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable private UUID ownerUUID;
    private boolean tame, orderedToSit;
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    @Nullable @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(@Nullable UUID uuid) { this.ownerUUID = uuid; }
    @Nullable @Override public LivingEntity getOwner() {
        if (ownerUUID == null || !(level() instanceof ServerLevel server)) return null;
        return server.getEntity(ownerUUID) instanceof LivingEntity living ? living : null;
    }
    public boolean isOwnedBy(LivingEntity entity) { return entity.getUUID().equals(ownerUUID); }
    /**
     * The second argument is ignored; the game runs taming side effects when it is true.
     */
    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }
    /**
     * The game also awards the tame-animal stat and advancement trigger to server players.
     */
    public void tame(Player player) { setTame(true, true); setOwnerUUID(player.getUUID()); }
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); if (ownerUUID != null) tag.putUUID("Owner", ownerUUID); tag.putBoolean("Sitting", orderedToSit); }
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null; tame = ownerUUID != null; orderedToSit = tag.getBoolean("Sitting"); }
}
