/*
 * Extends the vanilla brewing stand with Herblore state and hooks. createMenu records the opening
 * player, and serverTick's brewability test is handed to HerbloreBrewing.mayBrew. A completed
 * doBrew calls HerbloreBrewing.onBrewCompleted, and the end of each serverTick clears the active
 * session once brewTime is zero or less. Brewer identity and the active session persist through
 * NBT, while the warning and brewed-slot flags live only in memory. Static hooks reach these
 * fields through HerbloreBrewingStandAccess, which this mixin implements on the block entity.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.herblore.HerbloreBrewing;
import com.alsavia.anotherscape.herblore.HerbloreBrewingStandAccess;

import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BrewingStandBlockEntity.class)
abstract class BrewingStandBlockEntityMixin implements HerbloreBrewingStandAccess {
    /**
     * NBT key for the last player to open the stand, saved whatever the brewing state.
     */
    @Unique
    private static final String ANOTHERSCAPE_BREWER_TAG = "AnotherScapeHerbloreBrewer";

    /**
     * The active-session keys are written only while brewTime is positive and are read back only
     * as a pair.
     */
    @Unique
    private static final String ANOTHERSCAPE_ACTIVE_BREWER_TAG = "AnotherScapeHerbloreActiveBrewer";

    @Unique
    private static final String ANOTHERSCAPE_ACTIVE_LEVEL_TAG = "AnotherScapeHerbloreActiveLevel";

    @Shadow
    int brewTime;

    /**
     * Set each time a player opens the menu, so the stand keeps the last opener.
     */
    @Unique
    @Nullable
    private UUID anotherscape$brewer;

    /**
     * Player whose brew is running; null when no session is active.
     */
    @Unique
    @Nullable
    private UUID anotherscape$activeBrewer;

    /**
     * Held within 1 to 99 by the setter and the loader; 1 is the reset value whenever a session
     * ends.
     */
    @Unique
    private int anotherscape$activeHerbloreLevel = 1;

    @Unique
    @Nullable
    private String anotherscape$blockedPotionWarning;

    /**
     * Three flags, reset to all false on load and never saved; callers read and replace them only
     * through copying accessors.
     */
    @Unique
    private boolean[] anotherscape$brewedSlots = new boolean[3];

    @Inject(method = "createMenu", at = @At("HEAD"))
    private void anotherscape$captureBrewer(int containerId,
                                            Inventory inventory,
                                            CallbackInfoReturnable<AbstractContainerMenu> callback) {
        // Opening the menu mid-brew changes only the brewer. A second player who opens it does not
        // replace the running brew's active brewer or level.
        this.anotherscape$brewer = inventory.player.getUUID();
        if (this.brewTime <= 0) {
            this.anotherscape$activeBrewer = null;
            this.anotherscape$activeHerbloreLevel = 1;
        }
        // Any pending blocked-potion warning is dropped each time the menu opens.
        this.anotherscape$blockedPotionWarning = null;
    }

    @Redirect(method = "serverTick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/entity/BrewingStandBlockEntity;isBrewable(Lnet/minecraft/world/item/alchemy/PotionBrewing;Lnet/minecraft/core/NonNullList;)Z"))
    private static boolean anotherscape$checkHerbloreLevel(PotionBrewing potionBrewing,
                                                           NonNullList<ItemStack> items,
                                                           Level level,
                                                           BlockPos pos,
                                                           BlockState state,
                                                           BrewingStandBlockEntity brewingStand) {
        // The extra parameters are serverTick's own arguments captured by the redirect, so mayBrew
        // sees the stand and its level rather than only the items.
        return HerbloreBrewing.mayBrew(potionBrewing, items, level, brewingStand);
    }

    @Inject(method = "doBrew",
            at = @At(value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/event/EventHooks;onPotionBrewed(Lnet/minecraft/core/NonNullList;)V",
                    shift = At.Shift.AFTER))
    private static void anotherscape$awardHerbloreExperience(Level level,
                                                             BlockPos pos,
                                                             NonNullList<ItemStack> items,
                                                             CallbackInfo callback) {
        // doBrew is static and receives only the position, so the stand is looked up again; if the
        // block entity there is not a brewing stand, no completion step runs.
        if (level.getBlockEntity(pos) instanceof BrewingStandBlockEntity brewingStand) {
            HerbloreBrewing.onBrewCompleted(level, brewingStand, items);
        }
    }

    @Inject(method = "serverTick", at = @At("RETURN"))
    private static void anotherscape$finishBrewSession(Level level,
                                                       BlockPos pos,
                                                       BlockState state,
                                                       BrewingStandBlockEntity brewingStand,
                                                       CallbackInfo callback) {
        HerbloreBrewingStandAccess access = (HerbloreBrewingStandAccess) brewingStand;
        // Runs after every server tick, so a session is cleared on the first tick its brewTime is
        // zero or less.
        if (access.anotherscape$getBrewTime() <= 0) {
            access.anotherscape$setActiveBrewer(null);
            access.anotherscape$setActiveHerbloreLevel(1);
        }
    }

    /**
     * Injected at TAIL so the vanilla load has already set brewTime, which the session check below
     * depends on.
     */
    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void anotherscape$loadBrewer(CompoundTag tag,
                                         HolderLookup.Provider registries,
                                         CallbackInfo callback) {
        this.anotherscape$brewer = tag.hasUUID(ANOTHERSCAPE_BREWER_TAG)
                ? tag.getUUID(ANOTHERSCAPE_BREWER_TAG)
                : null;
        this.anotherscape$activeBrewer = tag.hasUUID(ANOTHERSCAPE_ACTIVE_BREWER_TAG)
                ? tag.getUUID(ANOTHERSCAPE_ACTIVE_BREWER_TAG)
                : null;
        // The session survives a load only with a stored brewer, a running brew and a stored
        // level; a stored level of 150 comes back as 99, and 0 comes back as 1.
        if (this.anotherscape$activeBrewer == null || this.brewTime <= 0
                || !tag.contains(ANOTHERSCAPE_ACTIVE_LEVEL_TAG)) {
            this.anotherscape$activeBrewer = null;
            this.anotherscape$activeHerbloreLevel = 1;
        } else {
            this.anotherscape$activeHerbloreLevel = Math.clamp(
                    tag.getInt(ANOTHERSCAPE_ACTIVE_LEVEL_TAG), 1, 99);
        }
        // Warning and slot flags are not persisted, so every load starts them empty.
        this.anotherscape$blockedPotionWarning = null;
        this.anotherscape$brewedSlots = new boolean[3];
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void anotherscape$saveBrewer(CompoundTag tag,
                                         HolderLookup.Provider registries,
                                         CallbackInfo callback) {
        // Absent values are removed rather than skipped, so a tag reused from an earlier save
        // keeps no stale brewer.
        if (this.anotherscape$brewer != null) {
            tag.putUUID(ANOTHERSCAPE_BREWER_TAG, this.anotherscape$brewer);
        } else {
            tag.remove(ANOTHERSCAPE_BREWER_TAG);
        }
        // Saved only while brewing, matching the load rule that discards the session when brewTime
        // is not positive.
        if (this.anotherscape$activeBrewer != null && this.brewTime > 0) {
            tag.putUUID(ANOTHERSCAPE_ACTIVE_BREWER_TAG,
                    this.anotherscape$activeBrewer);
            tag.putInt(ANOTHERSCAPE_ACTIVE_LEVEL_TAG,
                    this.anotherscape$activeHerbloreLevel);
        } else {
            tag.remove(ANOTHERSCAPE_ACTIVE_BREWER_TAG);
            tag.remove(ANOTHERSCAPE_ACTIVE_LEVEL_TAG);
        }
    }

    @Override
    @Nullable
    public UUID anotherscape$getBrewer() {
        return this.anotherscape$brewer;
    }

    @Override
    public void anotherscape$setBrewer(@Nullable UUID brewer) {
        this.anotherscape$brewer = brewer;
    }

    @Override
    @Nullable
    public UUID anotherscape$getActiveBrewer() {
        return this.anotherscape$activeBrewer;
    }

    @Override
    public void anotherscape$setActiveBrewer(@Nullable UUID brewer) {
        this.anotherscape$activeBrewer = brewer;
    }

    @Override
    public int anotherscape$getActiveHerbloreLevel() {
        return this.anotherscape$activeHerbloreLevel;
    }

    @Override
    public void anotherscape$setActiveHerbloreLevel(int level) {
        // Out-of-range levels are pinned, for example 0 to 1 and 120 to 99.
        this.anotherscape$activeHerbloreLevel = Math.clamp(
                level, 1, 99);
    }

    @Override
    @Nullable
    public String anotherscape$getBlockedPotionWarning() {
        return this.anotherscape$blockedPotionWarning;
    }

    @Override
    public void anotherscape$setBlockedPotionWarning(@Nullable String potionId) {
        this.anotherscape$blockedPotionWarning = potionId;
    }

    @Override
    public boolean[] anotherscape$getBrewedSlots() {
        // Both accessors copy, so edits to a returned array take effect only after being passed
        // back to the setter. The setter keeps the given array's length rather than forcing three.
        return Arrays.copyOf(this.anotherscape$brewedSlots,
                this.anotherscape$brewedSlots.length);
    }

    @Override
    public void anotherscape$setBrewedSlots(boolean[] brewedSlots) {
        this.anotherscape$brewedSlots = Arrays.copyOf(
                brewedSlots, brewedSlots.length);
    }

    @Override
    public int anotherscape$getBrewTime() {
        // Exposes the shadowed vanilla counter to static hooks that hold only the block entity.
        return this.brewTime;
    }
}
