/*
 * Before a WorldEdit local session runs postLoad, a stored wand item naming the wooden axe, with
 * or without the minecraft namespace, is cleared to null. The session's wand is then flagged as
 * the default. Other stored wand items are left alone.
 */
package com.alsavia.anotherscape.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.sk89q.worldedit.LocalSession", remap = false)
abstract class WorldEditWandSessionMixin {
    @Shadow private String wandItem;
    @Shadow private Boolean wandItemDefault;

    @Inject(method = "postLoad", at = @At("HEAD"), remap = false)
    private void anotherscape$migrateWoodenAxeWand(CallbackInfo callback) {
        if ("minecraft:wooden_axe".equals(this.wandItem) || "wooden_axe".equals(this.wandItem)) {
            this.wandItem = null;
            this.wandItemDefault = true;
        }
    }
}
