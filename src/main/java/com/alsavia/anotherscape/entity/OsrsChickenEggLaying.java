/*
 * Runs a per-chicken egg countdown on the server for living, adult, non-pet chickens of the
 * generated chicken type, keeping the remaining ticks in the entity's persistent data, and drops a
 * marked egg item each time the count reaches zero.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.player.GroupIronmanDropRules;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class OsrsChickenEggLaying {
    /**
     * 24000 ticks, which is 20 minutes at the game's 20 ticks per second.
     */
    public static final int INTERVAL_TICKS = 20 * 60 * 20;
    public static final String TICKS_UNTIL_EGG_TAG = "AnotherscapeChickenEggTicks";

    private OsrsChickenEggLaying() {
    }

    public static void tick(OsrsNpcEntity chicken) {
        if (chicken.level().isClientSide()
                || chicken.getType() != OsrsGeneratedContent.CHICKEN.get()
                || !chicken.isAlive()
                || chicken.isBaby()
                || chicken.isPlayerPet()) {
            return;
        }

        CompoundTag data = chicken.getPersistentData();
        int remaining = data.getInt(TICKS_UNTIL_EGG_TAG);
        // A missing tag reads as 0, so a new chicken, like any out-of-range value, restarts at a
        // full interval and lays on its 24000th call.
        if (remaining <= 0 || remaining > INTERVAL_TICKS) {
            remaining = INTERVAL_TICKS;
        }
        remaining -= 1;
        if (remaining > 0) {
            data.putInt(TICKS_UNTIL_EGG_TAG, remaining);
            return;
        }

        // The counter is reset before the spawn attempt, so a failed spawn still waits a whole
        // interval.
        data.putInt(TICKS_UNTIL_EGG_TAG, INTERVAL_TICKS);
        ItemEntity egg = new ItemEntity(chicken.level(), chicken.getX(), chicken.getY() + 0.3D, chicken.getZ(), new ItemStack(Items.EGG));
        egg.setDefaultPickUpDelay();
        GroupIronmanDropRules.markNaturallyLaidEgg(egg);
        if (chicken.level().addFreshEntity(egg)) {
            // The pitch is 1.0 plus a random offset between -0.2 and 0.2.
            chicken.playSound(SoundEvents.CHICKEN_EGG, 1.0F, (chicken.getRandom().nextFloat() - chicken.getRandom().nextFloat()) * 0.2F + 1.0F);
        }
    }
}
