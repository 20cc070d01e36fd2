/*
 * Game tests for the sailing port task system. They check that the task catalog holds together,
 * that courier tasks carry their cargo by boat, that bounty tasks are credited by kills, how the
 * board menu handles clicks and distance, and the limits on slots and worlds. Most tests build
 * players through captain, which seeds sailing experience for a chosen level. Boat tests also
 * build a skiff through boat, which always reports the player as its controller and itself as in
 * water. The TestCaptain vessel field makes the player report that skiff as its vehicle. sail
 * moves the boat in steps of about one block and calls voyage at each, and cleanup unlinks the
 * vessel before discarding both.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing disabled, the template name "pvm_empty" is used as written rather than being
 * prefixed with the class name.
 */
@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class SailingPortTasksGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void portCatalogAndAllBountyTargetsAreUsable(GameTestHelper h) {
        // The catalog sizes are pinned exactly, so adding or removing any task, port or spawn
        // entry must update these numbers.
        h.assertValueEqual(SailingPortTaskCatalog.tasks().size(), 601, "438 sourced courier plus 163 bounty tasks");
        h.assertValueEqual(SailingPortTaskCatalog.ports().size(), 30, "thirty ports");
        h.assertValueEqual(SailingPortTaskCatalog.spawns().size(), 1692, "sourced sea habitats");
        // Every task needs positive xp and quantity, a level of at least 1, and a port that
        // resolves. Courier tasks and bounty tasks then face different checks.
        for (SailingPortTaskCatalog.Task task : SailingPortTaskCatalog.tasks()) {
            h.assertTrue(task.xp() > 0 && task.quantity() > 0 && task.level() >= 1, "valid task parameters");
            h.assertTrue(SailingPortTaskCatalog.port(task.port()) != null, "assignment port exists");
            if (task.courier()) {
                // A zero distance would mean the origin and destination coincide, so the route
                // could be finished without sailing.
                h.assertTrue(SailingPortTasks.requiredDistance(task) > 0.0, "distinct cargo route");
            } else {
                // Bounty targets are looked up under the anotherscape namespace, so the task's
                // entity string must be a bare path without a namespace.
                h.assertTrue(
                        BuiltInRegistries.ENTITY_TYPE.containsKey(
                                ResourceLocation.parse("anotherscape:" + task.entity())),
                        "registered target " + task.entity());
                h.assertTrue(
                        SailingPortTaskCatalog.spawns().stream()
                                .anyMatch(s -> s.entity().equals(task.entity())),
                        "target has authored habitat");
            }
        }
        // orElseThrow fails the test outright if an object id maps to no utility kind.
        h.assertTrue(OsrsUtilityKind.fromObject(60287, "").orElseThrow() == OsrsUtilityKind.PORT_NOTICE_BOARD, "notice target");
        h.assertTrue(OsrsUtilityKind.fromObject(60312, "").orElseThrow() == OsrsUtilityKind.PORT_LEDGER, "ledger target");
        h.assertValueEqual(new ItemStack(ModItems.PORT_TASK_CARGO.get()).getMaxStackSize(), 1, "crates occupy individual slots");
        // Both evidence items get a valuable-sounding custom name. The sell and alchemy prices
        // must still be zero, so neither valuation may rely on the display name.
        for (net.minecraft.world.item.Item item : new net.minecraft.world.item.Item[] {ModItems.PORT_TASK_CARGO.get(), ModItems.BOUNTY_TROPHY.get()}) {
            ItemStack evidence = new ItemStack(item);
            evidence.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal("Dragon platebody"));
            h.assertValueEqual(com.alsavia.anotherscape.economy.SurplusSellPrices.unitPrice(evidence), 0L,
                    "task evidence cannot be sold");
            h.assertValueEqual(com.alsavia.anotherscape.magic.HighAlchemyValues.value(evidence), 0L,
                    "renaming cannot alchemise free evidence");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void courierLoadsSailsDeliversAndPaysExactlyOnce(GameTestHelper h) {
        ServerLevel level = osrs(h);
        FakePlayer player = captain(level, 1);
        SailingPortTaskCatalog.Port port = SailingPortTaskCatalog.port("port_sarim");
        // The boat is built before the player is positioned, because boat() switches game mode and
        // clears the inventory.
        SailingBoatEntity boat = boat(player, port.position());
        player.setPos(port.position());
        // This picks the first level-1 courier offer that starts at this port. orElseThrow fails
        // the test if the board has none.
        SailingPortTaskCatalog.Task task = SailingPortTasks.offers(player, port).stream()
                .filter(t -> t.courier() && t.level() == 1 && t.origin().equals(port.id()))
                .findFirst().orElseThrow();
        h.assertTrue(SailingPortTasks.accept(player, port, task.id()), "accept real board offer");
        // The steps run in order: accept once, load once, then a claim at the origin must fail
        // while the cargo is still undelivered.
        h.assertFalse(SailingPortTasks.accept(player, port, task.id()), "cannot duplicate assignment");
        h.assertTrue(SailingPortTasks.loadCargo(player, port, task.id()), "load at origin");
        h.assertFalse(SailingPortTasks.loadCargo(player, port, task.id()), "cannot duplicate issued cargo");
        h.assertFalse(SailingPortTasks.claim(player, port, task.id()), "origin cannot pay for undelivered cargo");
        SailingPortTaskCatalog.Port destination = SailingPortTaskCatalog.port(task.destination());
        // sail only moves the boat, so the player is then placed at the destination separately for
        // the ledger claim.
        sail(player, boat, destination.position());
        player.setPos(destination.position());
        long beforeXp = SkillProgress.experience(player, "sailing");
        long beforeCoins = CoinPouchData.carried(player);
        h.assertTrue(SailingPortTasks.claim(player, destination, task.id()), "deliver at correct ledger");
        // The sailing XP gained must equal task.xp() exactly, which rules out both a missing award
        // and a double one.
        h.assertValueEqual(SkillProgress.experience(player, "sailing") - beforeXp, (long) task.xp(), "published XP exactly once");
        h.assertTrue(CoinPouchData.carried(player) > beforeCoins, "coin reward credited");
        h.assertFalse(SailingPortTasks.claim(player, destination, task.id()), "cannot double claim");
        // An empty hold after the claim shows that the claim removed the crate instead of leaving
        // it behind.
        h.assertTrue(boat.isEmpty(), "cargo consumed on completion");
        cleanup(player, boat);
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void courierRejectsFullCargoRelocationAndWrongOwner(GameTestHelper h) {
        FakePlayer player = captain(osrs(h), 1);
        SailingPortTaskCatalog.Port port = SailingPortTaskCatalog.port("port_sarim");
        SailingBoatEntity boat = boat(player, port.position());
        player.setPos(port.position());
        SailingPortTaskCatalog.Task task = SailingPortTasks.offers(player, port).stream()
                .filter(t -> t.courier() && t.level() == 1 && t.origin().equals(port.id()))
                .findFirst().orElseThrow();
        SailingPortTasks.accept(player, port, task.id());
        // Every slot is filled with a full stack of stone, so the hold has no room for a crate.
        for (int i = 0; i < boat.getContainerSize(); i++) boat.setItem(i, new ItemStack(Items.STONE, 64));
        h.assertFalse(SailingPortTasks.loadCargo(player, port, task.id()), "full boat refuses entire load");
        // Without a "Boat" UUID the assignment is not bound to a vessel, so loading can be
        // retried.
        h.assertFalse(SailingPortTasks.assignment(player, task.id()).hasUUID("Boat"), "failed load stays recoverable");
        boat.clearContent();
        h.assertTrue(SailingPortTasks.loadCargo(player, port, task.id()), "retry after freeing cargo succeeds");
        // The boat jumps straight to the destination with no voyage calls in between. A single
        // voyage call then has to recall the cargo and unbind the assignment.
        boat.setPos(SailingPortTaskCatalog.port(task.destination()).position());
        SailingPortTasks.voyage(player, boat);
        h.assertTrue(boat.isEmpty(), "teleported cargo recalled");
        h.assertFalse(SailingPortTasks.assignment(player, task.id()).hasUUID("Boat"), "can recollect after relocation");
        boat.setPos(port.position());
        h.assertTrue(SailingPortTasks.loadCargo(player, port, task.id()), "recalled cargo can be recollected");
        // A second captain's cargo item is forged for the same task id with a random nonce and
        // placed in slot 0. Claiming with it must fail because the item belongs to another owner.
        FakePlayer other = captain(osrs(h), 1);
        CompoundTag otherEntry = new CompoundTag();
        otherEntry.putInt("Id", task.id());
        otherEntry.putUUID("Nonce", UUID.randomUUID());
        boat.setItem(0, SailingPortTasks.taskItem(other, otherEntry, true, 1));
        sail(player, boat, SailingPortTaskCatalog.port(task.destination()).position());
        player.setPos(boat.position());
        h.assertFalse(SailingPortTasks.claim(player, SailingPortTaskCatalog.port(task.destination()), task.id()),
                "another captain's cargo is not proof");
        other.discard();
        cleanup(player, boat);
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void bountyRequiresAssignedSeaKillsAndPhysicalTrophies(GameTestHelper h) {
        // A level-92 captain is used so that the Port Sarim board offers at least one bounty.
        FakePlayer player = captain(osrs(h), 92);
        SailingPortTaskCatalog.Port port = SailingPortTaskCatalog.port("port_sarim");
        SailingBoatEntity boat = boat(player, port.position());
        player.setPos(port.position());
        SailingPortTaskCatalog.Task task = SailingPortTasks.offers(player, port).stream()
                .filter(t -> !t.courier()).findFirst().orElseThrow();
        h.assertTrue(SailingPortTasks.accept(player, port, task.id()), "accept bounty");
        CompoundTag entry = SailingPortTasks.assignment(player, task.id());
        h.assertFalse(SailingPortTasks.claim(player, port, task.id()), "no rewards before trophies");
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("anotherscape:" + task.entity()));
        // The preview entity is never added to the world. It only asks whether this entity type is
        // currently a target.
        LivingEntity preview = (LivingEntity) type.create(player.level());
        h.assertTrue(SailingPortTasks.isBountyTarget(player, preview), "assigned passive sea birds are cannon targets");
        // The loop stops once the count reaches the quantity, or after 2500 attempts. The
        // exact-count assertion below catches any shortfall.
        for (int i = 0; i < 2500 && SailingPortTasks.bountyCount(player, entry) < task.quantity(); i++) {
            LivingEntity target = (LivingEntity) type.create(player.level());
            target.setPos(boat.position());
            SailingPortTasks.creditKill(player, target);
            int count = SailingPortTasks.bountyCount(player, entry);
            // Crediting the same target a second time must leave the count unchanged, so each
            // death counts only once.
            SailingPortTasks.creditKill(player, target);
            h.assertValueEqual(SailingPortTasks.bountyCount(player, entry), count, "same death cannot credit twice");
            target.discard();
        }
        h.assertValueEqual(SailingPortTasks.bountyCount(player, entry), task.quantity(),
                "physical trophies reach exact requirement");
        h.assertFalse(SailingPortTasks.isBountyTarget(player, preview), "completed passive bounty stops attracting cannon fire");
        preview.discard();
        // The second captain gets its own boat at the same port, so the claim fails on ownership
        // rather than on having no vessel.
        FakePlayer wrong = captain(osrs(h), 92);
        SailingBoatEntity wrongBoat = boat(wrong, port.position());
        wrong.setPos(port.position());
        h.assertFalse(SailingPortTasks.claim(wrong, port, task.id()), "other player cannot claim assignment");
        cleanup(wrong, wrongBoat);
        // Bounties can be claimed at any port. Catherby is not the port where this one was
        // accepted.
        SailingPortTaskCatalog.Port anotherPort = SailingPortTaskCatalog.port("catherby");
        boat.setPos(anotherPort.position());
        player.setPos(boat.position());
        long xp = SkillProgress.experience(player, "sailing");
        h.assertTrue(SailingPortTasks.claim(player, anotherPort, task.id()), "bounty claim works at another port");
        h.assertValueEqual(SkillProgress.experience(player, "sailing") - xp, (long) task.xp(), "bounty XP");
        h.assertFalse(SailingPortTasks.claim(player, anotherPort, task.id()), "bounty single claim");
        cleanup(player, boat);
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void boardButtonsCannotBeStolenOrUsedRemotely(GameTestHelper h) {
        FakePlayer player = captain(osrs(h), 1);
        SailingPortTaskCatalog.Port port = SailingPortTaskCatalog.port("port_sarim");
        // The board's two coordinates are converted to world space at height 75. The block already
        // there is saved and restored at the end.
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(
                OsrsSailingActivities.world(port.board()[0], port.board()[1], 75.0));
        net.minecraft.world.level.block.state.BlockState oldState = player.level().getBlockState(pos);
        // Flag 2 sends the block change to clients without neighbour updates.
        player.level().setBlock(pos, ModBlocks.OSRS_UTILITY.get().defaultBlockState()
                .setValue(com.alsavia.anotherscape.block.OsrsUtilityBlock.KIND,
                        OsrsUtilityKind.PORT_NOTICE_BOARD), 2);
        player.setPos(pos.getCenter());
        SailingPortTaskMenu menu = new SailingPortTaskMenu(1, player, port, pos, SailingPortTaskMenu.Service.BOARD);
        player.containerMenu = menu;
        h.assertTrue(menu.stillValid(player), "authored board proxy usable");
        // Quick-move, swap and clone clicks on the preview slot must not move items or accept the
        // task.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(0, 0, ClickType.SWAP, player);
        menu.clicked(0, 2, ClickType.CLONE, player);
        h.assertTrue(player.getInventory().isEmpty() && menu.getCarried().isEmpty(), "previews never transfer");
        h.assertTrue(SailingPortTasks.active(player).isEmpty(), "unsupported clicks do not accept");
        // Only a plain pickup click on the offer slot accepts it.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        h.assertValueEqual(SailingPortTasks.active(player).size(), 1, "normal click accepts server-validated offer");
        // The persistent task tag is copied now, while the assignment exists, so it can be given
        // to a fresh player later.
        CompoundTag saved = player.getPersistentData().getCompound("AnotherScapePortTasks").copy();
        // Moving 1000 blocks away makes stillValid fail. The menu object itself stays reachable.
        player.setPos(player.position().add(1000.0, 0.0, 0.0));
        h.assertFalse(menu.stillValid(player), "distance closes board");
        // Even though the stale menu is still held, a click on slot 27 while out of range must
        // leave the assignment count at one.
        menu.clicked(27, 1, ClickType.PICKUP, player);
        h.assertValueEqual(SailingPortTasks.active(player).size(), 1, "stale menu cannot cancel remotely");
        // A new captain that receives only the saved tag must see the same single assignment.
        FakePlayer restored = captain(osrs(h), 1);
        restored.getPersistentData().put("AnotherScapePortTasks", saved);
        h.assertValueEqual(SailingPortTasks.active(restored).size(), 1, "assignments survive serialization");
        restored.discard();
        player.level().setBlock(pos, oldState, 2);
        player.discard();
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void portLevelsSlotsAndWorldRestrictionAreEnforced(GameTestHelper h) {
        // The pairs sit on the edges of each capacity band: levels 1–6 give 1 slot, 7–27 give 2,
        // 28–55 give 3, 56–83 give 4, and 84 gives 5.
        for (int[] pair : new int[][] {{1,1},{6,1},{7,2},{27,2},{28,3},{55,3},{56,4},{83,4},{84,5}}) {
            h.assertValueEqual(SailingPortTaskCatalog.capacity(pair[0]), pair[1], "capacity milestone");
        }
        // This captain lives in the default test level rather than the OSRS dimension, so
        // accepting must fail even at level 92.
        FakePlayer player = captain(h.getLevel(), 92);
        SailingPortTaskCatalog.Port port = SailingPortTaskCatalog.port("port_sarim");
        player.setPos(port.position());
        h.assertFalse(SailingPortTasks.accept(player, port, SailingPortTasks.offers(player, port).getFirst().id()),
                "no assignments outside OSRS");
        FakePlayer low = captain(osrs(h), 1);
        low.setPos(port.position());
        SailingPortTaskCatalog.Task task = SailingPortTasks.offers(low, port).getFirst();
        h.assertTrue(SailingPortTasks.accept(low, port, task.id()), "first level-one task");
        // At level 1 the capacity is one slot, so a second offer is refused while the first stays
        // active.
        h.assertFalse(SailingPortTasks.accept(low, port, SailingPortTasks.offers(low, port).get(1).id()), "one-slot limit");
        // Calling offers twice in a row must return equal lists, so the board does not reshuffle
        // each time it is viewed.
        h.assertTrue(SailingPortTasks.offers(low, port).equals(SailingPortTasks.offers(low, port)), "offers stable on repeated views");
        SailingPortTasks.cancel(low, task.id());
        h.assertTrue(SailingPortTasks.active(low).isEmpty(), "cancel frees slot");
        low.discard();
        player.discard();
        h.succeed();
    }

    /**
     * Returns the server's OSRS dimension level, which port tasks need before they will accept
     * assignments.
     */
    private static net.minecraft.server.level.ServerLevel osrs(GameTestHelper h) {
        return h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
    }

    /**
     * Writes sailing experience equal to experienceForLevel(sailing) into
     * "AnotherscapeSkillProgress" with Initialized set, so the skill reads as that level.
     */
    private static FakePlayer captain(ServerLevel level, int sailing) {
        TestCaptain player = new TestCaptain(level);
        player.setGameMode(GameType.SURVIVAL);
        CompoundTag data = new CompoundTag();
        CompoundTag xp = new CompoundTag();
        xp.putLong("sailing", SkillsBookData.experienceForLevel(sailing));
        data.put("Experience", xp);
        data.putBoolean("Initialized", true);
        player.getPersistentData().put("AnotherscapeSkillProgress", data);
        return player;
    }

    private static SailingBoatEntity boat(FakePlayer player, Vec3 pos) {
        // The anonymous subclass always reports the given player as its controlling passenger and
        // always reports itself as in water.
        SailingBoatEntity boat = new SailingBoatEntity(ModEntities.SKIFF.get(), player.level(), SailingBoatKind.SKIFF) {
            @Override public LivingEntity getControllingPassenger() { return player; }
            @Override public boolean isInWater() { return true; }
        };
        boat.setPos(pos);
        // The helm and then the cargo hold are installed by interacting while holding each part.
        // Creative mode is set only for this step.
        player.setGameMode(GameType.CREATIVE);
        for (String part : new String[] {"boat_helm", "boat_cargo_hold"}) {
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.sailingPart(SailingPart.byId(part))));
            boat.interactAt(player, Vec3.ZERO, InteractionHand.MAIN_HAND);
        }
        // Tests that load cargo depend on a chest being present, so the fixture fails fast if none
        // was installed.
        if (!boat.hasInstalledChest()) throw new AssertionError("fixture must install a cargo hold");
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
        ((TestCaptain) player).vessel = boat;
        return boat;
    }

    private static void sail(FakePlayer player, SailingBoatEntity boat, Vec3 destination) {
        Vec3 start = boat.position();
        // The step count is the distance rounded up, with a minimum of 1. For example, 10.2 blocks
        // gives 11 steps of about 0.93 blocks each, and the last step lands exactly on the
        // destination.
        int steps = Math.max(1, (int) Math.ceil(start.distanceTo(destination)));
        for (int i = 1; i <= steps; i++) {
            boat.setPos(start.lerp(destination, i / (double) steps));
            SailingPortTasks.voyage(player, boat);
        }
    }

    private static void cleanup(FakePlayer player, SailingBoatEntity boat) {
        ((TestCaptain) player).vessel = null;
        boat.discard();
        player.discard();
    }

    /**
     * getVehicle returns the linked vessel instead of any real riding state, so the code under
     * test sees the player aboard without mounting.
     */
    private static final class TestCaptain extends FakePlayer {
        SailingBoatEntity vessel;
        TestCaptain(ServerLevel level) {
            // Each captain gets a random UUID, so several captains in one test stay distinct
            // players even though they share a name.
            super(level, new GameProfile(UUID.randomUUID(), "PortTaskTester"));
        }
        @Override public Entity getVehicle() {
            return vessel;
        }
    }
}
