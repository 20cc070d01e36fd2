/*
 * Checks that every hunter staff slot in the hub population has a usable home in the finished hub
 * schematic, without touching the test world. The schematic plan is flattened into a
 * position-to-state map. The population's private SLOTS list is read by reflection, and each slot
 * record's fields are fetched through the value helper. The named template is not read; all
 * assertions run against the plan data.
 */
package com.alsavia.anotherscape.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_hunter")
@PrefixGameTestTemplate(false)
public final class HunterHubGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void hunterStaffHaveClearSupportedHomesInFinishedHub(GameTestHelper helper) throws Exception {
        // A later placement at the same position overwrites an earlier one, so the map holds the
        // last state the plan puts there.
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (WorldSpawnHubSchematic.Placement placement : WorldSpawnHubSchematic.buildPlan()) {
            blocks.put(new BlockPos(placement.x(), placement.y(), placement.z()), placement.state());
        }
        java.lang.reflect.Field field = WorldSpawnHubPopulation.class.getDeclaredField("SLOTS");
        field.setAccessible(true);
        HashSet<BlockPos> homes = new HashSet<>();
        int count = 0;
        // SLOTS is static, so the field is read with a null receiver; each entry is handled as an
        // untyped record, and only ids starting with hunter_ are checked.
        for (Object slot : (List<?>) field.get(null)) {
            String id = (String) value(slot, "id");
            if (!id.startsWith("hunter_")) continue;
            count++;
            BlockPos home = new BlockPos((Integer) value(slot, "x"), (Integer) value(slot, "y"),
                    (Integer) value(slot, "z"));
            helper.assertTrue(homes.add(home), "Hunter staff must have distinct homes");
            // The home block and the block above it must both have no collision, so a
            // two-block-tall standing space is free; positions the plan never sets count as air.
            for (int dy = 0; dy < 2; dy++) {
                BlockPos pos = home.above(dy);
                BlockState state = blocks.getOrDefault(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                helper.assertTrue(state.getCollisionShape(EmptyBlockGetter.INSTANCE, pos).isEmpty(),
                        id + " needs clear standing space at " + pos + ", found " + state);
            }
            BlockState floor = blocks.getOrDefault(home.below(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            // The floor is the state directly below the home and must have a non-empty collision
            // shape, so a home over a spot the plan leaves unset fails.
            helper.assertFalse(floor.getCollisionShape(EmptyBlockGetter.INSTANCE, home.below()).isEmpty(),
                    id + " needs a floor under its home");
        }
        helper.assertValueEqual(count, 9, "Six masters, two guild staff and Aleck have maintained homes");
        helper.succeed();
    }

    private static Object value(Object record, String name) throws Exception {
        // Looks up the no-argument accessor by name on the record's own class and forces access,
        // so the call works even when that class is not public; an unknown name throws and fails
        // the test.
        java.lang.reflect.Method method = record.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(record);
    }
}
