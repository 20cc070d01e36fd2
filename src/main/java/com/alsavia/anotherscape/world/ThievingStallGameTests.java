/*
 * Game tests for AFK thieving at stalls, run against stall map assets placed in the OSRS
 * dimension. The first test only checks the stall catalog's numbers against the active
 * pickpocketing formula. The rest build a Fixture, which places one stall instance, a clickable
 * target entity and a survival fake player, and then drive OsrsThievingStalls directly. Some tests
 * use the session API (start, use, advance, tick) and some use the single-theft path (steal). They
 * check which XP, coins and items land on the player, and whether the attempt-cooldown key is
 * written to persistent data. A Fixture is always used in try-with-resources so its session,
 * target and block are removed even when an assertion throws.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.economy.ThievingRewards;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder sets the test namespace, and turning prefixing off makes the template name
 * "pvm_empty" refer to the structure directly rather than to one prefixed with the class name.
 */
@GameTestHolder("anotherscape_thieving")
@PrefixGameTestTemplate(false)
public final class ThievingStallGameTests {
    /**
     * Pure arithmetic over the catalog: for each stall type, the AFK XP per tick at every level
     * from unlock to 99 must stay below the modelled XP per tick of pickpocketing its counterpart.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void stallsStayBelowActivePickpocketingAtEveryLevel(GameTestHelper h) {
        // Catalog columns as these tests read them: 1 is the unlock level, 2 is the XP per theft,
        // 3 is the cycle length in ticks and 4 is the coin reward.
        for (int type = 0; type < OsrsThievingStallCatalog.TYPES.length; type++) {
            int required = OsrsThievingStallCatalog.number(type, 1);
            int xp = OsrsThievingStallCatalog.number(type, 2);
            var profile = OsrsGeneratedContent.thievingProfile(
                    ResourceLocation.fromNamespaceAndPath("anotherscape",
                            OsrsThievingStallCatalog.pickpocketCounterpart(type)));
            // The stall may not unlock before its pickpocket counterpart, so the counterpart is
            // always an option when the comparison below applies.
            h.assertTrue(profile != null && profile.requiredLevel() <= required, "Counterpart is unlocked");
            // The active reward is computed by the same reward function the pickpocketing code
            // uses, so the comparison follows any change to that formula.
            long activeXp = ThievingRewards.pickpocketExperience(profile.minimumCoins(), profile.maximumCoins(), profile.tier());
            // The exact doubling is checked with a long product so a large catalog value cannot
            // overflow before the comparison.
            h.assertTrue(xp > 0 && xp * 2L == activeXp, "Half the counterpart's XP per theft");
            h.assertValueEqual(OsrsThievingStallCatalog.number(type, 3), 80, "Four-second cycle");
            for (int level = required; level <= 99; level++) {
                // Modelled pickpocket success chance: it starts at 0.90 for tier 1, drops 0.12 per
                // tier above 1, rises linearly by 0.5 in total across levels 1 to 99, and is
                // capped at 1. For example, tier 1 at level 99 gives 0.90 + 0.5 = 1.4, which is
                // capped to 1.0, and tier 2 at level 1 gives 0.78.
                double success = Math.min(1.0D, 0.90D - (profile.tier() - 1) * 0.12D + (level - 1) * 0.5D / 98.0D);
                // The denominator is the expected ticks per pickpocket attempt, with 16 ticks for
                // a success and 40 for a failure. At success 0.78 that is 12.48 + 8.8 = 21.28
                // ticks for 0.78 of activeXp, about 0.037 * activeXp per tick.
                double activeRate = activeXp * success / (16.0D * success + 40.0D * (1.0D - success));
                // AFK XP per tick is xp / 80 = activeXp / 160 = 0.00625 * activeXp, so the check
                // fails only if success fell very low. That is why every level is looped rather
                // than just the unlock level.
                h.assertTrue(xp / 80.0D < activeRate, "AFK XP is lower at player level " + level);
            }
            // Compares every pair of catalog types: stalls with the same unlock level must give
            // identical XP, and XP must not decrease as the unlock level rises.
            for (int other = 0; other < OsrsThievingStallCatalog.TYPES.length; other++) {
                int otherLevel = OsrsThievingStallCatalog.number(other, 1);
                int otherXp = OsrsThievingStallCatalog.number(other, 2);
                if (otherLevel == required) h.assertValueEqual(xp, otherXp, "Equal levels give equal XP");
                if (otherLevel > required) h.assertTrue(otherXp >= xp, "Higher stalls never give less XP");
            }
        }
        h.succeed();
    }

    /**
     * Walks one session through its whole life: starting it, rejecting repeat clicks, sharing it
     * across targets of the same stall, paying on server ticks, switching stalls, and dropping it
     * once the player is offline.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void oneClickRepeatsWithoutClickOrTargetBypasses(GameTestHelper h) throws Exception {
        // With zero thieving XP, the fixture's stall must be a level-1 stall, or the main-hand
        // click below could not start a session.
        try (var f = new Fixture(h, 0, 6165)) {
            // Session timing is read from the overworld clock, not the OSRS level's own time. The
            // test never advances that clock, so every due time is forced by writing session.next.
            long now = f.level.getServer().overworld().getGameTime();
            // The off-hand event goes through the real event handler, so the hand check in
            // interactAt is what rejects it.
            OsrsThievingStalls.interactAt(new PlayerInteractEvent.EntityInteractSpecific(f.player, InteractionHand.OFF_HAND, f.target, f.target.position()));
            h.assertTrue(OsrsThievingStalls.session(f.player) == null, "Offhand cannot start a session");
            OsrsThievingStalls.interactAt(new PlayerInteractEvent.EntityInteractSpecific(f.player, InteractionHand.MAIN_HAND, f.target, f.target.position()));
            var session = OsrsThievingStalls.session(f.player);
            h.assertTrue(session != null, "One main-hand click starts AFK stealing");
            // Starting a session schedules the first theft one full 80-tick cycle later instead of
            // paying on the click.
            h.assertTrue(session.next == now + 80L, "First theft waits a full cycle");
            // advance returns true for a session that should continue, even when the theft is not
            // yet due and nothing is paid.
            h.assertTrue(OsrsThievingStalls.advance(f.player, session), "Pending theft stays active");
            h.assertTrue(SkillProgress.experience(f.player, "thieving") == 0L, "No instant XP");
            h.assertTrue(CoinPouchData.carried(f.player) == 0L, "No instant coins");

            // Repeated use on the same target must return the identical session object with an
            // unchanged due time, so spam cannot shorten the cycle.
            for (int i = 0; i < 10; i++) OsrsThievingStalls.use(f.player, f.target);
            h.assertTrue(OsrsThievingStalls.session(f.player) == session && session.next == now + 80L,
                    "Click spam cannot reset or accelerate the session");

            // A second target entity built from the same asset instance counts as the same stall,
            // so using it keeps the existing session instead of replacing it.
            var tile = OsrsThievingStalls.createTarget(f.level, f.anchor, f.instance,
                    UUID.randomUUID(), f.target.getX(), f.target.getY(), f.target.getZ());
            try {
                f.level.addFreshEntity(tile);
                OsrsThievingStalls.use(f.player, tile);
                h.assertTrue(OsrsThievingStalls.session(f.player) == session, "Tiles share the same stall session");
            } finally {
                tile.discard();
            }
            // One tick before the due time, advance must still pay nothing. This pins the
            // comparison as "not before next" rather than an off-by-one.
            session.next = now + 1L;
            OsrsThievingStalls.advance(f.player, session);
            h.assertTrue(SkillProgress.experience(f.player, "thieving") == 0L, "Final waiting tick gives no XP");
            // The server tick only handles players that the PlayerList knows as online. The fake
            // player is inserted into the live UUID map and removed in the finally block so other
            // tests never see it.
            var online = onlinePlayers(f.level);
            online.put(f.player.getUUID(), f.player);
            try {
                // Each cycle forces the theft due and back-dates the shared attempt cooldown by a
                // full 80 ticks, so tick has to pay exactly once. With this stall's 8 XP and 24
                // GP, three cycles give 24 XP and 72 GP.
                for (int cycle = 1; cycle <= 3; cycle++) {
                    session.next = now;
                    f.player.getPersistentData().putLong("AnotherscapeThievingLastAttempt", now - 80L);
                    // The event's first argument is a supplier that always reports time remaining,
                    // so tick is not cut short.
                    OsrsThievingStalls.tick(new ServerTickEvent.Post(() -> true, f.level.getServer()));
                    h.assertTrue(OsrsThievingStalls.session(f.player) == session, "Server tick keeps the AFK session active");
                    // After each payment next is reset to now + 80. The extra advance call right
                    // after it must therefore find nothing due and add no second reward.
                    h.assertTrue(SkillProgress.experience(f.player, "thieving") == cycle * 8L, "One XP reward per cycle");
                    h.assertTrue(CoinPouchData.carried(f.player) == cycle * 24L, "Existing GP is preserved");
                    h.assertTrue(session.next == now + 80L, "Next theft waits another full cycle");
                    OsrsThievingStalls.advance(f.player, session);
                    h.assertTrue(SkillProgress.experience(f.player, "thieving") == cycle * 8L, "No duplicate reward");
                }
            } finally {
                online.remove(f.player.getUUID());
            }

            // A second instance on the same asset block gives a distinct stall to switch to. Only
            // one constructor field differs from the fixture's instance.
            var second = new OsrsMapAssetBlockEntity.Instance(6165, 10, 0, 6, 0, 4,
                    false, 0, 0, 0, false, -1, 0, 0);
            f.assets.addInstance(second);
            var other = OsrsThievingStalls.createTarget(f.level, f.anchor, second,
                    UUID.randomUUID(), f.target.getX(), f.target.getY(), f.target.getZ());
            try {
                f.level.addFreshEntity(other);
                // Switching to a different stall through start replaces the session and restarts
                // the wait. The XP stays at the 24 earned in the three cycles above.
                h.assertTrue(OsrsThievingStalls.start(f.player, other), "Can select another unlocked stall");
                h.assertTrue(OsrsThievingStalls.session(f.player).next == now + 80L, "Switching waits a full cycle");
                h.assertTrue(SkillProgress.experience(f.player, "thieving") == 24L, "Switching cannot award XP");
            } finally {
                other.discard();
            }
            // The player was removed from the online map in the finally block above, so this tick
            // must discard the session without paying.
            OsrsThievingStalls.tick(new ServerTickEvent.Post(() -> true, f.level.getServer()));
            h.assertTrue(OsrsThievingStalls.session(f.player) == null, "Offline players are removed by the server tick");
        }
        h.succeed();
    }

    /**
     * Each interruption is applied on its own and then undone, so every false from advance comes
     * from exactly one condition. The final check proves that none of these calls paid anything.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void interruptionsStopWithoutPaying(GameTestHelper h) {
        try (var f = new Fixture(h, 1, 6165)) {
            OsrsThievingStalls.start(f.player, f.target);
            var session = OsrsThievingStalls.session(f.player);
            // Makes the theft due right away, so a true result here would have paid. That turns
            // each false below into a real interruption rather than an early check.
            session.next = f.level.getServer().overworld().getGameTime();

            // A 0.30-block shift away from session.start is enough to count as moving. Resetting
            // to session.start restores the exact starting position for the later checks.
            f.player.setPos(f.player.position().add(0.30D, 0.0D, 0.0D));
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Moving stops stealing");
            f.player.setPos(session.start);

            f.player.setShiftKeyDown(true);
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Sneaking stops stealing");
            f.player.setShiftKeyDown(false);

            // A non-zero hurtTime is how the test simulates having just taken damage.
            f.player.hurtTime = 1;
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Damage stops stealing");
            f.player.hurtTime = 0;

            // Both non-survival modes must block continuing an existing session and starting a new
            // one. Survival is restored after the loop.
            for (var mode : new net.minecraft.world.level.GameType[]{
                    net.minecraft.world.level.GameType.CREATIVE,
                    net.minecraft.world.level.GameType.SPECTATOR}) {
                f.player.setGameMode(mode);
                h.assertFalse(OsrsThievingStalls.advance(f.player, session), "No AFK stealing in " + mode);
                h.assertFalse(OsrsThievingStalls.start(f.player, f.target), "No new session in " + mode);
            }
            f.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);

            // Any open menu other than the player's own inventory menu counts as being busy. The
            // chest menu is a throwaway with 27 empty slots.
            f.player.containerMenu = net.minecraft.world.inventory.ChestMenu.threeRows(1,
                    f.player.getInventory(), new net.minecraft.world.SimpleContainer(27));
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Containers stop stealing");
            f.player.containerMenu = f.player.inventoryMenu;

            // An attempt recorded 15 ticks ago, such as one from another thieving action, shares
            // the cooldown key, so the AFK theft must wait. The key is removed afterwards so the
            // next check starts clean.
            f.player.getPersistentData().putLong("AnotherscapeThievingLastAttempt",
                    f.level.getServer().overworld().getGameTime() - 15L);
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Other thieving shares the attempt cooldown");
            f.player.getPersistentData().remove("AnotherscapeThievingLastAttempt");

            // caught writes the caught-until key that advance checks. The test clears that key
            // itself, since caught leaves it on the player.
            ThievingRewards.caught(f.player);
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Being caught blocks AFK rewards");
            f.player.getPersistentData().remove("AnotherscapeThievingCaughtUntil");

            // Attack and logout go through the real event handlers, and each must clear the
            // player's session at once. The older session object is kept to run the remaining
            // advance checks.
            OsrsThievingStalls.start(f.player, f.target);
            OsrsThievingStalls.attack(new AttackEntityEvent(f.player, f.target));
            h.assertTrue(OsrsThievingStalls.session(f.player) == null, "Attacking cancels the active session");

            OsrsThievingStalls.start(f.player, f.target);
            OsrsThievingStalls.logout(new PlayerEvent.PlayerLoggedOutEvent(f.player));
            h.assertTrue(OsrsThievingStalls.session(f.player) == null, "Logout cancels immediately");

            // A fake player in the overworld stands at the exact start position, so only its
            // dimension differs from the session's level.
            var remote = new net.neoforged.neoforge.common.util.FakePlayer(f.level.getServer().overworld(),
                    new com.mojang.authlib.GameProfile(UUID.randomUUID(), "OtherDimension"));
            remote.setPos(session.start);
            h.assertFalse(OsrsThievingStalls.advance(remote, session), "Other dimensions cannot continue stealing");

            // Zero health counts as dead, and health is restored to 20 so the final check sees
            // only the removed stall.
            f.player.setHealth(0.0F);
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Death stops stealing");
            f.player.setHealth(20.0F);

            // Emptying the asset block's instance list removes the stall behind the target.
            // advance must notice this, refuse to pay and discard the now stale target entity.
            f.assets.setInstances(List.of());
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Removed source stalls cannot pay");
            h.assertTrue(f.target.isRemoved(), "Stale targets are discarded");
            h.assertTrue(SkillProgress.experience(f.player, "thieving") == 0L
                    && CoinPouchData.carried(f.player) == 0L, "Interrupted cycles never award anything");
        }
        h.succeed();
    }

    /**
     * For every catalog type, checks the unlock level, the exact XP and GP, and item loot through
     * steal. Then checks the inventory-space rules: a full inventory blocks item loot, coin-only
     * stalls ignore space, and partial stacks count as room.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void everyStallRetainsLevelsLootAndInventoryProtection(GameTestHelper h) {
        try (var f = new Fixture(h, 2, 6163)) {
            for (int type = 0; type < OsrsThievingStallCatalog.TYPES.length; type++) {
                int required = OsrsThievingStallCatalog.number(type, 1);
                f.player.getInventory().clearContent();
                f.player.getPersistentData().remove("AnotherscapeThievingLastAttempt");
                // Level-1 stalls have no lower level to test. For the others, XP is set exactly
                // one level below the unlock level to prove the threshold.
                if (required > 1) {
                    SkillProgress.replaceExperiences(f.player, Map.of("thieving",
                            SkillsBookData.experienceForLevel(required - 1)));
                    h.assertFalse(OsrsThievingStalls.steal(f.player, f.assets, "test", type),
                            "Unlock level is enforced");
                }
                // experienceForLevel gives the XP needed for exactly that level, so the player
                // sits right at the unlock threshold.
                SkillProgress.replaceExperiences(f.player, Map.of("thieving",
                        SkillsBookData.experienceForLevel(required)));
                long before = SkillProgress.experience(f.player, "thieving");
                long coins = CoinPouchData.carried(f.player);
                h.assertTrue(OsrsThievingStalls.steal(f.player, f.assets, "test", type), "Unlocked stall pays");
                h.assertTrue(SkillProgress.experience(f.player, "thieving") - before
                        == OsrsThievingStallCatalog.number(type, 2), "Catalog XP matches actual reward");
                h.assertTrue(CoinPouchData.carried(f.player) - coins == OsrsThievingStallCatalog.number(type, 4),
                        "Existing GP reward is preserved");
                // Rows with more than five entries carry item loot, so only those stalls must
                // leave something in the inventory.
                if (OsrsThievingStallCatalog.TYPES[type].length > 5)
                    h.assertTrue(f.player.getInventory().items.stream().anyMatch(stack -> !stack.isEmpty()),
                            "Item loot is preserved");
            }

            // Level 5 is set before starting a session at the fixture's stall, then every main
            // inventory slot is filled with full stone stacks so its item loot cannot fit.
            SkillProgress.replaceExperiences(f.player, Map.of("thieving",
                    SkillsBookData.experienceForLevel(5)));
            h.assertTrue(OsrsThievingStalls.start(f.player, f.target), "Baker stall starts at level five");
            var session = OsrsThievingStalls.session(f.player);
            // The due time and the cleared cooldown key make sure the only thing left to block the
            // theft is the full inventory.
            session.next = f.level.getServer().overworld().getGameTime();
            f.player.getPersistentData().remove("AnotherscapeThievingLastAttempt");
            for (int slot = 0; slot < f.player.getInventory().items.size(); slot++)
                f.player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            long before = SkillProgress.experience(f.player, "thieving");
            long coins = CoinPouchData.carried(f.player);
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Full inventory ends AFK stealing");
            h.assertTrue(SkillProgress.experience(f.player, "thieving") == before
                    && CoinPouchData.carried(f.player) == coins, "No XP or GP for loot that cannot fit");
            // A theft blocked by space must not write the attempt key, so the player can retry at
            // once after making room.
            h.assertFalse(f.player.getPersistentData().contains("AnotherscapeThievingLastAttempt"),
                    "Full inventory consumes no attempt");

            // Type 19 is expected to give only coins, so the same full stone inventory must not
            // block it.
            h.assertTrue(OsrsThievingStalls.steal(f.player, f.assets, "coinOnly", 19),
                    "Coin-only stalls work with full inventories");
            f.player.getInventory().clearContent();
            // Starting at slot 1 leaves slot 0 free for a moment, then slots 0 to 2 are
            // overwritten with 63-item crop stacks. Each has one free space and there is no empty
            // slot, so type 0's loot must fit into an existing stack.
            for (int slot = 1; slot < f.player.getInventory().items.size(); slot++)
                f.player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            f.player.getInventory().setItem(0, new ItemStack(Items.POTATO, 63));
            f.player.getInventory().setItem(1, new ItemStack(Items.BEETROOT, 63));
            f.player.getInventory().setItem(2, new ItemStack(Items.CARROT, 63));
            f.player.getPersistentData().remove("AnotherscapeThievingLastAttempt");
            // The attempt key is cleared first because the coin-only theft above recorded an
            // attempt.
            h.assertTrue(OsrsThievingStalls.steal(f.player, f.assets, "stack", 0),
                    "Existing stack room counts as space");

            // Dropping XP to zero while the session is still set up makes the level requirement
            // alone end it.
            SkillProgress.replaceExperiences(f.player, Map.of("thieving", 0L));
            h.assertFalse(OsrsThievingStalls.advance(f.player, session), "Losing the required level ends the session");
        }
        h.succeed();
    }

    /**
     * Samples 128 seeded thefts at the magic stall and checks each gives exactly one stack of one
     * rune from a ten-rune pool, with 10 to 20 of a basic rune and 5 to 10 of a utility rune, and
     * that all ten runes appear.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void magicStallsGiveRuneBundlesAndCommonUtilityRunes(GameTestHelper h) {
        var basicRunes = java.util.Set.of("air_rune", "water_rune", "earth_rune", "fire_rune", "mind_rune", "body_rune");
        var utilityRunes = java.util.Set.of("chaos_rune", "cosmic_rune", "nature_rune", "law_rune");
        var observed = new java.util.HashSet<String>();
        try (var f = new Fixture(h, 3, 4877)) {
            int type = OsrsThievingStallCatalog.type(4877);
            SkillProgress.replaceExperiences(f.player, Map.of("thieving",
                    SkillsBookData.experienceForLevel(65)));

            // Level 65 is set before the loop. Each roll clears the inventory and cooldown so
            // every theft succeeds and leaves only its own reward.
            for (int roll = 0; roll < 128; roll++) {
                f.player.getInventory().clearContent();
                f.player.getPersistentData().remove("AnotherscapeThievingLastAttempt");
                // Seeds are spread by multiplying with 104,729, so the 128 rolls are repeatable
                // yet use different random states.
                f.player.getRandom().setSeed(roll * 104_729L);
                h.assertTrue(OsrsThievingStalls.steal(f.player, f.assets, "runes", type),
                        "Magic stall pays a rune bundle");

                var rewards = f.player.getInventory().items.stream().filter(stack -> !stack.isEmpty()).toList();
                h.assertValueEqual(rewards.size(), 1, "Each theft gives one rune type");
                var reward = rewards.getFirst();
                var id = BuiltInRegistries.ITEM.getKey(reward.getItem());
                h.assertTrue(id.getNamespace().equals("anotherscape"), "Magic stall gives registered runes");
                String rune = id.getPath();
                h.assertTrue(basicRunes.contains(rune) || utilityRunes.contains(rune), "Rune belongs to the common pool");
                // Basic and utility runes use different quantity ranges; for example, a law rune
                // stack of 12 would fail the 5 to 10 bound.
                int minimum = basicRunes.contains(rune) ? 10 : 5;
                int maximum = basicRunes.contains(rune) ? 20 : 10;
                h.assertTrue(reward.getCount() >= minimum && reward.getCount() <= maximum,
                        "Rune bundle has the intended quantity: " + rune);
                observed.add(rune);
            }
            var expected = new java.util.HashSet<>(basicRunes);
            expected.addAll(utilityRunes);
            // The observed set must equal the full pool, so a rune that never drops fails the test
            // as surely as an unexpected one.
            h.assertTrue(observed.equals(expected), "Common pulls include all ten runes, including nature and law");
        }
        h.succeed();
    }

    /**
     * Checks that a rune bundle is inserted all at once. Having room for all but one rune blocks
     * the whole theft without partial insertion, XP, GP or a cooldown, while room split across two
     * partial stacks is enough.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void runeBundlesRequireSpaceForTheEntireReward(GameTestHelper h) {
        try (var f = new Fixture(h, 4, 4877)) {
            int type = OsrsThievingStallCatalog.type(4877);
            SkillProgress.replaceExperiences(f.player, Map.of("thieving",
                    SkillsBookData.experienceForLevel(65)));

            // Record the reward for a fixed seed, then replay that seed against a nearly full inventory.
            f.player.getRandom().setSeed(42L);
            // This assumes steal draws from the player's random source the same way each time, so
            // re-seeding with 42 reproduces the same rune and count.
            h.assertTrue(OsrsThievingStalls.steal(f.player, f.assets, "baseline", type),
                    "Baseline rune bundle pays");
            var reward = f.player.getInventory().items.stream().filter(stack -> !stack.isEmpty())
                    .findFirst().orElseThrow().copy();
            h.assertTrue(reward.getCount() >= 5, "Inventory regression uses a multi-rune reward");

            for (int slot = 0; slot < f.player.getInventory().items.size(); slot++)
                f.player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            var partial = reward.copy();
            // The partial stack leaves exactly count - 1 free spaces. For a 12-rune reward with a
            // 64 stack limit, slot 0 holds 53 and has room for 11.
            partial.setCount(partial.getMaxStackSize() - reward.getCount() + 1);
            f.player.getInventory().setItem(0, partial);
            int beforeCount = partial.getCount();
            long beforeXp = SkillProgress.experience(f.player, "thieving");
            long beforeCoins = CoinPouchData.carried(f.player);
            f.player.getPersistentData().remove("AnotherscapeThievingLastAttempt");

            // Re-seeding gives the same bundle, which now overflows by one rune and must be
            // refused whole.
            f.player.getRandom().setSeed(42L);
            h.assertFalse(OsrsThievingStalls.steal(f.player, f.assets, "blocked", type),
                    "Room for all but one rune still blocks the entire theft");
            h.assertValueEqual(f.player.getInventory().getItem(0).getCount(), beforeCount,
                    "Blocked reward is not partially inserted");
            h.assertTrue(SkillProgress.experience(f.player, "thieving") == beforeXp
                    && CoinPouchData.carried(f.player) == beforeCoins, "Blocked bundle pays no XP or GP");
            h.assertFalse(f.player.getPersistentData().contains("AnotherscapeThievingLastAttempt"),
                    "Blocked bundle consumes no attempt");

            // Slot 1 gets one free space, so the two partial stacks together hold count - 1 + 1 =
            // count runes exactly, and both must end up full.
            var second = reward.copy();
            second.setCount(second.getMaxStackSize() - 1);
            f.player.getInventory().setItem(1, second);
            f.player.getRandom().setSeed(42L);
            // The blocked attempt above wrote no cooldown key, so this theft needs no reset. The
            // XP and GP baselines still date from before the blocked attempt.
            h.assertTrue(OsrsThievingStalls.steal(f.player, f.assets, "split", type),
                    "The whole bundle fits across two partial stacks without an empty slot");
            h.assertValueEqual(f.player.getInventory().getItem(0).getCount(), reward.getMaxStackSize(),
                    "First partial stack is filled");
            h.assertValueEqual(f.player.getInventory().getItem(1).getCount(), reward.getMaxStackSize(),
                    "Second partial stack is filled");
            h.assertTrue(SkillProgress.experience(f.player, "thieving") - beforeXp
                            == OsrsThievingStallCatalog.number(type, 2)
                            && CoinPouchData.carried(f.player) - beforeCoins
                            == OsrsThievingStallCatalog.number(type, 4),
                    "Fitting bundle pays exactly one theft's XP and GP");
        }
        h.succeed();
    }

    /**
     * Rolls the scimitar stall's loot table many times to show scimitars are rare and the pool has
     * exactly the twelve listed items. Then it replays one seed per scimitar through steal and
     * checks the real item, stack size, sword behaviour and durability.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void scimitarStallsRarelyGiveEveryNonGildedScimitar(GameTestHelper h) {
        var expected = java.util.Set.of("anotherscape:bronze_scimitar", "anotherscape:iron_scimitar",
                "anotherscape:steel_scimitar", "anotherscape:black_scimitar", "anotherscape:white_scimitar",
                "anotherscape:mithril_scimitar", "anotherscape:adamant_scimitar", "anotherscape:rune_scimitar",
                "anotherscape:rune_scimitar_guthix", "anotherscape:rune_scimitar_saradomin",
                "anotherscape:rune_scimitar_zamorak", "anotherscape:dragon_scimitar");
        var newWeaponDurability = java.util.Map.of(
                "anotherscape:bronze_scimitar", 180,
                "anotherscape:iron_scimitar", 250,
                "anotherscape:steel_scimitar", 320,
                "anotherscape:black_scimitar", 350,
                "anotherscape:white_scimitar", 350,
                "anotherscape:mithril_scimitar", 384,
                "anotherscape:adamant_scimitar", 512);

        try (var f = new Fixture(h, 5, 4878)) {
            int type = OsrsThievingStallCatalog.type(4878);
            h.assertValueEqual(type, 15, "Scimitar stall uses its rare pool");

            var seeds = new java.util.HashMap<String, Long>();
            int rareRolls = 0;
            // Calling lootItem directly samples the pool without touching the inventory. A null
            // result means an ordinary theft with no item.
            for (int roll = 0; roll < 16_384; roll++) {
                long seed = roll * 104_729L;
                f.player.getRandom().setSeed(seed);
                String id = OsrsThievingStallCatalog.lootItem(type, f.player.getRandom());
                // Only the first seed for each outcome is kept, with "" standing for no drop, so
                // each scimitar can be reproduced later.
                seeds.putIfAbsent(id == null ? "" : id, seed);
                if (id != null) {
                    rareRolls++;
                    h.assertTrue(expected.contains(id), "Only registered non-gilded scimitars can drop: " + id);
                }
            }
            // Out of 16,384 rolls, more than 64 and fewer than 256 must drop a scimitar, which is
            // between about 0.4% and 1.6%.
            h.assertTrue(rareRolls > 64 && rareRolls < 256, "Scimitars remain rare across deterministic rolls");
            h.assertTrue(seeds.containsKey(""), "Ordinary thefts have no scimitar drop");
            var observed = new java.util.HashSet<>(seeds.keySet());
            observed.remove("");
            h.assertTrue(observed.equals(expected), "The rare pool includes every non-gilded scimitar from bronze onward");

            SkillProgress.replaceExperiences(f.player, Map.of("thieving",
                    SkillsBookData.experienceForLevel(65)));
            for (String id : expected) {
                f.player.getInventory().clearContent();
                f.player.getPersistentData().remove("AnotherscapeThievingLastAttempt");
                long beforeXp = SkillProgress.experience(f.player, "thieving");
                long beforeCoins = CoinPouchData.carried(f.player);
                // Replaying the seed through steal assumes steal makes the same first loot draw as
                // lootItem, so this exact scimitar is awarded.
                f.player.getRandom().setSeed(seeds.get(id));

                h.assertTrue(OsrsThievingStalls.steal(f.player, f.assets, "scimitar", type),
                        "Rare scimitar theft succeeds");
                var rewards = f.player.getInventory().items.stream().filter(stack -> !stack.isEmpty()).toList();
                h.assertValueEqual(rewards.size(), 1, "Rare theft gives one scimitar stack");
                var reward = rewards.getFirst();
                h.assertTrue(reward.getItem() instanceof net.minecraft.world.item.SwordItem,
                        "Every scimitar reward is a usable melee weapon");
                h.assertTrue(reward.is(net.minecraft.tags.ItemTags.SWORDS),
                        "Scimitars receive sword integrations");
                // Only the scimitars listed in the durability map are checked for max damage. The
                // rune, god-aligned and dragon variants are checked only for type, tags and count.
                if (newWeaponDurability.containsKey(id))
                    h.assertValueEqual(reward.getMaxDamage(), newWeaponDurability.get(id),
                            "New scimitars use the correct material durability");
                h.assertValueEqual(reward.getCount(), 1, "Rare theft gives exactly one scimitar");
                h.assertTrue(BuiltInRegistries.ITEM.getKey(reward.getItem()).toString().equals(id),
                        "The actual registered reward matches the rolled scimitar");
                h.assertTrue(SkillProgress.experience(f.player, "thieving") - beforeXp
                        == OsrsThievingStallCatalog.number(type, 2)
                        && CoinPouchData.carried(f.player) - beforeCoins
                        == OsrsThievingStallCatalog.number(type, 4),
                        "Rare drops retain exactly one theft's XP and GP");
            }
        }
        h.succeed();
    }

    /**
     * With a full stone inventory, a roll that would drop a scimitar must block the whole theft,
     * while an ordinary roll at the same stall must still pay its XP and GP and add no item.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void scimitarDropsRequireInventorySpaceButOrdinaryTheftsStillPay(GameTestHelper h) {
        try (var f = new Fixture(h, 6, 4878)) {
            int type = 15;
            SkillProgress.replaceExperiences(f.player, Map.of("thieving",
                    SkillsBookData.experienceForLevel(65)));

            // Nullable boxed seeds let the loop stop early once both kinds of outcome have been
            // found.
            Long rareSeed = null;
            Long ordinarySeed = null;
            // The scan stops as soon as both outcomes are seen, so an ordinary seed is usually
            // found within the first few rolls.
            for (int roll = 0; roll < 16_384 && (rareSeed == null || ordinarySeed == null); roll++) {
                long seed = roll * 104_729L;
                f.player.getRandom().setSeed(seed);
                if (OsrsThievingStallCatalog.lootItem(type, f.player.getRandom()) == null) ordinarySeed = seed;
                else rareSeed = seed;
            }
            h.assertTrue(rareSeed != null && ordinarySeed != null, "Both rare and ordinary thefts are reachable");

            for (int slot = 0; slot < f.player.getInventory().items.size(); slot++)
                f.player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            long beforeXp = SkillProgress.experience(f.player, "thieving");
            long beforeCoins = CoinPouchData.carried(f.player);
            f.player.getRandom().setSeed(rareSeed);
            // Level 65 and a cleared cooldown leave inventory space as the only reason this steal
            // can fail.
            h.assertFalse(OsrsThievingStalls.steal(f.player, f.assets, "blockedScimitar", type),
                    "A rare scimitar cannot be awarded to a full inventory");
            h.assertTrue(SkillProgress.experience(f.player, "thieving") == beforeXp
                    && CoinPouchData.carried(f.player) == beforeCoins,
                    "Blocked rare reward pays no XP or GP");
            h.assertFalse(f.player.getPersistentData().contains("AnotherscapeThievingLastAttempt"),
                    "Blocked rare reward consumes no attempt");
            h.assertTrue(f.player.getInventory().items.stream().allMatch(
                            stack -> stack.is(Items.STONE) && stack.getCount() == 64),
                    "Blocked reward leaves the inventory intact");

            // The blocked theft paid nothing and wrote no cooldown key, so the same XP and coin
            // baselines are used to measure the ordinary theft.
            f.player.getRandom().setSeed(ordinarySeed);
            h.assertTrue(OsrsThievingStalls.steal(f.player, f.assets, "ordinaryScimitar", type),
                    "An ordinary scimitar-stall theft works with a full inventory");
            h.assertTrue(SkillProgress.experience(f.player, "thieving") - beforeXp
                    == OsrsThievingStallCatalog.number(type, 2)
                    && CoinPouchData.carried(f.player) - beforeCoins
                    == OsrsThievingStallCatalog.number(type, 4),
                    "Ordinary theft retains the original XP and GP");
            h.assertTrue(f.player.getInventory().items.stream().allMatch(
                            stack -> stack.is(Items.STONE) && stack.getCount() == 64),
                    "An ordinary theft gives no item");
        }
        h.succeed();
    }

    /**
     * Persistent-data key for the shared thieving attempt cooldown, which the tests above also
     * write as a string literal.
     */
    private static final String LAST = "AnotherscapeThievingLastAttempt";

    /**
     * Reads PlayerList's private playersByUUID map by reflection and returns the live map rather
     * than a copy, so entries put in it change who the server tick treats as online. If the field
     * is not found under that name, getDeclaredField throws NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static java.util.Map<UUID, ServerPlayer> onlinePlayers(ServerLevel level) throws Exception {
        var field = PlayerList.class.getDeclaredField("playersByUUID");
        field.setAccessible(true);
        return (java.util.Map<UUID, ServerPlayer>) field.get(level.getServer().getPlayerList());
    }

    /**
     * Test setup owned by a single test: the OSRS level, an asset block at its anchor with one
     * stall instance, a target entity for that instance, and a survival fake player with an empty
     * inventory and zero thieving XP.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final BlockPos anchor;
        final OsrsMapAssetBlockEntity.Instance instance;
        final OsrsMapAssetBlockEntity assets;
        final Interaction target;
        final FakePlayer player;

        /**
         * index only separates fixtures in space and in the player name. objectId picks which
         * stall the single instance represents.
         */
        Fixture(GameTestHelper h, int index, int objectId) {
            level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
            h.assertTrue(level != null, "OSRS dimension is available");
            // Each index moves the anchor 32 blocks along x, so tests that run together keep their
            // blocks and targets apart.
            anchor = new BlockPos(1_024 + index * 32, 300, 1_024);
            level.setBlockAndUpdate(anchor, ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState());
            assets = (OsrsMapAssetBlockEntity) level.getBlockEntity(anchor);
            instance = new OsrsMapAssetBlockEntity.Instance(objectId, 10, 0, 4, 0, 4,
                    false, 0, 0, 0, false, -1, 0, 0);
            assets.setInstances(List.of(instance));
            // The target is placed two blocks into the anchor in both x and z, and the player
            // stands two blocks further along z. This puts the player within reach but not at the
            // same spot.
            target = OsrsThievingStalls.createTarget(level, anchor, instance, UUID.randomUUID(),
                    anchor.getX() + 2, anchor.getY(), anchor.getZ() + 2);
            level.addFreshEntity(target);
            player = new FakePlayer(level, new com.mojang.authlib.GameProfile(UUID.randomUUID(),
                    "StallTest" + index));
            player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            // The player's starting position is what a new session records as its start, and the
            // movement check is measured against it.
            player.setPos(anchor.getX() + 2, anchor.getY(), anchor.getZ() + 4);
            player.getInventory().clearContent();
            SkillProgress.replaceExperiences(player, Map.of("thieving", 0L));
        }

        /**
         * Ends the session first, then removes the target entity and clears the asset block, so a
         * stale session never points at a discarded target.
         */
        @Override
        public void close() {
            // Stopping the session here also covers tests that end with a session still active or
            // fail partway through.
            OsrsThievingStalls.stop(player);
            target.discard();
            level.setBlockAndUpdate(anchor, Blocks.AIR.defaultBlockState());
        }
    }
}
