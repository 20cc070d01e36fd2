/*
 * Game tests checking that the crystal axe recipe (tool seed, dragon axe, crystal shard) needs
 * Smithing 70 and Crafting 70 on every crafting path. The paths are a manual pickup click, a
 * shift-click quick move, and an automated crafter block that relies on a claimed, saved operator.
 * For each path, lacking either skill by one level must leave every ingredient in place, and
 * meeting both must consume each ingredient once. The levels() helper sets both skills to exact
 * level thresholds, and stack() resolves mod item ids.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Required skill levels must participate in every use of a shared crystal crafting recipe. */
@GameTestHolder("anotherscape_crystal")
@PrefixGameTestTemplate(false)
public final class CrystalProductionGameTests {
    @GameTest(template = "pvm_empty")
    public static void crystalPickupAndShiftClickRequireBothSkills(GameTestHelper h) {
        // This runs once per unlock path, with a new player and menu each pass, because a
        // successful craft consumes the ingredients.
        for (boolean shift : new boolean[] { false, true }) {
            FakePlayer player = player(h);
            // In a vanilla CraftingMenu, slot 0 is the result and slots 1 to 9 are the 3x3 grid,
            // so slots 1 to 3 form the top row.
            CraftingMenu menu = new CraftingMenu(1, player.getInventory(),
                    ContainerLevelAccess.create(h.getLevel(), h.absolutePos(BlockPos.ZERO)));
            player.containerMenu = menu;
            menu.getSlot(1).set(stack("crystal_tool_seed"));
            menu.getSlot(2).set(stack("dragon_axe"));
            menu.getSlot(3).set(stack("crystal_shard"));
            // The result slot already shows the axe, so any block has to happen when the result is
            // taken, not during recipe matching.
            h.assertTrue(menu.getSlot(0).getItem().is(stack("crystal_axe").getItem()),
                    "The real crystal axe recipe resolves before checking levels");

            for (String missing : new String[] { "smithing", "crafting" }) {
                // Only the named skill is set one below the threshold. For example, "smithing"
                // gives Smithing 69 and Crafting 70.
                levels(player, missing.equals("smithing") ? 69 : 70, missing.equals("crafting") ? 69 : 70);
                menu.clicked(0, 0, ClickType.PICKUP, player);
                h.assertTrue(menu.getCarried().isEmpty(), "Normal pickup checks " + missing);
                // An empty return means nothing moved out of the result slot.
                h.assertTrue(menu.quickMoveStack(player, 0).isEmpty(), "Shift-click checks " + missing);
                for (int slot = 1; slot <= 3; slot++) {
                    h.assertValueEqual(menu.getSlot(slot).getItem().getCount(), 1,
                            "Both blocked pickup paths preserve every ingredient");
                }
            }

            // Both skills at exactly 70 meet the requirement; the earlier 69 cases show that 70 is
            // the threshold.
            levels(player, 70, 70);
            if (shift) {
                h.assertFalse(menu.quickMoveStack(player, 0).isEmpty(), "Both level 70 skills unlock shift-click");
                h.assertValueEqual(player.getInventory().countItem(stack("crystal_axe").getItem()), 1,
                        "Qualified shift-click produces exactly one crystal axe");
            } else {
                menu.clicked(0, 0, ClickType.PICKUP, player);
                h.assertTrue(menu.getCarried().is(stack("crystal_axe").getItem()),
                        "Both level 70 skills unlock normal pickup");
            }
            // Either path must consume exactly one of each ingredient, leaving the grid row empty.
            for (int slot = 1; slot <= 3; slot++) {
                h.assertTrue(menu.getSlot(slot).getItem().isEmpty(),
                        "Successful crafting consumes each ingredient once");
            }
        }
        h.succeed();
    }

    /**
     * A crafter has no player of its own, so it must use the levels of a claiming player that
     * persist through its saved data.
     */
    @GameTest(template = "pvm_empty")
    public static void automatedCrystalCraftingPreservesBothSkillRequirements(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        h.getLevel().setBlockAndUpdate(pos, Blocks.CRAFTER.defaultBlockState());
        // Setting a crafter block creates its block entity, which is why the cast is expected to
        // succeed.
        CrafterBlockEntity crafter = (CrafterBlockEntity) h.getLevel().getBlockEntity(pos);
        crafter.setItem(0, stack("crystal_tool_seed"));
        crafter.setItem(1, stack("dragon_axe"));
        crafter.setItem(2, stack("crystal_shard"));
        BlockState state = h.getLevel().getBlockState(pos);
        // Ticking the crafter's state runs a vanilla craft attempt directly, without a redstone
        // pulse.
        state.tick(h.getLevel(), pos, h.getLevel().random);
        h.assertValueEqual(crafter.getItem(0).getCount(), 1, "An unclaimed crafter cannot consume the seed");

        FakePlayer player = player(h);
        for (String missing : new String[] { "smithing", "crafting" }) {
            levels(player, missing.equals("smithing") ? 69 : 70, missing.equals("crafting") ? 69 : 70);
            // Each level change is followed by a fresh claim and a save/load round trip, so the
            // craft is judged by what the crafter's serialized data carries.
            ProductionSkills.claim(crafter, player);
            crafter.loadWithComponents(crafter.saveWithoutMetadata(h.getLevel().registryAccess()),
                    h.getLevel().registryAccess());
            state.tick(h.getLevel(), pos, h.getLevel().random);
            // Crafter slots 0 to 2 hold the three ingredients; each must still hold one item.
            for (int slot = 0; slot <= 2; slot++) {
                h.assertValueEqual(crafter.getItem(slot).getCount(), 1,
                        "Saved station operator levels check " + missing + " before consuming ingredients");
            }
        }

        levels(player, 70, 70);
        ProductionSkills.claim(crafter, player);
        crafter.loadWithComponents(crafter.saveWithoutMetadata(h.getLevel().registryAccess()),
                h.getLevel().registryAccess());
        state.tick(h.getLevel(), pos, h.getLevel().random);
        // Every slot being empty means the ingredients were consumed and the result left the
        // crafter.
        h.assertTrue(crafter.getItems().stream().allMatch(ItemStack::isEmpty),
                "A saved operator with both skills unlocks automated crystal crafting");
        h.succeed();
    }

    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "CrystalCraftTest"));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Both skills are replaced with the exact experience threshold for the requested levels.
     */
    private static void levels(FakePlayer player, int smithing, int crafting) {
        SkillProgress.replaceExperiences(player, Map.of("smithing",
                SkillsBookData.experienceForLevel(smithing), "crafting",
                SkillsBookData.experienceForLevel(crafting)));
    }

    /**
     * Ids are given without a namespace and resolved under anotherscape.
     */
    private static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("anotherscape:" + id)));
    }
}
