/*
 * Defines a motionless, AI-less mob that marks a boss mechanic in the world. Its server tick first
 * runs PvmEncounterMechanics.tickObject, then rebuilds a synced cue label and category from the
 * shared persistent keys. Damage goes to hitObject and right-clicks go to interactObject. Four
 * synced values (block visual, cue text, cue kind and mesh asset) reach clients, and the visual
 * and mesh asset are also saved to NBT.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PvmMechanicEntity extends PathfinderMob {
    private static final EntityDataAccessor<BlockState> VISUAL =
        SynchedEntityData.defineId(PvmMechanicEntity.class, EntityDataSerializers.BLOCK_STATE);
    private static final EntityDataAccessor<String> CUE =
        SynchedEntityData.defineId(PvmMechanicEntity.class, EntityDataSerializers.STRING);
    // 0 objective, 1 danger, 2 safe zone, 3 cover.
    private static final EntityDataAccessor<Integer> CUE_KIND =
        SynchedEntityData.defineId(PvmMechanicEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> MESH_ASSET =
        SynchedEntityData.defineId(PvmMechanicEntity.class, EntityDataSerializers.STRING);

    public PvmMechanicEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Persistence is required so the object is not despawned by distance; its removal is left
        // to tickObject and hitObject.
        setNoAi(true); setNoGravity(true); setPersistenceRequired();
    }

    /**
     * Zero movement speed and full knockback resistance keep it in place.
     */
    public static AttributeSupplier.Builder attributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 20.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.0D).add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VISUAL, Blocks.COBWEB.defaultBlockState());
        builder.define(CUE, "");
        builder.define(CUE_KIND, 0);
        builder.define(MESH_ASSET, "");
    }
    public String cue() { return entityData.get(CUE); }
    public int cueKind() { return entityData.get(CUE_KIND); }
    public String meshAsset() { return entityData.get(MESH_ASSET); }
    public void meshAsset(String asset) { entityData.set(MESH_ASSET, asset); }
    public BlockState visual() { return entityData.get(VISUAL); }
    public void visual(BlockState state) { entityData.set(VISUAL, state); }
    @Override public void tick() {
        // Velocity is zeroed every tick so the object cannot drift.
        super.tick(); setDeltaMovement(0, 0, 0);
        if (!level().isClientSide()) {
            PvmEncounterMechanics.tickObject(this);
            // The cue is skipped when tickObject has just discarded the object.
            if (!isRemoved()) updateCue();
        }
    }

    /** Updates the synced cue label and countdown, and warns nearby players as a danger runs out. */
    private void updateCue() {
        var data = getPersistentData();
        String root = "anotherscape.pvm.";
        String kind = data.getString(root + "kind");
        // Shadow pillars show no cue at all.
        if (kind.equals("shadowPillar")) { entityData.set(CUE_KIND, 0); entityData.set(CUE, ""); return; }
        long now = level().getGameTime();
        long end = data.getLong(root + "end");
        // A web that has not landed counts down to landing, and an explosive with a detonate time
        // counts down to that instead of END.
        boolean pending = kind.equals("web") && now < data.getLong(root + "lands");
        if (pending) end = data.getLong(root + "lands");
        if (kind.equals("explosive") && data.getLong(root + "detonate") > 0) end = data.getLong(root + "detonate");

        // Kinds not listed are objectives, except a web that has not landed, which shows as
        // danger.
        int type = switch (kind) {
            case "acid", "acidTrail", "tentacle", "explosive", "crystalBomb" -> 1;
            case "pathfinder", "moonShield", "soloWard" -> 2;
            case "cover", "roarCover" -> 3;
            default -> pending ? 1 : 0;
        };
        String label = switch (type) {
            case 1 -> "DANGER"; case 2 -> "SAFE ZONE"; case 3 -> "COVER"; default -> "OBJECTIVE";
        };
        // Rounds up: 21 ticks left gives (21 + 19) / 20 = 2 seconds, and a past end gives 0.
        int seconds = (int) Math.max(0, (end - now + 19L) / 20L);
        int hits = data.getInt(root + "hits");
        // Remaining hits are only shown on objectives.
        String detail = type == 0 && hits > 0 && !kind.equals("soul") ? " | " + hits + " hits" : "";
        entityData.set(CUE_KIND, type);
        // The countdown is added only when 60 seconds or fewer remain.
        entityData.set(CUE, label + detail + (seconds <= 60 ? " | " + seconds + "s left" : ""));

        // Danger cues tick a warning sound to nearby players, at most once a second, in their last three seconds.
        if (tickCount % 20 == 1 && type == 1 && seconds <= 3) for (var player : ((ServerLevel) level()).players()) {
            if (player.distanceToSqr(this) > 16.0 * 16.0) continue;
            long sentAt = player.getPersistentData().getLong(root + "cueSound");
            if (now < sentAt || now - sentAt >= 20L) {
                player.getPersistentData().putLong(root + "cueSound", now);
                player.playNotifySound(SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.HOSTILE, .5F, 1.3F);
            }
        }
    }
    @Override public boolean hurt(DamageSource source, float amount) {
        // The client never accepts damage. super.hurt is never called, so health stays unchanged.
        return !level().isClientSide() && PvmEncounterMechanics.hitObject(this, source, amount);
    }
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return PvmEncounterMechanics.interactObject(this, player, hand);
    }
    @Override public boolean isPushable() { return false; }
    /**
     * Knockback is ignored so hits cannot move the object.
     */
    @Override public void knockback(double strength, double x, double z) {}
    @Override public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.put("PvmVisualState", NbtUtils.writeBlockState(visual()));
        compound.putString("PvmMeshAsset", meshAsset());
    }
    @Override public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Without a saved state, the cobweb default from defineSynchedData is kept.
        if (compound.contains("PvmVisualState")) visual(NbtUtils.readBlockState(
            level().holderLookup(Registries.BLOCK), compound.getCompound("PvmVisualState")));
        // A missing key reads as an empty string, the same as the synced default.
        meshAsset(compound.getString("PvmMeshAsset"));
    }
}
