/*
 * Game tests for the skiff's sailing activities: trawling nets, the salvaging hook, the three
 * salvage-sorting stations, and the catalog data behind them. Each boat test uses the same setup:
 * captain() makes a fake player, boat() adds a helm and cargo hold, install() fits the facility by
 * simulated right-click, and skilled() grants level-92 skills. The tests then call
 * SailingFacilityOperations.tick directly through run() instead of waiting for server ticks. They
 * compare cargo slots and skill XP before and after. Two tests move into the OSRS map dimension
 * and place the boat with OsrsSailingActivities.world.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class SailingActivitiesGameTests {
    /**
     * Runs in the overworld, so any catch must come from ordinary trawling rather than a shoal.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void ordinaryTrawlingWorksWithoutShoalsAndStopsWhenFull(GameTestHelper h) {
        // The captain is still in creative while parts are installed; skilled() switches to
        // survival only after the installs.
        var player = captain(h.getLevel());
        var boat = boat(h.getLevel(), player, h.absoluteVec(new Vec3(15.0, 8.0, 15.0)));
        install(boat, player, "boat_trawling_net", new Vec3(0.8, 0.0, 1.2));
        skilled(player);
        // Puts water in the boat's own block and the three blocks below it.
        water(boat);
        boat.toggleNets(player);

        // Even fishing level 99 with net tier 3 finds no shoal outside the OSRS dimension.
        h.assertTrue(OsrsSailingActivities.shoalAt(boat, 99, 3) == null, "overworld never has shoals");
        var xp = SkillProgress.experience(player, "fishing");
        // 170 ticks with no velocity and no position change must catch nothing.
        run(boat, 170);
        h.assertTrue(boat.isEmpty(), "stationary boat cannot trawl");
        for (var i = 0; i < 160; i++) {
            // Alternates +0.06 and -0.06 on x, so the boat changes position every tick but ends
            // where it started after the 160 iterations.
            boat.setPos(boat.getX() + (i % 2 == 0 ? 0.06 : -0.06), boat.getY(), boat.getZ());
            SailingFacilityOperations.tick(boat);
        }
        h.assertFalse(boat.isEmpty(), "ordinary sailing catches fish without shoals");
        h.assertTrue(SkillProgress.experience(player, "fishing") > xp, "normal fishing XP");
        // The catch in slot 0 must differ from every shoal's fish.
        h.assertTrue(SailingActivityCatalog.shoals().stream()
                .noneMatch(s -> boat.getItem(0).is(item(s.fish()))), "deep-sea fish reserved for shoals");

        // Fills every cargo slot with 64 stone so no catch can be stored; the velocity set next
        // makes the boat count as moving without shifting its position.
        for (var i = 0; i < boat.getContainerSize(); i++) boat.setItem(i, new ItemStack(net.minecraft.world.item.Items.STONE, 64));
        boat.setDeltaMovement(0.1, 0.0, 0.0);
        xp = SkillProgress.experience(player, "fishing");
        run(boat, 200);
        h.assertValueEqual(SkillProgress.experience(player, "fishing"), xp, "full cargo grants no XP");
        boat.clearContent();
        // The second toggle raises the nets that the first toggle lowered.
        boat.toggleNets(player);
        run(boat, 200);
        h.assertTrue(boat.isEmpty(), "raised nets cannot catch");
        boat.discard();
        player.discard();
        h.succeed();
    }

    /**
     * Places the boat on the first catalog shoal's current point in the OSRS dimension and checks
     * the species, both XP gains, and the level and net-tier gates.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void osrsShoalsGiveBetterFishAndBothXpBonuses(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        // The dimension lookup can return null; this assertion stops the test before the null
        // level is used.
        h.assertTrue(level != null, "OSRS test dimension available");
        var player = captain(level);
        var shoal = SailingActivityCatalog.shoals().getFirst();
        // run() loops inside a single server tick, so game time never advances and the shoal stays
        // at this point for all 160 ticks.
        var point = shoal.position(level.getGameTime());
        var boat = boat(level, player, OsrsSailingActivities.world(point.x(), point.y(), 50.95));
        install(boat, player, "boat_trawling_net", new Vec3(0.8, 0.0, 1.2));
        skilled(player);
        water(boat);
        boat.toggleNets(player);
        boat.setDeltaMovement(0.1, 0.0, 0.0);
        var fishing = SkillProgress.experience(player, "fishing");
        var sailing = SkillProgress.experience(player, "sailing");
        run(boat, 160);
        h.assertTrue(boat.getItem(0).is(item(shoal.fish())), "matching shoal species");
        // The margins of 30 fishing XP and 11 sailing XP are the bounds that every catch without a
        // shoal must stay under.
        h.assertTrue(SkillProgress.experience(player, "fishing") - fishing > 30L, "shoal fishing exceeds every normal catch");
        h.assertTrue(SkillProgress.experience(player, "sailing") - sailing > 11L, "shoal sailing exceeds every normal catch");

        h.assertTrue(OsrsSailingActivities.shoalAt(boat, 1, 3) == null, "shoal fishing level enforced");
        var marlin = SailingActivityCatalog.shoals().stream().filter(s -> s.fish().equals("raw_marlin")).findFirst().orElseThrow();
        var marlinPoint = marlin.position(level.getGameTime());
        boat.setPos(OsrsSailingActivities.world(marlinPoint.x(), marlinPoint.y(), 50.95));
        // Even at fishing level 99, net tier 0 is refused at the marlin shoal.
        h.assertTrue(OsrsSailingActivities.shoalAt(boat, 99, 0) == null, "net tier enforced");
        boat.discard();
        player.discard();
        h.succeed();
    }

    /**
     * One empty-handed click on the hook must keep hauling into cargo across ticks, must not
     * resume after a save and load, and must stop when cargo is full or the boat moves.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void hookHaulsAfkIntoCargoAndSaveDoesNotRestartIt(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        var player = captain(level);
        var boat = boat(level, player, OsrsSailingActivities.world(3095.0, 2928.0, 50.95));
        install(boat, player, "boat_salvaging_hook", new Vec3(0.8, 0.0, 1.2));
        skilled(player);
        var xp = SkillProgress.experience(player, "sailing");
        // An empty hand makes the click at the hook's offset operate the hook instead of
        // installing another part.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        boat.interactAt(player, new Vec3(0.8, 0.0, 1.2), InteractionHand.MAIN_HAND);
        run(boat, 300);
        // 300 ticks must yield exactly 3 hauls in slot 0.
        h.assertValueEqual(boat.getItem(0).getCount(), 3, "one click continues for multiple hauls into cargo");
        h.assertTrue(boat.getItem(0).is(ModItems.SMALL_SALVAGE.get()), "correct salvage at Kharidian Sea wreck");
        h.assertTrue(SkillProgress.experience(player, "sailing") > xp, "AFK sailing XP");
        h.assertFalse(player.getInventory().contains(new ItemStack(ModItems.SMALL_SALVAGE.get())), "salvage goes to cargo");

        var restored = ModEntities.SKIFF.get().create(level);
        // Rebuilds a fresh skiff from the saved tag; cargo must survive, but the Salvaging flag
        // must come back false.
        restored.load(boat.saveWithoutId(new CompoundTag()));
        h.assertValueEqual(restored.getItem(0).getCount(), 3, "cargo survives save/load");
        h.assertFalse(restored.operations.getBoolean("Salvaging"), "load cannot resume offline activity");

        for (var i = 0; i < boat.getContainerSize(); i++) boat.setItem(i, new ItemStack(net.minecraft.world.item.Items.STONE, 64));
        xp = SkillProgress.experience(player, "sailing");
        run(boat, 100);
        h.assertFalse(boat.operations.getBoolean("Salvaging"), "full cargo stops hook");
        h.assertValueEqual(SkillProgress.experience(player, "sailing"), xp, "no XP for failed storage");
        boat.clearContent();
        // Restarts salvaging by hand, then gives the boat a velocity of 0.2 so that moving away
        // cancels it.
        boat.salvage(player);
        boat.setDeltaMovement(0.2, 0.0, 0.0);
        run(boat, 100);
        h.assertFalse(boat.operations.getBoolean("Salvaging"), "sailing away cancels salvage");
        restored.discard();
        boat.discard();
        player.discard();
        h.succeed();
    }

    /**
     * Works on a bare two-slot container. Case 1: two salvage plus a full stone stack leaves no
     * room for the ingot, so the exchange fails and both salvage remain. Case 2: with a single
     * salvage, using it up frees slot 0 for the ingot. Case 3: the ingot merges into a 63-ingot
     * stack, giving 64. Case 4: 128 ingots need two stacks, but removing the last salvage frees
     * only one slot, so nothing changes.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void salvageSortingIsAtomicAndUsesExistingStacks(GameTestHelper h) {
        var cargo = new SimpleContainer(2);
        cargo.setItem(0, new ItemStack(ModItems.SMALL_SALVAGE.get(), 2));
        cargo.setItem(1, new ItemStack(net.minecraft.world.item.Items.STONE, 64));
        h.assertFalse(SailingSalvaging.exchange(cargo, 2, 0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT)),
                "full hold rejects exchange");
        h.assertValueEqual(cargo.getItem(0).getCount(), 2, "input retained when no space");

        cargo.setItem(0, new ItemStack(ModItems.SMALL_SALVAGE.get()));
        h.assertTrue(SailingSalvaging.exchange(cargo, 2, 0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT)),
                "last salvage frees a slot");
        h.assertTrue(cargo.getItem(0).is(net.minecraft.world.item.Items.IRON_INGOT), "loot takes the freed slot");

        cargo.setItem(0, new ItemStack(ModItems.SMALL_SALVAGE.get(), 2));
        cargo.setItem(1, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 63));
        h.assertTrue(SailingSalvaging.exchange(cargo, 2, 0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT)),
                "existing stack receives loot");
        h.assertValueEqual(cargo.getItem(1).getCount(), 64, "merged correctly");
        h.assertFalse(SailingSalvaging.exchange(cargo, 2, 0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 128)),
                "oversized reward rejected atomically");
        h.assertValueEqual(cargo.getItem(0).getCount(), 1, "oversized reward keeps salvage");
        h.succeed();
    }

    /**
     * Three players each load 3 salvage and start sorting through a different entry point: the
     * world utility block, the crafted bench, and the boat facility. After 45 game ticks, each
     * must have consumed exactly one salvage.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void shoreAndBoatBenchesSortSalvage(GameTestHelper h) {
        var shore = captain(h.getLevel());
        var crafter = captain(h.getLevel());
        var sailor = captain(h.getLevel());
        var pos = h.absolutePos(new BlockPos(5, 3, 5));
        shore.setPos(pos.getCenter());
        // Flag 2 sends the block change to clients without neighbour updates.
        h.getLevel().setBlock(pos, ModBlocks.OSRS_UTILITY.get().defaultBlockState()
                .setValue(OsrsUtilityBlock.KIND, OsrsUtilityKind.SALVAGING_STATION), 2);
        var craftedPos = pos.offset(3, 0, 0);
        h.getLevel().setBlock(craftedPos, ModBlocks.SALVAGING_BENCH.get().defaultBlockState(), 2);
        crafter.setPos(craftedPos.getCenter());
        var boat = boat(h.getLevel(), sailor, h.absoluteVec(new Vec3(15.0, 4.0, 15.0)));
        install(boat, sailor, "boat_salvaging_station", new Vec3(0.0, 0.0, -0.65));
        skilled(shore);
        skilled(sailor);
        skilled(crafter);
        shore.getInventory().setItem(0, new ItemStack(ModItems.SMALL_SALVAGE.get(), 3));
        crafter.getInventory().setItem(0, new ItemStack(ModItems.SMALL_SALVAGE.get(), 3));
        // Boat sorting takes from the boat's cargo, so its salvage and loot are checked in boat
        // slots 0 and 1, not in the sailor's inventory.
        boat.setItem(0, new ItemStack(ModItems.SMALL_SALVAGE.get(), 3));
        var shoreXp = SkillProgress.experience(shore, "sailing");
        var boatXp = SkillProgress.experience(sailor, "sailing");
        OsrsUtilityBlock.open(OsrsUtilityKind.SALVAGING_STATION, h.getLevel(), pos, shore);
        h.getLevel().getBlockState(craftedPos).useWithoutItem(h.getLevel(), crafter,
                new BlockHitResult(craftedPos.getCenter(), Direction.UP, craftedPos, false));
        boat.operate(sailor, boat.part(SailingFacility.SALVAGING_STATION));
        // Each player's sorting is ticked once inside the delayed callback, and all assertions run
        // there.
        h.runAfterDelay(45L, () -> {
            SailingSalvaging.tickSorting(shore);
            SailingSalvaging.tickSorting(sailor);
            SailingSalvaging.tickSorting(crafter);
            h.assertValueEqual(shore.getInventory().getItem(0).getCount(), 2, "shore station consumes one salvage");
            h.assertValueEqual(boat.getItem(0).getCount(), 2, "boat station consumes one salvage");
            h.assertValueEqual(crafter.getInventory().getItem(0).getCount(), 2, "crafted bench consumes one salvage");
            h.assertTrue(SkillProgress.experience(shore, "sailing") > shoreXp, "shore sorting XP");
            h.assertTrue(SkillProgress.experience(sailor, "sailing") > boatXp, "boat sorting XP");
            h.assertFalse(shore.getInventory().getItem(1).isEmpty(), "shore loot");
            h.assertFalse(boat.getItem(1).isEmpty(), "boat loot");
            boat.discard(); shore.discard(); sailor.discard(); crafter.discard();
            h.succeed();
        });
    }

    /**
     * Checks that every salvage type has a registered item and at least one drop whose reward id
     * resolves, that both world object ids map to the salvaging station, and that the bench recipe
     * exists.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void salvageCatalogAndBenchTargetsAreRegistered(GameTestHelper h) {
        for (var type : SailingActivityCatalog.salvage()) {
            h.assertTrue(item(type.id()) != net.minecraft.world.item.Items.AIR, "salvage item registered");
            h.assertTrue(type.drops().stream().anyMatch(d -> BuiltInRegistries.ITEM.containsKey(SailingSalvaging.rewardId(d.name()))), "usable loot for " + type.id());
            // The result is discarded; this loop only calls rewardId on every drop name, so an
            // exception from any of them fails the test.
            for (var drop : type.drops()) SailingSalvaging.rewardId(drop.name());
        }
        h.assertTrue(OsrsUtilityKind.fromObject(60462, "").orElseThrow() == OsrsUtilityKind.SALVAGING_STATION, "world station ID");
        h.assertTrue(OsrsUtilityKind.fromObject(60463, "").orElseThrow() == OsrsUtilityKind.SALVAGING_STATION, "world station variant");
        h.assertTrue(h.getLevel().getRecipeManager().byKey(ResourceLocation.parse("anotherscape:salvaging_bench")).isPresent(), "bench craftable");
        h.succeed();
    }

    /**
     * Looks up the id in the anotherscape namespace; an unregistered id returns the air item,
     * which the registration test relies on.
     */
    private static net.minecraft.world.item.Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("anotherscape", id));
    }

    /**
     * Advances only facility logic, synchronously; level time and entity physics do not move.
     */
    private static void run(SailingBoatEntity boat, int ticks) {
        for (var i = 0; i < ticks; i++) SailingFacilityOperations.tick(boat);
    }
    private static FakePlayer captain(ServerLevel level) {
        // A random UUID gives each fake player its own identity, so several can coexist in one
        // test.
        var player = new FakePlayer(level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "SailingActivityTester"));
        player.setGameMode(GameType.CREATIVE);
        return player;
    }
    /**
     * Overwrites the player's skill-progress tag with level-92 experience in fishing, sailing and
     * construction, marked as initialized, and switches to survival.
     */
    private static void skilled(FakePlayer player) {
        player.setGameMode(GameType.SURVIVAL);
        var root = new CompoundTag();
        var xp = new CompoundTag();
        for (var skill : new String[] { "fishing", "sailing", "construction" }) xp.putLong(skill, SkillsBookData.experienceForLevel(92));
        root.put("Experience", xp);
        root.putBoolean("Initialized", true);
        player.getPersistentData().put("AnotherscapeSkillProgress", root);
    }
    private static SailingBoatEntity boat(ServerLevel level, FakePlayer captain, Vec3 pos) {
        // The anonymous subclass always reports the captain as controlling passenger and always
        // reports being in water, so the tests need neither a ridden boat nor real water for these
        // checks.
        var boat = new SailingBoatEntity(ModEntities.SKIFF.get(), level, SailingBoatKind.SKIFF) {
            @Override public net.minecraft.world.entity.LivingEntity getControllingPassenger() { return captain; }
            @Override public boolean isInWater() { return true; }
        };
        boat.setPos(pos);
        // The helm and cargo hold go in first, both at the local origin, before any facility a
        // test adds.
        install(boat, captain, "boat_helm", Vec3.ZERO);
        install(boat, captain, "boat_cargo_hold", Vec3.ZERO);
        return boat;
    }
    private static void install(SailingBoatEntity boat, FakePlayer player, String id, Vec3 local) {
        // Puts the part item in the main hand and right-clicks the boat at the given local offset,
        // the same route a player takes to fit a part.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.sailingPart(SailingPart.byId(id))));
        boat.interactAt(player, local, InteractionHand.MAIN_HAND);
    }
    private static void water(SailingBoatEntity boat) {
        for (var i = 0; i < 4; i++) {
            boat.level().setBlock(boat.blockPosition().below(i), Blocks.WATER.defaultBlockState(), 2);
        }
    }
}
