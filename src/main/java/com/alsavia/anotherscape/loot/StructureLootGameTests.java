/*
 * Game tests for the generated structure loot tables, each run in the empty pvm_empty template.
 * One test checks that the Slayer rare reward table can yield the twinflame staff within a fixed
 * range of seeds. The others use checkCommands to place chests, barrels and decorated pots with
 * setblock for every tier in their family. For each seed they confirm that the container keeps its
 * table through a save and load, fills once when unpacked, and stays empty after being cleared.
 * The pot test also requires every roll to be a single stack that fits its slot. tableKey maps a
 * family and tier to anotherscape:gameplay/generated/<family>/<tier>.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.item.MagicWeaponItem;
import com.alsavia.anotherscape.skill.SlayerTaskSystem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_structure_loot")
@PrefixGameTestTemplate(false)
public final class StructureLootGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void twinflameStaffCanBeRolledFromRareRewards(GameTestHelper h) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("anotherscape", "twinflame_staff");
        // orElseThrow stops the test at once if the item is not registered.
        Item staff = BuiltInRegistries.ITEM.getOptional(id).orElseThrow();
        h.assertTrue(staff instanceof MagicWeaponItem,
                "Twinflame loot must resolve to the usable magic weapon");

        LootTable table = h.getLevel().getServer().reloadableRegistries().getLootTable(
                ResourceKey.create(Registries.LOOT_TABLE, SlayerTaskSystem.rareRewardTableId())
        );
        // A missing table resolves to LootTable.EMPTY rather than null, so comparing against EMPTY
        // is how a load failure shows up.
        h.assertTrue(table != LootTable.EMPTY, "The live rare reward table must load");
        // The CHEST parameter set requires ORIGIN, so it is set to the center of the test's origin
        // block.
        LootParams params = new LootParams.Builder(h.getLevel())
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(h.absolutePos(BlockPos.ZERO)))
                .create(LootContextParamSets.CHEST);

        // Seeds 1 to 1024 make the search repeatable: the test passes on the first seed that drops
        // the staff and fails only if none of them do.
        for (long seed = 1L; seed <= 1024L; seed++) {
            if (table.getRandomItems(params, seed).stream().anyMatch(stack -> stack.is(staff))) {
                h.succeed();
                return;
            }
        }
        h.fail("Twinflame must be obtainable from the decoded rare chest / Slayer reward table");
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void allChestCommandsGenerateLoot(GameTestHelper h) {
        checkCommands(h, "chest", "loot_chests",
                List.of("common", "uncommon", "rare", "epic", "legendary"));
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void allBarrelCommandsGenerateLoot(GameTestHelper h) {
        checkCommands(h, "barrel", "structure_barrels", List.of("common", "uncommon", "rare", "epic"));
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void potCommandGeneratesOneStackThatFits(GameTestHelper h) {
        checkCommands(h, "decorated_pot", "structure_pots", List.of("common"));
        ResourceKey<LootTable> key = tableKey("structure_pots", "common");
        LootTable table = h.getLevel().getServer().reloadableRegistries().getLootTable(key);
        LootParams params = new LootParams.Builder(h.getLevel())
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(h.absolutePos(BlockPos.ZERO)))
                .create(LootContextParamSets.CHEST);
        // Every one of 256 seeds must produce exactly one non-empty stack no larger than its max
        // stack size.
        for (long seed = 1L; seed <= 256L; seed++) {
            ObjectArrayList<ItemStack> drops = table.getRandomItems(params, seed);
            h.assertTrue(drops.size() == 1, "Pot loot must generate exactly one stack");
            ItemStack stack = drops.getFirst();
            h.assertTrue(!stack.isEmpty() && stack.getCount() <= stack.getMaxStackSize(),
                    "Pot loot must fit in its single slot");
        }
        h.succeed();
    }

    private static void checkCommands(GameTestHelper h, String block, String family, List<String> tiers) {
        ServerLevel level = h.getLevel();
        MinecraftServer server = level.getServer();
        // Relative position (2,2,2) inside the test structure, turned into world coordinates.
        BlockPos pos = h.absolutePos(new BlockPos(2, 2, 2));
        // The source sits at the target block so "~ ~ ~" means pos, and suppressed output keeps
        // command feedback out of the log.
        CommandSourceStack source = server.createCommandSourceStack()
                .withLevel(level)
                .withPosition(Vec3.atLowerCornerOf(pos))
                .withSuppressedOutput();

        for (String tier : tiers) {
            ResourceKey<LootTable> key = tableKey(family, tier);
            h.assertTrue(server.reloadableRegistries().getLootTable(key) != LootTable.EMPTY,
                    "Loot table must load: " + key.location());
            for (long seed = 0L; seed < 32L; seed++) {
                // Clearing to air first means each seed gets a freshly placed block entity instead
                // of the previous one. Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                // Seed 0 leaves LootTableSeed out, testing the path with no stored seed. Other
                // seeds get a long literal with an L suffix, e.g. ",LootTableSeed:7L".
                String seedTag = seed == 0L ? "" : ",LootTableSeed:" + seed + "L";
                server.getCommands().performPrefixedCommand(
                        source,
                        "setblock ~ ~ ~ minecraft:" + block + "{LootTable:\""
                                + key.location() + "\"" + seedTag + "}"
                );
                BlockEntity blockEntity = level.getBlockEntity(pos);
                h.assertTrue(blockEntity instanceof RandomizableContainer,
                        "Command must create a loot container: " + block);
                RandomizableContainer container = (RandomizableContainer) blockEntity;
                h.assertTrue(key.equals(container.getLootTable()),
                        "Command must retain the requested loot table: " + key.location());

                // A save and load round trip checks that the LootTable tag persists in the block
                // entity's NBT.
                CompoundTag saved = blockEntity.saveWithFullMetadata(level.registryAccess());
                blockEntity.loadWithComponents(saved, level.registryAccess());
                h.assertTrue(key.equals(container.getLootTable()), "Loot table must survive saving");

                // Unpacks without a player.
                container.unpackLootTable(null);
                h.assertTrue(!container.isEmpty(), "Container must generate loot: " + key.location());
                // Unpacking clears the stored table reference, which is what stops the container
                // from generating loot a second time.
                h.assertTrue(container.getLootTable() == null, "Loot is generated only once");
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    container.setItem(slot, ItemStack.EMPTY);
                }
                // With the table already cleared, this second unpack must leave the emptied
                // container empty.
                container.unpackLootTable(null);
                h.assertTrue(container.isEmpty(), "An emptied container must not refill");
            }
        }
    }

    private static ResourceKey<LootTable> tableKey(String family, String tier) {
        // e.g. ("structure_barrels", "rare") gives
        // anotherscape:gameplay/generated/structure_barrels/rare.
        return ResourceKey.create(
                Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath(
                        "anotherscape", "gameplay/generated/" + family + "/" + tier
                )
        );
    }
}
