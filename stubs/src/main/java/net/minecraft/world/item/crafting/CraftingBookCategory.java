// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory, read from a recipe file by its lower-case name.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.Locale;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;
    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.comapFlatMap(name -> Arrays.stream(values()).filter(c -> c.name().equalsIgnoreCase(name)).findFirst()
            .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown crafting category: " + name)), c -> c.name().toLowerCase(Locale.ROOT));
}
