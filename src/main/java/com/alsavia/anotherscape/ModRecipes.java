/*
 * Registers one recipe serializer, for MagicWeaponRuneRepairRecipe, and exposes register to attach
 * it to the mod event bus.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.recipe.MagicWeaponRuneRepairRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipes {
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "anotherscape");

    /**
     * SimpleCraftingRecipeSerializer reads only the crafting book category, so recipe data naming
     * this serializer lists no ingredients. Matching and the result are decided by
     * MagicWeaponRuneRepairRecipe itself.
     */
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<MagicWeaponRuneRepairRecipe>> MAGIC_WEAPON_RUNE_REPAIR =
            SERIALIZERS.register("magic_weapon_rune_repair",
                    () -> new SimpleCraftingRecipeSerializer<>(MagicWeaponRuneRepairRecipe::new));

    private ModRecipes() {
    }

    /**
     * This must run before the registry event fires, or the holder never binds.
     */
    public static void register(final IEventBus modEventBus) {
        SERIALIZERS.register(modEventBus);
    }
}
