// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateParser: reads and writes "namespace:block[property=value,...]".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private BlockStateParser() {}
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        int end = text.indexOf('[');
        if (end < 0) end = text.indexOf('{');
        String id = (end < 0 ? text : text.substring(0, end)).trim();
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) throw new SimpleCommandExceptionType(new LiteralMessage("Invalid block id: " + id)).create();
        Holder.Reference<Block> block = blocks.get(ResourceKey.create(Registries.BLOCK, location))
                .orElseThrow(() -> new SimpleCommandExceptionType(new LiteralMessage("Unknown block type '" + id + "'")).create());
        BlockState state = block.value().defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new java.util.LinkedHashMap<>();
        int open = text.indexOf('['), close = text.indexOf(']');
        if (open >= 0 && close > open) {
            for (String pair : text.substring(open + 1, close).split(",")) {
                String[] kv = pair.split("=", 2);
                // Pairs without '=' are skipped and a repeated property simply overwrites the
                // earlier value; Minecraft rejects both with an error.
                if (kv.length != 2) continue;
                Property<?> property = block.value().getStateDefinition().getProperty(kv[0].trim());
                if (property == null) throw new SimpleCommandExceptionType(new LiteralMessage("Block " + id + " does not have property '" + kv[0].trim() + "'")).create();
                state = with(state, property, kv[1].trim());
                properties.put(property, state.getValue(property));
            }
        }
        // NBT is never read and allowNbt is ignored, and a missing ']' silently drops the
        // properties; Minecraft parses an allowed {...} tag and rejects unclosed brackets.
        return new BlockResult(state, properties, null);
    }
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) throws CommandSyntaxException {
        java.util.Optional<T> v = property.getValue(value);
        if (v.isEmpty()) throw new SimpleCommandExceptionType(new LiteralMessage("Invalid value '" + value + "' for property " + property.getName())).create();
        return state.setValue(property, v.get());
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }
    public static String serialize(BlockState state) {
        StringBuilder sb = new StringBuilder(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            sb.append('[');
            StringJoiner joiner = new StringJoiner(",");
            state.getValues().forEach((p, v) -> joiner.add(p.getName() + "=" + name(p, v)));
            sb.append(joiner).append(']');
        }
        return sb.toString();
    }
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {}
}
