/*
 * GameTests that drive Telekinetic Grab through the full CombatSpellCasting.cast path, with Law as
 * the trigger rune, and check targeting, rune cost, Magic XP, cooldown and requirements. Each test
 * opens a Fixture in try-with-resources. The Fixture puts a fake player facing +X with 10 Law
 * runes in slot 0, 10 Air runes in slot 1, Magic level 33 and Telegrab selected, and spawns
 * floating drops on the eye line. Obstacles go at barrierPos, two blocks ahead of the eye.
 * assertFreeFailure checks that a refused cast leaves the drop and spends no runes or XP. close()
 * discards drops, clears barrierPos and removes the player, so loops can build several fixtures in
 * one structure.
 */
package com.alsavia.anotherscape.magic;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsSpellBarriers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, each test uses the template name "pvm_empty" as written, without the
 * class name in front.
 */
@GameTestHolder("anotherscape_telegrab")
@PrefixGameTestTemplate(false)
public final class TelekineticGrabGameTests {
    @GameTest(template = "pvm_empty")
    public static void realWizardTowerCageAllowsTelegrab(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // Loads the imported cage object 24097, geometry variant 0, from the server's map
            // data; a null result fails the first assertion.
            var cage = OsrsMapData.forServer(f.level.getServer()).object(24097).geometryFor(0);
            h.assertTrue(cage != null, "Real Wizards' Tower cage geometry exists");
            int cell = -1;
            // Picks the first voxel whose 10-bit field starting at bit 24, minus 512, equals 1;
            // the assertion below calls this the eye-level collision cell.
            for (int i = 0; i < cage.voxels().length; i++) {
                if (((int) (cage.voxels()[i] >>> 24) & 0x3ff) - 512 == 1) {
                    cell = i;
                    break;
                }
            }
            h.assertTrue(cell >= 0, "Cage has an eye-level collision cell");
            long voxel = cage.voxels()[cell];
            // The low 12 bits and the next 12 bits, each minus 2048, give signed offsets from
            // -2048 to 2047.
            int collisionX = (int) (voxel & 0xfff) - 2048;
            int collisionZ = (int) ((voxel >>> 12) & 0xfff) - 2048;
            // The asset holder sits at a chunk-aligned X one chunk west of the barrier, just above
            // the minimum build height, clear of the test ray. For example, barrier X 37 gives 32
            // - 16 = 16, and -5 gives -16 - 16 = -32.
            BlockPos source = new BlockPos(
                    (f.barrierPos.getX() >> 4 << 4) - 16,
                    f.level.getMinBuildHeight() + 1,
                    f.barrierPos.getZ() >> 4 << 4);
            // The replaced block is saved so the finally clause can restore the world for later
            // tests.
            BlockState previous = f.level.getBlockState(source);
            f.level.setBlock(source, ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState(), Block.UPDATE_ALL);
            try {
                OsrsMapAssetBlockEntity entity = (OsrsMapAssetBlockEntity) f.level.getBlockEntity(source);
                // The offsets are worked out from the chosen cell's offsets relative to source;
                // the isBarrier assertion below confirms the result lines up with barrierPos.
                entity.setInstances(java.util.List.of(new OsrsMapAssetBlockEntity.Instance(
                        24097, 0, 0,
                        2 * (f.barrierPos.getX() - collisionX + 1 - source.getX()),
                        2 * (f.barrierPos.getY() - 1 - source.getY()),
                        2 * (f.barrierPos.getZ() - collisionZ + 1 - source.getZ()),
                        false, 0, 0, 0, false, -1, 0, 0)));
                f.barrier(ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
                        .setValue(OsrsMapCollisionBlock.BOUNDS, cage.collisionBounds()[cell]));
                h.assertTrue(OsrsSpellBarriers.isBarrier(f.level, f.barrierPos), "Real cage is recognized");
                var shape = f.level.getBlockState(f.barrierPos).getCollisionShape(f.level, f.barrierPos);
                var b = shape.bounds();
                // Puts the eye at the vertical middle and Z middle of the cell's collision box, so
                // the straight ray really crosses the thin railing.
                f.player.setPos(
                        f.player.getX(),
                        f.barrierPos.getY() + (b.minY + b.maxY) / 2.0 - f.player.getEyeHeight(),
                        f.barrierPos.getZ() + (b.minZ + b.maxZ) / 2.0);

                ItemEntity drop = f.drop(6.0, new ItemStack(Items.DIAMOND));
                // A plain COLLIDER clip, without the barrier override, must hit a BLOCK; the later
                // success then proves the spell passed through the cage and not through a gap.
                var ray = f.level.clip(new ClipContext(
                        f.player.getEyePosition(), drop.getBoundingBox().getCenter(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, f.player));
                h.assertTrue(ray.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK,
                        "Test ray actually intersects cage collision");
                f.assertCast(h, "Telegrab collects through imported cage railing");
                h.assertTrue(drop.isRemoved(), "Drop collected from behind the cage");
            } finally {
                f.level.setBlock(source, previous, Block.UPDATE_ALL);
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void castThroughBarsConsumesRunesAwardsXpAndHasCooldown(GameTestHelper h) {
        // The same checks run for bars, a fence and a fence gate, each in a fresh Fixture.
        for (BlockState barrier : java.util.List.of(
                Blocks.IRON_BARS.defaultBlockState(),
                Blocks.OAK_FENCE.defaultBlockState(),
                Blocks.OAK_FENCE_GATE.defaultBlockState())) {
            try (Fixture f = new Fixture(h)) {
                f.barrier(barrier);
                ItemEntity drop = f.drop(6.0, new ItemStack(Items.DIAMOND, 3));
                // A second drop farther along the same ray shows that only the nearest aimed stack
                // is taken.
                ItemEntity outside = f.drop(8.0, new ItemStack(Items.EMERALD));
                long xp = SkillProgress.experience(f.player, "magic");

                f.assertCast(h, "Telegrab succeeds through " + barrier);
                h.assertTrue(drop.isRemoved(), "Whole target stack collected");
                h.assertValueEqual(f.player.getInventory().countItem(Items.DIAMOND), 3, "No duplicate loot");
                // The Fixture starts with 10 of each rune, so 9 means exactly one was spent.
                h.assertValueEqual(f.laws(), 9, "One Law consumed");
                h.assertValueEqual(f.airs(), 9, "One Air consumed");
                h.assertValueEqual(SkillProgress.experience(f.player, "magic") - xp,
                        (long) TelekineticGrabCasting.MAGIC_EXPERIENCE, "45 Magic XP");
                // The emerald is still in range and aimed at, so this refusal can only come from
                // the cooldown.
                h.assertFalse(f.cast(), "Immediate second cast is blocked");
                h.assertFalse(outside.isRemoved(), "Only the aimed nearest stack is collected");
                h.assertValueEqual(f.laws(), 9, "Cooldown consumes nothing");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void solidWallsAndWallsBehindBarsBlockTelegrab(GameTestHelper h) {
        // Each obstacle is checked to cross the ray before the cast, so a refusal shows blocking
        // and not a bad setup.
        for (BlockState wall : java.util.List.of(
                Blocks.STONE.defaultBlockState(),
                Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST),
                Blocks.GLASS.defaultBlockState())) {
            try (Fixture f = new Fixture(h)) {
                f.barrier(wall);
                ItemEntity drop = f.drop(6.0, new ItemStack(Items.DIAMOND));
                h.assertTrue(f.level.clip(new ClipContext(
                        f.player.getEyePosition(), drop.getBoundingBox().getCenter(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, f.player)).getType() == HitResult.Type.BLOCK,
                        "Test obstacle intersects the aiming ray: " + wall);
                f.assertFreeFailure(h, drop);
            }
        }

        // The bars are passable, but the stone block one step further east (+X, the facing
        // direction) must still stop the cast.
        try (Fixture f = new Fixture(h)) {
            f.barrier(Blocks.IRON_BARS.defaultBlockState());
            BlockPos solidWall = f.barrierPos.east();
            f.level.setBlock(solidWall, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            try {
                ItemEntity drop = f.drop(6.0, new ItemStack(Items.DIAMOND));
                f.assertFreeFailure(h, drop);
            } finally {
                f.level.setBlock(solidWall, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void emptyAimOffAxisAndBeyondRangeDoNotSpendRunes(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // Nothing has been spawned yet, so findTarget returns null and the cast fails.
            h.assertFalse(f.cast(), "Empty aim fails");

            ItemEntity off = f.drop(6.0, new ItemStack(Items.DIAMOND));
            // Moving 2 blocks in Z puts the item's center 2 off the ray, outside the aim box's
            // 0.625 half-width (0.125 item plus 0.5 margin).
            off.setPos(off.position().add(0.0, 0.0, 2.0));
            f.assertFreeFailure(h, off);

            // The drop sits 0.125 below eye level and is about 0.25 tall, so its center is level
            // with the eye and its distance equals the X offset: 16.1 exceeds RANGE and 15.99 does
            // not.
            off.setPos(f.player.getEyePosition().add(16.1, -0.125, 0.0));
            f.assertFreeFailure(h, off);

            off.setPos(f.player.getEyePosition().add(15.99, -0.125, 0.0));
            f.assertCast(h, "Drop just inside range succeeds");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void fullInventoryFailsAndPartialPickupLeavesRemainder(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // Slots 0 and 1 hold the runes and slots 2 to 35 fill with full cobblestone stacks,
            // leaving no room for diamonds.
            f.fillInventory();
            ItemEntity full = f.drop(6.0, new ItemStack(Items.DIAMOND, 5));
            Vec3 originalPosition = full.position();
            f.assertFreeFailure(h, full);

            // Replacing slot 2 with 63 diamonds leaves room for one, so a 5-stack gives 1 and
            // keeps 4 in the world.
            f.player.getInventory().setItem(2, new ItemStack(Items.DIAMOND, 63));
            f.assertCast(h, "One free stack space allows partial pickup");
            h.assertValueEqual(full.getItem().getCount(), 4, "Uncollected remainder preserved");
            h.assertTrue(full.position().equals(originalPosition), "Remainder stays at its original location");
            h.assertValueEqual(f.player.getInventory().countItem(Items.DIAMOND), 64, "Exactly one transferred");
            // Even a partial pickup costs exactly one cast.
            h.assertValueEqual(f.laws(), 9, "Partial pickup costs one cast");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void coinsUsePouchEvenWithFullInventory(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // With no slots free, success shows that coins go into the pouch counter instead.
            f.fillInventory();
            long before = CoinPouchData.carried(f.player);
            ItemEntity coins = f.drop(6.0, new ItemStack(ModItems.COINS.get(), 27));
            f.assertCast(h, "Coins can be telegrabbed without inventory slots");
            h.assertTrue(coins.isRemoved(), "Coin entity collected once");
            h.assertValueEqual(CoinPouchData.carried(f.player) - before, 27L, "Coins enter pouch");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void protectedDropsAndPickupDelaysCannotBeBypassed(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            ItemEntity coins = f.drop(6.0, new ItemStack(ModItems.COINS.get(), 27));
            long coinsBefore = CoinPouchData.carried(f.player);

            // An owner UUID that is not the player's trips collect's ownership check; clearing it
            // restores the drop for the next case.
            coins.setTarget(java.util.UUID.randomUUID());
            f.assertFreeFailure(h, coins);
            coins.setTarget(null);

            // A 20-tick pickup delay makes hasPickUpDelay true.
            coins.setPickUpDelay(20);
            f.assertFreeFailure(h, coins);
            coins.setNoPickUpDelay();

            // A drop tagged with some other random group must also refuse the cast and must not
            // credit the pouch.
            coins.getPersistentData().putString(
                    "AnotherscapeGimDropGroup", java.util.UUID.randomUUID().toString());
            f.assertFreeFailure(h, coins);
            h.assertValueEqual(CoinPouchData.carried(f.player), coinsBefore,
                    "Protected coins never enter pouch");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void levelRunesBookAndTriggerAreRequired(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            ItemEntity lowLevel = f.drop(6.0, new ItemStack(Items.DIAMOND));
            // Level 32 fails and level 33 succeeds later, which places the threshold at 33.
            f.magicLevel(32);
            f.assertFreeFailure(h, lowLevel);

            f.magicLevel(33);
            // With Air removed, assertFreeFailure can't be used because the Air count is 0, not
            // 10, so the outcome is checked directly.
            f.player.getInventory().setItem(1, ItemStack.EMPTY);
            h.assertFalse(f.cast(), "Missing Air prevents pickup");
            h.assertFalse(lowLevel.isRemoved(), "Missing runes preserve the target");

            f.player.getInventory().setItem(1, new ItemStack(RuneType.AIR.item(), 10));
            // A Fire trigger rune must not cast the selected Telegrab.
            h.assertFalse(CombatSpellCasting.cast(
                    f.level, f.player, InteractionHand.MAIN_HAND, RuneType.FIRE),
                    "Unrelated rune cannot trigger Telegrab");

            // The ancient book refuses the cast; the book is then set back to normal so the final
            // cast can succeed.
            f.player.getPersistentData().getCompound("AnotherscapeSkillProgress")
                    .putString("ActiveSpellbook", "ancient");
            f.assertFreeFailure(h, lowLevel);
            f.player.getPersistentData().getCompound("AnotherscapeSkillProgress")
                    .putString("ActiveSpellbook", "normal");

            // One Law rune and a Smoke rune in place of Air: success shows that Smoke covers the
            // Air cost and that spending the last Law rune still starts its cooldown.
            f.player.getInventory().setItem(0, new ItemStack(RuneType.LAW.item()));
            f.player.getInventory().setItem(1, new ItemStack(RuneType.SMOKE.item()));
            f.assertCast(h, "Level 33 with both runes and normal book succeeds");
            h.assertValueEqual(f.laws(), 0, "Last Law rune consumed");
            h.assertValueEqual(f.player.getInventory().countItem(RuneType.SMOKE.item()), 0,
                    "Combination rune supplies Air");
            h.assertTrue(f.player.getCooldowns().isOnCooldown(RuneType.LAW.item()),
                    "Last rune still applies the cooldown to Law runes");
        }
        h.succeed();
    }

    /**
     * Owns everything a test sets up and undoes it in close().
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final TestPlayer player;
        final BlockPos barrierPos;
        final java.util.List<ItemEntity> drops = new java.util.ArrayList<>();

        Fixture(GameTestHelper h) {
            this.level = h.getLevel();
            this.player = new TestPlayer(level);
            // Puts the feet at the bottom center of relative block (2, 3, 4).
            player.setPos(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(2, 3, 4))));
            // Yaw -90 with pitch 0 makes the look vector (1, 0, 0), so drops placed at +X
            // distances sit on the ray.
            player.setYRot(-90.0F);
            player.setYHeadRot(-90.0F);
            player.setXRot(0.0F);
            player.getInventory().selected = 0;
            player.getInventory().setItem(0, new ItemStack(RuneType.LAW.item(), 10));
            player.getInventory().setItem(1, new ItemStack(RuneType.AIR.item(), 10));
            magicLevel(33);
            CompoundTag root = player.getPersistentData().getCompound("AnotherscapeSkillProgress");
            root.putString("SelectedCombatSpell", CombatSpell.TELEKINETIC_GRAB.id());
            root.putString("ActiveSpellbook", "normal");
            // The block containing the point two blocks ahead of the eye, where every obstacle
            // goes.
            this.barrierPos = BlockPos.containing(player.getEyePosition().add(2.0, 0.0, 0.0));
        }

        /**
         * This replaces the whole Experience tag, so only Magic XP remains. The root is put back
         * because getCompound returns a new detached tag when the key is missing.
         */
        void magicLevel(int level) {
            CompoundTag root = player.getPersistentData().getCompound("AnotherscapeSkillProgress");
            CompoundTag xp = new CompoundTag();
            xp.putLong("magic", SkillsBookData.experienceForLevel(level));
            root.put("Experience", xp);
            root.putBoolean("Initialized", true);
            player.getPersistentData().put("AnotherscapeSkillProgress", root);
        }

        void barrier(BlockState barrier) {
            level.setBlock(barrierPos, barrier, Block.UPDATE_ALL);
        }

        ItemEntity drop(double distance, ItemStack stack) {
            // Lowered by 0.125 so the roughly 0.25-tall item box is centered on eye height.
            Vec3 position = player.getEyePosition().add(distance, -0.125, 0.0);
            ItemEntity entity = new ItemEntity(level, position.x, position.y, position.z, stack);
            // No gravity, no motion and no pickup delay keep the drop on the ray and collectable
            // at once.
            entity.setNoGravity(true);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.setNoPickUpDelay();
            level.addFreshEntity(entity);
            // Tracked so close() can discard it even if the test fails partway.
            drops.add(entity);
            return entity;
        }

        void fillInventory() {
            for (int slot = 2; slot < 36; slot++) {
                player.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
            }
        }

        boolean cast() {
            // Law as the trigger rune is what selects the Telegrab path here; RuneType.FIRE in a
            // test shows another rune does not.
            return CombatSpellCasting.cast(level, player, InteractionHand.MAIN_HAND, RuneType.LAW);
        }

        void assertCast(GameTestHelper h, String message) {
            boolean cast = cast();
            // Adds the player's last action-bar message so a failed assertion shows why the cast
            // was refused.
            h.assertTrue(cast, message + ": " + player.lastMessage);
        }

        int laws() {
            return player.getInventory().countItem(RuneType.LAW.item());
        }

        int airs() {
            return player.getInventory().countItem(RuneType.AIR.item());
        }

        /**
         * Assumes 10 Law and 10 Air beforehand, so it only works before any successful cast in the
         * same Fixture.
         */
        void assertFreeFailure(GameTestHelper h, ItemEntity target) {
            long xp = SkillProgress.experience(player, "magic");
            h.assertFalse(cast(), "Invalid cast fails");
            h.assertFalse(target.isRemoved(), "Failed cast leaves loot in the world");
            h.assertValueEqual(laws(), 10, "No Law spent on failure");
            h.assertValueEqual(airs(), 10, "No Air spent on failure");
            h.assertValueEqual(SkillProgress.experience(player, "magic"), xp,
                    "No XP for failure");
        }

        @Override
        public void close() {
            // Discarding an entity that was already collected is harmless, so every tracked drop
            // is discarded.
            drops.forEach(net.minecraft.world.entity.Entity::discard);
            level.setBlock(barrierPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.discard();
        }
    }

    /**
     * A fake player has no client, so messages are captured here for assertion text.
     */
    private static final class TestPlayer extends FakePlayer {
        String lastMessage = "";

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(java.util.UUID.randomUUID(), "TelegrabTest"));
        }

        @Override
        public void displayClientMessage(net.minecraft.network.chat.Component message, boolean overlay) {
            // Only the latest message is kept; each new message overwrites the last.
            this.lastMessage = message.getString();
        }
    }
}
