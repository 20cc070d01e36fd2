/*
 * Game tests that drive the fishing-spot attack handler directly and check how level gates, tools,
 * Spirit flakes and cooldowns decide the outcome. Each test builds a survival FakePlayer with an
 * exact Fishing level and a tool in the main hand. It spawns a fishing spot configured with a
 * method and a fish list, then calls FishingSpotInteraction.onAttackEntity with a hand-built
 * AttackEntityEvent. It then checks inventory counts, Fishing XP and item cooldowns. The third
 * test reconfigures the same spot entity in place to check a second fish list.
 */
package com.alsavia.anotherscape.fishing;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class FishingProgressionGameTests {
    /**
     * A level 75 harpoon attack on a spot whose harpoon catch is shark fails on the level check.
     * That check returns before flakes, rewards, XP or the cooldown are touched, so every count
     * must match its value before the attack.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void lockedCatchHasNoRewardsOrCosts(GameTestHelper h) {
        FakePlayer player = player(h, 75, "harpoon");
        player.getInventory().add(new ItemStack(item("spirit_flakes"), 3));
        OsrsNpcEntity spot = spot(h, "Big net / Harpoon", "Raw mackerel", "Raw cod", "Raw bass", "Raw shark");
        long xp = SkillProgress.experience(player, "fishing");

        attack(player, spot);

        h.assertTrue(SkillProgress.experience(player, "fishing") == xp, "Locked catches must grant no XP");
        h.assertTrue(count(player, "spirit_flakes") == 3, "Locked catches must consume no flakes");
        // Also asserts that the lower net fish listed at the spot do not become a fallback catch
        // for a harpoon that is too low for sharks.
        h.assertTrue(count(player, "raw_shark") == 0 && count(player, "raw_mackerel") == 0
                && count(player, "raw_cod") == 0 && count(player, "raw_bass") == 0,
                "Harpoons cannot bypass level 76 by catching net fish");
        h.assertFalse(player.getCooldowns().isOnCooldown(item("harpoon")), "Failed catches must not start cooldowns");
        h.succeed();
    }

    /**
     * At level 76 the harpoon unlocks. The 3 flakes make the catch double, so the expected result
     * is 2 sharks, 2 flakes left, and +16 XP (8 per fish times 2).
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void exactLevelUnlocksAndDoublesCatch(GameTestHelper h) {
        FakePlayer player = player(h, 76, "harpoon");
        player.getInventory().add(new ItemStack(item("spirit_flakes"), 3));
        OsrsNpcEntity spot = spot(h, "Big net / Harpoon", "Raw mackerel", "Raw cod", "Raw bass", "Raw shark");
        long xp = SkillProgress.experience(player, "fishing");

        attack(player, spot);

        // The catch is picked at random from the unlocked items, so exactly 2 sharks holds only if
        // shark is the sole harpoon catch unlocked here.
        h.assertTrue(count(player, "raw_shark") == 2, "Level 76 harpoon catch must yield sharks");
        h.assertTrue(count(player, "spirit_flakes") == 2, "A successful catch consumes one flake");
        h.assertTrue(SkillProgress.experience(player, "fishing") == xp + 16L,
                "Doubled catches retain existing XP");
        h.assertTrue(player.getCooldowns().isOnCooldown(item("harpoon")), "Successful catches start cooldowns");

        // The second attack hits the cooldown check in catchFish and returns silently, so the
        // counts must stay at 2 and 2.
        attack(player, spot);

        h.assertTrue(count(player, "raw_shark") == 2 && count(player, "spirit_flakes") == 2,
                "Cooldown must prevent duplicate rewards and costs");
        h.succeed();
    }

    /**
     * No flakes are given, so a successful catch should yield one fish and 8 XP. The name check
     * expects the spot's first listed catch to be the level 1 entry.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void starterAndMixedSpotsKeepLowerTierFish(GameTestHelper h) {
        FakePlayer player = player(h, 1, "small_fishing_net");
        OsrsNpcEntity spot = spot(h, "Small net / Bait", "Raw shrimps", "Raw anchovies", "Raw sardine", "Raw herring");

        attack(player, spot);

        h.assertTrue(count(player, "raw_shrimps") == 1, "Level 1 net catch must remain possible");
        h.assertTrue(count(player, "raw_anchovies") == 0 && count(player, "raw_sardine") == 0
                && count(player, "raw_herring") == 0, "Starter net catches must respect both tool and level");
        h.assertTrue(SkillProgress.experience(player, "fishing") == 8L, "Starter fishing must train the skill");
        h.assertTrue(spot.getName().getString().contains("Fishing 1+"), "Name must show entry level");

        // Clearing the inventory and replacing the held item and XP reuses the same player and
        // spot for the mixed-spot case.
        player.getInventory().clearContent();
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(item("harpoon")));
        SkillProgress.replaceExperiences(player,
                java.util.Map.of("fishing", SkillsBookData.experienceForLevel(49)));
        // configure rewrites the stored tags and the name on the existing entity, so the spot now
        // offers lobster, tuna and swordfish under Cage / Harpoon.
        FishingSpotInteraction.configure(spot, "test_mixed", "Cage / Harpoon",
                List.of("Raw lobster", "Raw tuna", "Raw swordfish"), "");
        attack(player, spot);
        // At level 49 with a harpoon, only tuna should be unlocked among the harpoon catches. A
        // cage item is not held, so lobster is also excluded by tool.
        h.assertTrue(count(player, "raw_tuna") == 1 && count(player, "raw_swordfish") == 0
                && count(player, "raw_lobster") == 0,
                "Level 49 harpoon catches must stay tuna-only");
        h.succeed();
    }

    /**
     * Sets the XP to the exact threshold from experienceForLevel, so the player sits at exactly
     * the given level. Test outcomes depend on that boundary, for example 75 versus 76.
     */
    private static FakePlayer player(GameTestHelper h, int level, String tool) {
        FakePlayer player = new FakePlayer(h.getLevel(),
                new GameProfile(java.util.UUID.randomUUID(), "FishingTest"));
        // Survival mode is set so the player is tested under normal game rules rather than the
        // creative shortcuts a game mode can allow.
        player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        SkillProgress.replaceExperiences(player,
                java.util.Map.of("fishing", SkillsBookData.experienceForLevel(level)));
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(item(tool)));
        return player;
    }

    /**
     * Creates the entity from the registered anotherscape:fishing_spot type and fails the test if
     * it is not an OsrsNpcEntity. The cast below relies on that check.
     */
    private static OsrsNpcEntity spot(GameTestHelper h, String method, String... fish) {
        var entity = BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.parse("anotherscape:fishing_spot"))
                .create(h.getLevel());
        h.assertTrue(entity instanceof OsrsNpcEntity, "Fishing spot must be registered");
        OsrsNpcEntity spot = (OsrsNpcEntity) entity;
        FishingSpotInteraction.configure(spot, "test", method, List.of(fish), "");
        return spot;
    }

    /**
     * Calls the handler directly instead of posting the event, so no other listeners run.
     * FakePlayer is a ServerPlayer, so the handler's player check passes.
     */
    private static void attack(FakePlayer player, OsrsNpcEntity spot) {
        FishingSpotInteraction.onAttackEntity(new AttackEntityEvent(player, spot));
    }

    /**
     * All ids are resolved in the anotherscape namespace.
     */
    private static net.minecraft.world.item.Item item(String id) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.parse("anotherscape:" + id));
    }

    private static int count(FakePlayer player, String id) {
        return player.getInventory().countItem(item(id));
    }
}
