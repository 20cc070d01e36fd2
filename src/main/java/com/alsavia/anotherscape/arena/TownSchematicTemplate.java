/*
 * Loads town schematics bundled as compressed NBT from the server's resources, caches them by
 * name, and pastes them into the world through an ArenaPlacer around a center column with one of
 * four rotations. load reads the dimensions, a palette of encoded block states and a varint stream
 * of palette ids. pasteInto walks that stream in y, z, x order and maps each cell to rotated world
 * coordinates. footprint computes the same rotated box, so pasteChecked can refuse placements that
 * overlap earlier ones. The occupied list is the shared state between placements: pasteChecked
 * reads it for collisions and appends each accepted box.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootTable;

final class TownSchematicTemplate {
    private static final String TEMPLATE_PATH = "raid_templates/town/";
    /**
     * ConcurrentHashMap.computeIfAbsent stores nothing when the loader returns null, so a missing
     * or broken schematic is loaded and logged again on every call.
     */
    private static final Map<String, TownSchematicTemplate> CACHE = new ConcurrentHashMap<>();

    private final int width;
    private final int height;
    private final int length;
    /**
     * One palette id per cell, x fastest, then z, then y, so a cell's index is x + z*width +
     * y*width*length; pasteInto relies on this order.
     */
    private final int[] blockIds;
    /**
     * Ids that have no entry here paste as air.
     */
    private final Map<Integer, BlockState> palette;

    private TownSchematicTemplate(
        int width, int height, int length, int[] blockIds, Map<Integer, BlockState> palette
    ) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.blockIds = blockIds;
        this.palette = palette;
    }

    /**
     * Pastes with no overlap check and no loot tables, so chests and barrels are set as plain
     * states; if the template cannot be loaded, nothing happens.
     */
    static void paste(
        ArenaPlacer placer,
        String templateName,
        int centerX,
        int baseY,
        int centerZ,
        Rotation rotation
        ) {
        TownSchematicTemplate template = CACHE.computeIfAbsent(templateName,
            name -> load(placer, name));
        if (template != null) {
            template.pasteInto(placer, centerX, baseY, centerZ, rotation, null);
        }
    }

    /**
     * Returns false without touching the world if the template cannot be loaded or its box
     * overlaps any entry of occupied; on success it pastes and appends the new box to occupied.
     */
    static boolean pasteChecked(
        ArenaPlacer placer,
        String templateName,
        int centerX,
        int baseY,
        int centerZ,
        Rotation rotation,
        ResourceKey<LootTable> lootTable,
        List<Footprint> occupied,
        int padding
    ) {
        TownSchematicTemplate template = CACHE.computeIfAbsent(templateName,
            name -> load(placer, name));
        if (template == null) {
            return false;
        }

        // The box is built before anything is placed, so a rejected placement leaves the world
        // unchanged.
        Footprint candidate = template.footprint(
            templateName,
            centerX,
            baseY,
            centerZ,
            rotation
        );
        for (Footprint existing : occupied) {
            if (candidate.intersects(existing, padding)) {
                AnotherScape.LOGGER.error(
                    "Refusing ToA town placement {} because it intersects {}",
                    candidate,
                    existing
                );
                return false;
            }
        }
        template.pasteInto(placer, centerX, baseY, centerZ, rotation, lootTable);
        // Recorded only after pasting, so later calls on the same list collide with this town.
        occupied.add(candidate);
        return true;
    }

    private static TownSchematicTemplate load(ArenaPlacer placer, String templateName) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            TEMPLATE_PATH + templateName + ".schem"
        );
        Optional<Resource> resource = placer.level().getServer().getResourceManager().getResource(location);
        if (resource.isEmpty()) {
            AnotherScape.LOGGER.error("Missing bundled town schematic {}", location);
            return null;
        }

        try (InputStream stream = resource.get().open()) {
            // Reads the whole GZIP-compressed NBT tree with no size quota.
            CompoundTag root = NbtIo.readCompressed(stream,NbtAccounter.unlimitedHeap());
            CompoundTag schematic = root.getCompound("Schematic");
            // getShort yields 0 for a missing tag, and values above 32767 read as negative, so
            // both fail the check below.
            int width = schematic.getShort("Width");
            int height = schematic.getShort("Height");
            int length = schematic.getShort("Length");
            if (width <= 0 || height <= 0 || length <= 0) {
                throw new IOException("Invalid schematic dimensions " + width + "x" + height + "x" + length);
            }

            CompoundTag blocks = schematic.getCompound("Blocks");
            Map<Integer, BlockState> palette = readPalette(blocks.getCompound("Palette"));
            // multiplyExact throws ArithmeticException on overflow, which the catch below turns
            // into a logged null.
            int expectedBlocks = Math.multiplyExact(Math.multiplyExact(width, height), length);
            int[] blockIds = decodeVarInts(blocks.getByteArray("Data"), expectedBlocks);
            AnotherScape.LOGGER.info(
                "Loaded bundled town schematic {} ({}x{}x{}, {} blocks)",
                location, width, height, length, expectedBlocks
            );
            return new TownSchematicTemplate(width, height, length, blockIds, palette);
        } catch (IOException | RuntimeException exception) {
            AnotherScape.LOGGER.error("Could not load bundled town schematic {}", location, exception);
            return null;
        }
    }

    private void pasteInto(
        ArenaPlacer placer,
        int centerX,
        int baseY,
        int centerZ,
        Rotation rotation,
        ResourceKey<LootTable> lootTable
        ) {
        // For odd sizes this is the true middle (width 5 gives 2, local x -2..2); for even sizes
        // it rounds low (width 4 gives 1, local x -1..2).
        int xCenter = (width - 1) / 2;
        int zCenter = (length - 1) / 2;
        int index = 0;

        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    // index advances before the air check, so skipped cells keep the stream
                    // aligned.
                    BlockState original = palette.getOrDefault(blockIds[index++], Blocks.AIR.defaultBlockState());
                    // Air on the bottom layer is skipped to keep the existing ground there; air on
                    // higher layers still clears whatever was in the world.
                    if (original.isAir() && y == 0) {
                        continue;
                    }

                    int localX = x - xCenter;
                    int localZ = z - zCenter;
                    int rotatedX;
                    int rotatedZ;
                    // Quarter turns about the center: CLOCKWISE_90 sends local (2, 0) to (0, 2),
                    // so +x turns into +z, the same sense BlockState.rotate uses below.
                    switch (rotation) {
                        case CLOCKWISE_90 -> {
                            rotatedX = -localZ;
                            rotatedZ = localX;
                        }
                        case CLOCKWISE_180 -> {
                            rotatedX = -localX;
                            rotatedZ = -localZ;
                        }
                        case COUNTERCLOCKWISE_90 -> {
                            rotatedX = localZ;
                            rotatedZ = -localX;
                        }
                        default -> {
                            rotatedX = localX;
                            rotatedZ = localZ;
                        }
                    }

                    int worldX = centerX + rotatedX;
                    int worldY = baseY + y;
                    int worldZ = centerZ + rotatedZ;
                    // Rotating the state turns facing-type properties along with the layout.
                    BlockState rotated = original.rotate(rotation);
                    // Give fluids a solid floor so they don't spill out of the structure.
                    if ((rotated.is(Blocks.WATER) || rotated.is(Blocks.LAVA))
                        && placer.stateAt(worldX, worldY - 1, worldZ).isAir()) {
                        placer.set(
                            worldX,
                            worldY - 1,
                            worldZ,
                            rotated.is(Blocks.LAVA)
                                ? Blocks.POLISHED_BLACKSTONE.defaultBlockState()
                                : Blocks.DARK_PRISMARINE.defaultBlockState()
                        );
                    }
                    // Only with a loot table are chests and barrels handed to the placer with
                    // their facing; otherwise they are set like any other block.
                    if (lootTable != null && isChest(rotated)) {
                        placer.lootChest(worldX, worldY, worldZ, facingOf(rotated), lootTable);
                    } else if (lootTable != null && isBarrel(rotated)) {
                        placer.lootBarrel(worldX, worldY, worldZ, facingOf(rotated), lootTable);
                    } else {
                        placer.set(worldX, worldY, worldZ, rotated);
                    }
                }
            }
        }
    }

    /**
     * Must agree with the mapping in pasteInto; width 5, length 4 under CLOCKWISE_90 gives xCenter
     * 2, zCenter 1, x from centerX-2 to centerX+1 and z from centerZ-2 to centerZ+2. The box
     * includes bottom-layer air cells that are never pasted.
     */
    private Footprint footprint(
        String templateName,
        int centerX,
        int baseY,
        int centerZ,
        Rotation rotation
    ) {
        int xCenter = (width - 1) / 2;
        int zCenter = (length - 1) / 2;
        int minX;
        int maxX;
        int minZ;
        int maxZ;
        switch (rotation) {
            case CLOCKWISE_90 -> {
                minX = centerX - (length - 1 - zCenter);
                maxX = centerX + zCenter;
                minZ = centerZ - xCenter;
                maxZ = centerZ + (width - 1 - xCenter);
            }
            case CLOCKWISE_180 -> {
                minX = centerX - (width - 1 - xCenter);
                maxX = centerX + xCenter;
                minZ = centerZ - (length - 1 - zCenter);
                maxZ = centerZ + zCenter;
            }
            case COUNTERCLOCKWISE_90 -> {
                minX = centerX - zCenter;
                maxX = centerX + (length - 1 - zCenter);
                minZ = centerZ - (width - 1 - xCenter);
                maxZ = centerZ + xCenter;
            }
            default -> {
                minX = centerX - xCenter;
                maxX = centerX + (width - 1 - xCenter);
                minZ = centerZ - zCenter;
                maxZ = centerZ + (length - 1 - zCenter);
            }
        }
        return new Footprint(
            templateName,
            minX,
            baseY,
            minZ,
            maxX,
            baseY + height - 1,
            maxZ
        );
    }

    /**
     * Besides the vanilla chests, any block in the lootr namespace whose path contains "chest"
     * counts.
     */
    private static boolean isChest(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return state.is(Blocks.CHEST)
            || state.is(Blocks.TRAPPED_CHEST)
            || ("lootr".equals(id.getNamespace()) && id.getPath().contains("chest"));
    }

    private static boolean isBarrel(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return state.is(Blocks.BARREL)
            || ("lootr".equals(id.getNamespace()) && id.getPath().contains("barrel"));
    }

    /**
     * States without a horizontal facing are treated as facing south.
     */
    private static Direction facingOf(BlockState state) {
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
            : Direction.SOUTH;
    }

    /**
     * Keys are encoded state strings and values their palette ids; if two keys share an id, the
     * one iterated last wins.
     */
    private static Map<Integer, BlockState> readPalette(CompoundTag paletteTag) {
        Map<Integer, BlockState> palette = new HashMap<>();
        for (String encodedState : paletteTag.getAllKeys()) {
            palette.put(paletteTag.getInt(encodedState), parseBlockState(encodedState));
        }
        return palette;
    }

    /**
     * Parses strings like "minecraft:oak_stairs[facing=east,half=top]"; properties the block
     * lacks, or values it rejects, are skipped and the default value stays.
     */
    static BlockState parseBlockState(String encodedState) {
        int propertyStart = encodedState.indexOf('[');
        String blockName = propertyStart < 0 ? encodedState : encodedState.substring(0, propertyStart);
        ResourceLocation id = ResourceLocation.tryParse(blockName);
        // Spawners are never placed; unknown modded blocks fall back to vanilla equivalents.
        Block block = blockName.equals("minecraft:spawner") ? Blocks.CHISELED_STONE_BRICKS
            : id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.getOptional(id).orElseGet(
                () -> fallbackBlock(blockName));
        BlockState state = block.defaultBlockState();
        // Air also covers unknown or unparseable names, so their property lists are ignored.
        if (propertyStart < 0 || block == Blocks.AIR) {
            return state;
        }

        int propertyEnd = encodedState.lastIndexOf(']');
        // A missing or misplaced closing bracket leaves the default state.
        if (propertyEnd <= propertyStart) {
            return state;
        }
        String propertyList = encodedState.substring(propertyStart + 1, propertyEnd);
        for (String assignment : propertyList.split(",")) {
            int separator = assignment.indexOf('=');
            // Skips empty pieces such as "=top", "half=" or ones without an equals sign.
            if (separator <= 0 || separator >= assignment.length() - 1) {
                continue;
            }
            Property<?> property = block.getStateDefinition().getProperty(assignment.substring(0, separator));
            if (property != null) {
                state = setProperty(state, property, assignment.substring(separator + 1));
            }
        }
        return state;
    }

    /**
     * Reached only for names missing from the registry; any name not listed here becomes air.
     */
    private static Block fallbackBlock(String blockName) {
        return switch (blockName) {
            case "lootr:lootr_chest" -> Blocks.CHEST;
            case "lootr:lootr_barrel" -> Blocks.BARREL;
            case "lootr:decorated_pot" -> Blocks.DECORATED_POT;
            case "biomesoplenty:potted_origin_rose" -> Blocks.FLOWER_POT;
            case "minecraft:spawner" -> Blocks.CHISELED_STONE_BRICKS;
            default -> Blocks.AIR;
        };
    }

    private static <T extends Comparable<T>> BlockState setProperty(
        BlockState state, Property<T> property, String value
    ) {
        // An unparseable value keeps the state as it was instead of failing the whole palette
        // entry.
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }

    /**
     * Each value is stored seven bits per byte, low bits first, with the high bit meaning another
     * byte follows; bytes 0x96 0x01 decode to 0x16 | 1<<7 = 150.
     */
    private static int[] decodeVarInts(byte[] data, int expectedCount) throws IOException {
        int[] values = new int[expectedCount];
        int outputIndex = 0;
        int value = 0;
        int shift = 0;
        for (byte encoded : data) {
            value |= (encoded & 0x7F) << shift;
            if ((encoded & 0x80) == 0) {
                if (outputIndex >= values.length) {
                    throw new IOException("Schematic block data exceeds declared dimensions");
                }
                values[outputIndex++] = value;
                value = 0;
                shift = 0;
            } else {
                shift += 7;
                // Allows at most five bytes per value (shifts 0 to 28); a fifth byte that still
                // has the continuation bit raises shift to 35 and is rejected.
                if (shift > 28) {
                    throw new IOException("Malformed schematic palette varint");
                }
            }
        }
        // A nonzero shift means the data ended inside a value; the count must match the dimensions
        // exactly.
        if (shift != 0 || outputIndex != expectedCount) {
            throw new IOException(
                "Schematic block data length mismatch: expected "
                    + expectedCount
                    + ", decoded "
                    + outputIndex
            );
        }
        return values;
    }

    /**
     * All bounds are inclusive block coordinates.
     */
    record Footprint(
        String templateName,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
    ) {
        /**
         * Padding widens only the horizontal test, and negative padding counts as zero. With maxX
         * 10 against minX 13, padding 2 gives 12 >= 13, so no overlap; padding 3 gives 13 >= 13,
         * so they overlap. Boxes sharing a single coordinate overlap even at padding 0.
         */
        boolean intersects(Footprint other, int padding) {
            int gap = Math.max(0, padding);
            return minX <= other.maxX + gap
                && maxX + gap >= other.minX
                && minZ <= other.maxZ + gap
                && maxZ + gap >= other.minZ
                && minY <= other.maxY
                && maxY >= other.minY;
        }
    }
}
