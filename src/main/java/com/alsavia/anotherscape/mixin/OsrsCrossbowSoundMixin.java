/*
 * Replaces the vanilla crossbow shot sound with OSRS audio on this mod's crossbows. The redirect
 * intercepts the playSound call inside shootProjectile, which runs once per projectile. Items
 * OsrsCombatSounds recognises get the OSRS ranged shot through playRangedShot, or silence. Every
 * other crossbow replays the original call with its original arguments.
 */
package com.alsavia.anotherscape.mixin;

import com.alsavia.anotherscape.OsrsCombatSounds;
import com.alsavia.anotherscape.item.AcbSpecCrossbowItem;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(CrossbowItem.class)
abstract class OsrsCrossbowSoundMixin {
    @Redirect(
            method = "shootProjectile",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;playSound(Lnet/minecraft/world/entity/player/Player;DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V")
    )
    private void anotherscape$shootSound(Level level,
                                         Player excluded,
                                         double x,
                                         double y,
                                         double z,
                                         SoundEvent sound,
                                         SoundSource source,
                                         float volume,
                                         float pitch,
                                         LivingEntity shooter,
                                         Projectile projectile,
                                         int index,
                                         float velocity,
                                         float inaccuracy,
                                         float angle,
                                         LivingEntity target) {
        // this is the CrossbowItem the call runs on, including subclasses; the cast through Object
        // is needed because the mixin class does not extend Item.
        Item weapon = (Item) (Object) this;
        // A new one-item stack is built from the item type alone, so the check and the sound
        // depend on the item, not on the component data of the stack the shooter holds.
        ItemStack stack = new ItemStack(weapon);
        if (OsrsCombatSounds.isAnotherScapeItem(stack)) {
            // Only the first projectile plays OSRS audio.
            // The ACB special crossbow plays no shot sound here.
            if (index == 0 && !(weapon instanceof AcbSpecCrossbowItem)) {
                OsrsCombatSounds.playRangedShot(level, shooter, stack);
            }
            // Returning here means the vanilla sound never plays for recognised items, so later
            // projectiles and the ACB crossbow fire silently in this call.
            return;
        }

        // Unrecognised crossbows get exactly the call the redirect replaced.
        level.playSound(excluded, x, y, z, sound, source, volume, pitch);
    }
}
