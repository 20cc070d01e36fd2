/*
 * Runs game tests on Blast Furnace speed inside the OSRS dimension, the Cooking level gate, mole
 * slipper drops and Giant Mole burrow targets. The furnace tests place an OSRS furnace with
 * furnace() and drive its ticker by hand through tick(). They compare a furnace inside the
 * KeldagrimBlastFurnace area with one in the ordinary test level. The drop test seeds the mole's
 * random and feeds hand-built LivingDropsEvents to OsrsNpcDrops. The burrow test reaches a
 * non-public boss mechanic by reflection and calls it against stone floors of two sizes.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlockEntities;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsFurnaceBlock;
import com.alsavia.anotherscape.block.entity.OsrsFurnaceBlockEntity;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;
import com.alsavia.anotherscape.skill.ProductionSkills;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Blast Furnace speed, Cooking gate, mole slipper and mole burrow coverage. */
@GameTestHolder("anotherscape_keldagrim_mole")
@PrefixGameTestTemplate(false)
public final class KeldagrimMoleGameTests {
    @GameTest(template = "pvm_empty")
    public static void blastFurnaceDoublesSpeedAndPreservesFuelAndSkillRules(GameTestHelper h) {
        ServerLevel osrs = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(osrs != null, "OSRS dimension must load");
        // OSRS tile (1937, 4958) lies in the hall's range of x 1935–1957 and y 4956–4974, and
        // height -10 is below 50, so this furnace is in the accelerated area.
        BlockPos pos = new BlockPos(
                OsrsMapData.minecraftCenterX(1937),
                -10,
                OsrsMapData.minecraftCenterZ(4958));
        OsrsFurnaceBlockEntity fast = furnace(osrs, pos);
        // The test level is not the OSRS dimension, so this furnace runs at normal speed.
        OsrsFurnaceBlockEntity normal = furnace(h.getLevel(), h.absolutePos(new BlockPos(1, 1, 1)));
        for (OsrsFurnaceBlockEntity furnace : List.of(fast, normal)) {
            // Slot 0 is the input and slot 1 the fuel; the results are read from slot 2.
            furnace.setItem(0, new ItemStack(Items.COBBLESTONE, 2));
            furnace.setItem(1, new ItemStack(Items.COAL));
        }

        // After 99 accelerated ticks there must be no output yet; the single extra tick that
        // follows must produce one stone.
        tick(osrs, fast, 99);
        h.assertTrue(fast.getItem(2).isEmpty(), "A 200-tick recipe needs 100 accelerated ticks");
        tick(osrs, fast, 1);
        tick(h.getLevel(), normal, 100);
        h.assertTrue(
                fast.getItem(2).is(Items.STONE) && fast.getItem(2).getCount() == 1,
                "Exactly one product after 100 ticks");
        h.assertTrue(normal.getItem(2).isEmpty(), "Other OSRS furnaces retain ordinary speed");

        // Another 100 ticks take the normal furnace to 200, so both have made one stone; equal
        // BurnTime shows that the doubled speed doesn't change the fuel used per product.
        tick(h.getLevel(), normal, 100);
        h.assertValueEqual(
                fast.saveWithoutMetadata(osrs.registryAccess()).getInt("BurnTime"),
                normal.saveWithoutMetadata(h.getLevel().registryAccess()).getInt("BurnTime"),
                "Fuel consumed per product remains identical");

        fast.clearContent();
        fast.setItem(0, stack("raw_shark"));
        fast.setItem(1, new ItemStack(Items.COAL));
        // 110 ticks is more than the 100 an accelerated recipe needs, yet the shark must stay raw
        // because no operator with the Cooking level has claimed the furnace.
        tick(osrs, fast, 110);
        h.assertTrue(
                fast.getItem(2).isEmpty() && fast.getItem(0).getCount() == 1,
                "Acceleration cannot bypass the Cooking requirement");
        FakePlayer operator = new FakePlayer(osrs, new GameProfile(UUID.randomUUID(), "BlastTest"));
        operator.setGameMode(GameType.SURVIVAL);
        // The operator is given exactly the experience for Cooking level 80 before claiming the
        // furnace.
        SkillProgress.replaceExperiences(
                operator,
                Map.of("cooking", SkillsBookData.experienceForLevel(80)));
        ProductionSkills.claim(fast, operator);
        // Cooking is split as 50 + 50 accelerated ticks around a save and load, so both the
        // progress and the claimed operator must be restored from NBT.
        tick(osrs, fast, 50);
        CompoundTag saved = fast.saveWithoutMetadata(osrs.registryAccess());
        fast.loadWithComponents(saved, osrs.registryAccess());
        tick(osrs, fast, 50);
        h.assertTrue(
                fast.getItem(2).is(stack("shark").getItem()),
                "Claimed furnace resumes its progress and operator level after saving");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void moleSlippersMatchLootBookAndDropAsWearableBoots(GameTestHelper h) {
        ResourceLocation id = ResourceLocation.parse("anotherscape:giant_mole");
        Item slippers = stack("mole_slippers").getItem();
        h.assertTrue(
                slippers instanceof ArmorItem armor
                        && armor.getEquipmentSlot() == EquipmentSlot.FEET,
                "Slippers must be wearable in the boots slot");
        // Only the loot book entries whose stack is the slippers item are kept.
        List<OsrsNpcDrops.DisplayDrop> advertised = OsrsNpcDrops.displayDrops(id).stream()
                .filter(d -> d.stack().is(slippers))
                .toList();
        h.assertTrue(
                advertised.size() == 1 && advertised.getFirst().oneIn() == 64,
                "Loot book advertises exactly one 1/64 slipper drop");

        OsrsNpcEntity mole = (OsrsNpcEntity) ((EntityType<?>)
                OsrsGeneratedContent.GIANT_MOLE.get()).create(h.getLevel());
        h.assertTrue(mole != null, "Giant Mole must be registered");
        int wins = 0;
        // At 1/64 odds, 512 seeded kills give about 8 slippers, well inside the accepted range of
        // 1 to 31.
        for (int seed = 0; seed < 512; seed++) {
            mole.getRandom().setSeed(seed);
            ArrayList<ItemEntity> drops = new ArrayList<>();
            // The handler fills the supplied list, which starts empty for each kill.
            OsrsNpcDrops.onLivingDrops(new LivingDropsEvent(
                    mole, mole.damageSources().generic(), drops, false));
            long count = drops.stream().filter(d -> d.getItem().is(slippers)).count();
            h.assertTrue(count <= 1L, "A kill must never award duplicate slipper rolls");
            wins += (int) count;
        }
        h.assertTrue(wins > 0 && wins < 32, "Seeded kills exercise a rare, obtainable slipper drop");
        // Once a pet owner is set, the same drop handler must add nothing.
        mole.setPetOwnerUUID(UUID.randomUUID());
        ArrayList<ItemEntity> petDrops = new ArrayList<>();
        OsrsNpcDrops.onLivingDrops(new LivingDropsEvent(
                mole, mole.damageSources().generic(), petDrops, false));
        h.assertTrue(petDrops.isEmpty(), "Pet loot protection must remain intact");
        h.succeed();
    }

    /**
     * The cast relies on the OSRS furnace block creating an OsrsFurnaceBlockEntity when it is
     * placed.
     */
    private static OsrsFurnaceBlockEntity furnace(ServerLevel level, BlockPos pos) {
        level.setBlockAndUpdate(pos, ModBlocks.OSRS_FURNACE.get().defaultBlockState());
        return (OsrsFurnaceBlockEntity) level.getBlockEntity(pos);
    }

    @GameTest(template = "pvm_empty")
    public static void moleBurrowsStayAboveTheVoidAndWorkOnSolidGround(GameTestHelper h) throws Exception {
        ServerLevel level = h.getLevel();
        OsrsNpcEntity mole = (OsrsNpcEntity) ((EntityType<?>)
                OsrsGeneratedContent.GIANT_MOLE.get()).create(level);
        h.assertTrue(mole != null, "Giant Mole must be registered");
        // The far-off origin keeps the floor clear of the test structure; the 7x7 stone floor sits
        // one block below, at y 99.
        BlockPos origin = new BlockPos(30_000, 100, 30_000);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.setBlock(origin.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        mole.setPos(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        mole.setHealth(mole.getMaxHealth() * 0.25F);
        Vec3 start = mole.position();
        // getDeclaredMethod finds the method even if it isn't public, and setAccessible allows the
        // static call; the mole is passed as both the boss and the target.
        Method burrow = Class.forName("com.alsavia.anotherscape.entity.WikiBossMechanics")
                .getDeclaredMethod(
                        "giantMole",
                        ServerLevel.class,
                        OsrsNpcEntity.class,
                        LivingEntity.class);
        burrow.setAccessible(true);
        // Seeding the level random makes the 64 burrow attempts reproducible.
        level.random.setSeed(0);
        for (int attempt = 0; attempt < 64; attempt++) {
            burrow.invoke(null, level, mole, mole);
        }
        h.assertTrue(
                mole.position().equals(start),
                "A distant floor beneath the void must never become the burrow destination");
        // Widening the floor to 41x41 gives the mechanic supported tiles around the mole.
        for (int x = -20; x <= 20; x++) {
            for (int z = -20; z <= 20; z++) {
                level.setBlock(origin.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // The loop stops at the first attempt that moves the mole.
        for (int attempt = 0; attempt < 64 && mole.position().equals(start); attempt++) {
            burrow.invoke(null, level, mole, mole);
        }
        // Equal Y means the mole landed on top of the floor at height 100.
        h.assertTrue(
                !mole.position().equals(start) && mole.getY() == origin.getY(),
                "Burrowing still moves the boss to supported ground in its lair");
        h.succeed();
    }

    @SuppressWarnings("unchecked")
    private static void tick(ServerLevel level, OsrsFurnaceBlockEntity furnace, int ticks) {
        // The double cast through a wildcard ticker is needed because getTicker returns a ticker
        // typed to the generic block entity type parameter.
        BlockEntityTicker<OsrsFurnaceBlockEntity> ticker = (BlockEntityTicker<OsrsFurnaceBlockEntity>) (BlockEntityTicker<?>)
                ((OsrsFurnaceBlock) ModBlocks.OSRS_FURNACE.get()).getTicker(
                        level,
                        furnace.getBlockState(),
                        (BlockEntityType<OsrsFurnaceBlockEntity>) ModBlockEntities.OSRS_FURNACE.get());
        // Each call advances the furnace one tick outside the level's own ticking, so these counts
        // are exact.
        for (int i = 0; i < ticks; i++) {
            ticker.tick(level, furnace.getBlockPos(), furnace.getBlockState(), furnace);
        }
    }

    /**
     * Ids are looked up in the anotherscape namespace; an unregistered id gets the item registry's
     * default, air.
     */
    private static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.parse("anotherscape:" + id)));
    }
}
