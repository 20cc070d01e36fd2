/*
 * Runs one game test that floods a pool, then spawns each boat kind twice, once at the water
 * surface and once submerged, each with a full cargo stack and a mock pilot aboard. It ticks each
 * boat while reporting a bubble column and checks that it never sinks, settles at
 * BoatBuoyancyRules.floatingY within 0.06 blocks, and keeps a shallow draft. The same waterline
 * checks repeat after the pilot dismounts and after a save/load round trip. A last sloop dropped
 * in open air must fall. Every spawned boat and pilot is kept in a list so the finally block can
 * unmount and discard them even when an assertion throws.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class SailingBuoyancyGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void allHullsFloatAndRecover(GameTestHelper h) {
        ServerLevel l = h.getLevel();
        // Fills x and z from 3 to 29 and y from 3 to 20 with water; flag 2 sends each change to
        // clients without notifying neighbouring blocks.
        for (int x = 3; x <= 29; x++) for (int z = 3; z <= 29; z++) for (int y = 3; y <= 20; y++)
            l.setBlock(h.absolutePos(new BlockPos(x, y, z)), Blocks.WATER.defaultBlockState(), 2);
        BlockPos top = h.absolutePos(new BlockPos(16, 20, 16));
        // The surface is the top water block's y plus its fluid height, and every waterline and
        // draft check measures from it.
        double surface = top.getY() + l.getFluidState(top).getHeight(l, top);
        List<SailingBoatEntity> boats = new ArrayList<>();
        List<Player> pilots = new ArrayList<>();
        try {
            for (SailingBoatKind kind : SailingBoatKind.values()) {
                for (int underwater = 0; underwater <= 1; underwater++) {
                    DeferredHolder<EntityType<?>, EntityType<SailingBoatEntity>> type = switch (kind) {
                        case RAFT -> ModEntities.RAFT;
                        case SKIFF -> ModEntities.SKIFF;
                        case SLOOP -> ModEntities.SLOOP;
                    };
                    SailingBoatEntity b = type.get().create(l);
                    boats.add(b);
                    // x is 7 + ordinal * 9, which gives 7, 16 and 25 for the three kinds, so their
                    // fixtures stay apart inside the pool; z 8 is used for surface starts and z 23
                    // for submerged starts.
                    Vec3 p = h.absoluteVec(new Vec3(7 + kind.ordinal() * 9, 5, underwater == 1 ? 23 : 8));
                    b.setPos(p.x, underwater == 1 ? p.y : surface, p.z);
                    // A 1.5 blocks-per-tick downward plunge, 64 iron blocks in slot 0 and hull
                    // health 5 make the boat recover from a heavy, loaded drop.
                    b.setDeltaMovement(0, -1.5, 0);
                    b.setItem(0, new ItemStack(Items.IRON_BLOCK, 64));
                    b.setHullHealth(5);
                    Player pilot = h.makeMockPlayer(GameType.SURVIVAL);
                    pilots.add(pilot);
                    pilot.setPos(b.position());
                    h.assertTrue(pilot.startRiding(b, true), kind.id + " pilot boards fixture");
                    double initialY = b.getY();
                    for (int tick = 0; tick < 240; tick++) {
                        // Both bubble-column callbacks fire before every tick, so the boat has to
                        // keep its waterline while a column acts on it.
                        b.onAboveBubbleCol(true);
                        b.onInsideBubbleColumn(true);
                        b.tick();
                        h.assertTrue(!b.isRemoved(), kind.id + " stays intact");
                        h.assertTrue(pilot.getVehicle() == b, kind.id + " retains its pilot while resurfacing");
                        // The floor is the lower of the start height and surface minus deck
                        // height, less 0.05, so a submerged start passes if it only rises.
                        h.assertTrue(b.getY() >= Math.min(initialY, surface - kind.deckHeight) - 0.05, kind.id + " does not sink");
                    }
                    double expectedY = BoatBuoyancyRules.floatingY(surface, kind.deckHeight);
                    h.assertTrue(Math.abs(b.getY() - expectedY) < 0.06,
                            kind.id + " settles at the waterline: " + b.getY() + " expected " + expectedY);
                    assertShallowDraft(h, b, surface);
                    h.assertTrue(!b.isUnderWater(), kind.id + " deck remains above water");
                    // After dismounting, the boat gets 120 ticks with no rider and must still sit
                    // at the same expected height.
                    pilot.stopRiding();
                    h.assertFalse(pilot.isPassenger(), "voluntary dismount still works");
                    for (int tick = 0; tick < 120; tick++)
                        b.tick();
                    h.assertTrue(Math.abs(b.getY() - expectedY) < 0.06, kind.id + " floats without a pilot");
                    assertShallowDraft(h, b, surface);
                    SailingBoatEntity restored = type.get().create(l);
                    boats.add(restored);
                    // Round-trips the boat through saved NBT into a fresh entity, which must keep
                    // its kind and its 64-item cargo stack and then float within 80 ticks.
                    restored.load(b.saveWithoutId(new CompoundTag()));
                    h.assertTrue(restored.kind() == kind && restored.getItem(0).getCount() == 64,
                            kind.id + " identity and cargo survive reload");
                    for (int tick = 0; tick < 80; tick++)
                        restored.tick();
                    h.assertTrue(Math.abs(restored.getY() - expectedY) < 0.06, kind.id + " floats after reload");
                    assertShallowDraft(h, restored, surface);
                    if (kind == SailingBoatKind.SLOOP)
                        h.assertTrue(restored.getDropItem() == ModItems.SLOOP.get(), "sloop drops a sloop");
                }
            }
            // Spawned at relative y 40, well above the pool's top at y 20; the noCollision check
            // makes sure a fall failure is not caused by a block in the way.
            SailingBoatEntity dry = ModEntities.SLOOP.get().create(l);
            boats.add(dry);
            dry.setPos(h.absoluteVec(new Vec3(16, 40, 16)));
            h.assertTrue(l.noCollision(dry), "falling fixture has unobstructed air");
            double start = dry.getY();
            for (int tick = 0; tick < 12; tick++)
                dry.tick();
            h.assertTrue(dry.getY() < start - 1, "dry hulls fall normally rather than hovering: "
                    + start + " to " + dry.getY() + ", velocity " + dry.getDeltaMovement());
            h.succeed();
        } finally {
            // Pilots dismount before the boats are discarded, and this cleanup runs whether the
            // test passes or throws.
            for (Player p : pilots)
                p.stopRiding();
            for (SailingBoatEntity b : boats)
                b.discard();
        }
    }

    /**
     * Draft must be positive, so the hull sits just below the surface, and at most min(0.06, hull
     * height × 0.1) + 0.001. A raft uses 31/64 = 0.484375, which gives a limit of 0.0484 + 0.001 ≈
     * 0.0494. A hull with deck height 1 gets 0.06 + 0.001 = 0.061.
     */
    private static void assertShallowDraft(GameTestHelper h, SailingBoatEntity b, double surface) {
        double draft = surface - b.getY();
        double shortestCacheHull = b.kind() == SailingBoatKind.RAFT ? 31 / 64.0 : b.kind().deckHeight;
        h.assertTrue(draft > 0 && draft <= Math.min(0.06, shortestCacheHull * 0.1) + 0.001,
                b.kind().id + " keeps at least 90% of its hull above water; draft=" + draft);
    }
}
