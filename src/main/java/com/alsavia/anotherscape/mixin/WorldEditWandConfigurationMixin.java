/*
 * Whenever WorldEdit's properties configuration loads, rewrites a wand item given as the wooden
 * axe, with or without the minecraft namespace, to anotherscape:worldedit_wand. Any other
 * configured wand is left unchanged.
 */
package com.alsavia.anotherscape.mixin;

import com.sk89q.worldedit.LocalConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.sk89q.worldedit.util.PropertiesConfiguration", remap = false)
abstract class WorldEditWandConfigurationMixin {
    /**
     * Checked at both HEAD and RETURN, covering the value before loading and the value after it.
     */
    @Inject(method = "load", at = {@At("HEAD"), @At("RETURN")}, remap = false)
    private void anotherscape$replaceWoodenAxeWand(CallbackInfo callback) {
        LocalConfiguration configuration = (LocalConfiguration) (Object) this;
        if ("minecraft:wooden_axe".equals(configuration.wandItem) || "wooden_axe".equals(configuration.wandItem)) {
            configuration.wandItem = "anotherscape:worldedit_wand";
        }
    }
}
