/*
 * Game tests for the serpentine helm and the poison-fluid hazard, run on a live server level. Each
 * test builds its own subject (a fake player, or a zombie with AI turned off). It then changes
 * equipment, game mode or position one step at a time and asserts after each step, so later
 * assertions depend on the state earlier steps left behind. Helm steps call
 * SerpentineHelmEffects.cleanse explicitly, and hazard steps call OsrsPoisonWater.tick directly
 * instead of waiting for game ticks. Every test discards what it created, and the fluid test
 * restores the block it overwrote.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.item.SerpentineHelmEffects;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_poison_water")
@PrefixGameTestTemplate(false)
public final class PoisonWaterGameTests {
    /**
     * Looks the helm up by registry id on each call, so every caller gets a fresh stack; the first
     * test checks the lookup did not fall back to air, which would mean the id is not registered.
     */
    private static ItemStack helm() {
        return new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.parse("anotherscape:serpentine_helm")));
    }

    /**
     * Protection must come from the head slot only: the helm held in the main hand lets both
     * effects apply, a worn helm plus cleanse removes and then rejects both while wither still
     * applies, and emptying the head slot restores both at once.
     */
    @GameTest(template = "pvm_empty")
    public static void helmBlocksPoisonAndVenomOnlyWhileWorn(GameTestHelper h) {
        var player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "SerpTest"));
        player.setGameMode(GameType.SURVIVAL);
        h.assertTrue(!helm().isEmpty() && !helm().is(Items.AIR), "Generated helm exists");

        player.setItemSlot(EquipmentSlot.MAINHAND, helm());
        // addEffect returns whether the effect was accepted, so these assertions test acceptance
        // at the moment of the call, not whether the effect is still present later.
        h.assertTrue(player.addEffect(new MobEffectInstance(MobEffects.POISON, 160)),
            "Holding helm does not protect");
        h.assertTrue(player.addEffect(new MobEffectInstance(HerbloreContent.VENOM, 160)),
            "Venom applies without helmet");

        player.setItemSlot(EquipmentSlot.HEAD, helm());
        // Equipping alone is not relied on to strip effects that are already active; cleanse is
        // called explicitly before the check that both are gone.
        SerpentineHelmEffects.cleanse(player);
        h.assertFalse(player.hasEffect(MobEffects.POISON) || player.hasEffect(HerbloreContent.VENOM),
            "Equipping clears both effects");
        // These instances use amplifier 2, so rejection is checked for an amplified effect and not
        // only the default level.
        h.assertFalse(player.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 2)),
            "Poison is rejected before first damage tick");
        h.assertFalse(player.addEffect(new MobEffectInstance(HerbloreContent.VENOM, 160, 2)),
            "Venom is rejected");
        h.assertTrue(player.addEffect(new MobEffectInstance(MobEffects.WITHER, 160)),
            "Unrelated harmful effects remain effective");

        // Clearing the slot with ItemStack.EMPTY and adding effects straight away checks that
        // immunity ends with no delay or extra call.
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        h.assertTrue(player.addEffect(new MobEffectInstance(MobEffects.POISON, 160)),
            "Removing helm ends immunity immediately");
        h.assertTrue(player.addEffect(new MobEffectInstance(HerbloreContent.VENOM, 160)),
            "Removing helm ends venom immunity");
        player.discard();
        h.succeed();
    }

    /**
     * A zombie with AI off stays where it spawned; it wears the helm, takes 4 lava damage, and its
     * health must end below the value read just before the hit.
     */
    @GameTest(template = "pvm_empty")
    public static void helmDoesNotPreventLavaDamage(GameTestHelper h) {
        Zombie wearer = h.spawn(EntityType.ZOMBIE, new BlockPos(3, 2, 3));
        wearer.setNoAi(true);
        wearer.setItemSlot(EquipmentSlot.HEAD, helm());
        // The finally block discards the zombie even when the assertion throws, so a failed run
        // does not leave the mob in the level.
        try {
            float health = wearer.getHealth();
            wearer.hurt(h.getLevel().damageSources().lava(), 4.0F);
            h.assertTrue(wearer.getHealth() < health,
                "Serpentine helm does not grant lava immunity");
        } finally {
            wearer.discard();
        }
        h.succeed();
    }

    /**
     * Runs against the OSRS map dimension rather than the test structure's own level, using a tile
     * found in the loaded map data.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void zulrahFluidContactPoisonsAndDryGroundIsSafe(GameTestHelper h) {
        // The test stops at the assertion if the server has not created the OSRS dimension.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "OSRS dimension exists");
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        BlockPos water = null;
        // Scans OSRS tiles x 2250 to 2269 and y 3030 to 3049 on plane 0 and keeps the first tile
        // whose overlay id is 85. Both loop conditions test water == null, so the scan ends as
        // soon as one tile matches. The block uses the tile's centre X and Z at a fixed Minecraft
        // Y of 52.
        for (int x = 2250; x < 2270 && water == null; x++) {
            for (int y = 3030; y < 3050 && water == null; y++) {
                OsrsMapData.Tile tile = data.tileAt(0, x, y).orElse(null);
                if (tile != null && tile.overlayId() == 85) {
                    water = new BlockPos(OsrsMapData.minecraftCenterX(x), 52, OsrsMapData.minecraftCenterZ(y));
                }
            }
        }
        h.assertTrue(water != null, "Use actual Poison Waste cache tile");
        // The original state is saved so the finally block can put it back after the test has
        // placed water and stone here.
        BlockState previous = level.getBlockState(water);
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "PoisonWaterTest"));
        player.setGameMode(GameType.SURVIVAL);
        // Stands the player at the block's centre with feet at its base, so the player is inside
        // the fluid once water is placed.
        player.moveTo(water.getX() + 0.5, water.getY(), water.getZ() + 0.5);
        try {
            // Water is placed explicitly instead of relying on what the level holds, and tick is
            // called directly so each phase needs no game ticks.
            level.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
            OsrsPoisonWater.tick(player);
            h.assertTrue(player.hasEffect(MobEffects.POISON),
                "Contact with waste fluid poisons");

            // Cleanse removes the poison from the first phase, so the next tick shows whether the
            // hazard applies it again while the helm is worn.
            player.setItemSlot(EquipmentSlot.HEAD, helm());
            SerpentineHelmEffects.cleanse(player);
            OsrsPoisonWater.tick(player);
            h.assertFalse(player.hasEffect(MobEffects.POISON),
                "Helm protects against water hazard");
            // The helm comes off before the game-mode checks, so only the mode can explain why
            // poison is not applied.
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);

            player.setGameMode(GameType.CREATIVE);
            OsrsPoisonWater.tick(player);
            h.assertFalse(player.hasEffect(MobEffects.POISON), "Creative is safe");
            player.setGameMode(GameType.SPECTATOR);
            OsrsPoisonWater.tick(player);
            h.assertFalse(player.hasEffect(MobEffects.POISON), "Spectator is safe");

            // Back in survival with no helm, feet raised 1.01 above the fluid block's base put the
            // player just above a full block, so height is the only difference from the first,
            // poisoned case.
            player.setGameMode(GameType.SURVIVAL);
            player.moveTo(player.getX(), water.getY() + 1.01, player.getZ());
            OsrsPoisonWater.tick(player);
            h.assertFalse(player.hasEffect(MobEffects.POISON),
                "Bridge above fluid is safe");

            // Stone at the same position keeps the map tile but removes the fluid, showing that
            // poisoning depends on the block and not on the tile data.
            level.setBlockAndUpdate(water, Blocks.STONE.defaultBlockState());
            player.moveTo(player.getX(), water.getY(), player.getZ());
            OsrsPoisonWater.tick(player);
            h.assertFalse(player.hasEffect(MobEffects.POISON),
                "Cache coordinates alone do not poison dry ground");
        } finally {
            // Runs even when an assertion fails: it removes the fake player and restores the block
            // state saved before water was placed.
            player.discard();
            level.setBlockAndUpdate(water, previous);
        }
        h.succeed();
    }

}
