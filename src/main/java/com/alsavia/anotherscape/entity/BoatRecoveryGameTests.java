/*
 * Game tests that destroy owned sailing boats and check that a shipwright can later recover them.
 * Shared helpers build a fake owner, an AI-less villager named "Shipwright" standing on it, a
 * shallow water pool and a fitted, named, owned boat. Each test then sinks, kills, unloads or
 * discards boats and checks BoatRecoverySavedData, CoinPouchData balances and BoatRecovery
 * results. The saved data is server-wide, so tests discard their entities and forget their wrecks
 * before succeeding. The last test uses the OSRS map dimension instead, and keeps port chunks
 * forced only until it fails, times out or finishes.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.item.MetalBoatItem;
import com.alsavia.anotherscape.item.SailingFacilityItem;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;
import com.alsavia.anotherscape.world.osrs.OsrsShipwrights;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;

/** GameTests for shipwright-custodied sinking-boat recovery. */
@GameTestHolder("anotherscape_boat_recovery")
@PrefixGameTestTemplate(false)
public final class BoatRecoveryGameTests {
    /**
     * Each call builds a fresh profile with a random UUID, so two calls give two unrelated
     * players; the failure test relies on this to make a stranger. Relative (16, 8, 16) is above
     * the pool's centre, in air just over the water layers at y 5 and 6.
     */
    private static ServerPlayer owner(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "boat-recovery"));
        player.setPos(h.absoluteVec(new Vec3(16.0D, 8.0D, 16.0D)));
        return player;
    }

    /**
     * The villager stands exactly at the player's position, so the owner starts within any range
     * check. With AI off it cannot wander, which keeps the distance-based assertions stable.
     */
    private static Mob shipwright(GameTestHelper h, ServerPlayer player) {
        Villager npc = EntityType.VILLAGER.create(h.getLevel());
        npc.setPos(player.position());
        npc.setNoAi(true);
        npc.setCustomName(Component.literal("Shipwright"));
        h.getLevel().addFreshEntity(npc);
        return npc;
    }

    /**
     * Clears relative x and z from 3 to 29 and y from 5 to 20. Layers 5 and 6 become water and 7
     * to 20 air, giving a two-deep pool with open space above. Flag 2 sends the change to clients
     * without notifying neighbouring blocks.
     */
    private static void pool(GameTestHelper h) {
        for (int x = 3; x <= 29; x++) for (int z = 3; z <= 29; z++) for (int y = 5; y <= 20; y++) {
            h.getLevel().setBlock(h.absolutePos(new BlockPos(x, y, z)),
                    (y <= 6 ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 2);
        }
    }

    /**
     * The switch has one entry for each of the three kinds, so a new kind will not compile until
     * it is mapped here.
     */
    private static SailingBoatEntity boat(GameTestHelper h, ServerPlayer owner, SailingBoatKind kind) {
        DeferredHolder<EntityType<?>, EntityType<SailingBoatEntity>> type = switch (kind) {
            case RAFT -> ModEntities.RAFT;
            case SKIFF -> ModEntities.SKIFF;
            case SLOOP -> ModEntities.SLOOP;
        };
        SailingBoatEntity boat = type.get().create(h.getLevel());
        boat.installCraftedStructure(SailingWood.OAK);
        // The helm, sail and cargo ids are written into the saved SailingParts tag, and the whole
        // tag is loaded back. The boat therefore receives its fittings through its own load path
        // rather than through setters.
        CompoundTag saved = boat.saveWithoutId(new CompoundTag());
        saved.getCompound("SailingParts").putString("HELM", "boat_helm");
        saved.getCompound("SailingParts").putString("SAIL", "red_boat_sail");
        saved.getCompound("SailingParts").putString("CARGO", "oak_boat_cargo_hold");
        boat.load(saved);
        boat.setCustomName(Component.literal("Recovery " + kind.id));
        boat.claimOwner(owner);
        // Placed at relative y 25, above the cleared air space of the pool.
        boat.setPos(h.absoluteVec(new Vec3(16.0D, 25.0D, 16.0D)));
        h.getLevel().addFreshEntity(boat);
        return boat;
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void allHullsRetainAttachmentsAcrossDestructionSaveAndPaidRecovery(GameTestHelper h) {
        pool(h);
        ServerPlayer owner = owner(h);
        Mob npc = shipwright(h, owner);
        // One 30,000 GP deposit pays for all three kinds in turn. The loop expects every recovery
        // to succeed, so the three prices together must fit within it.
        CoinPouchData.addCarried(owner, 30_000L);
        for (SailingBoatKind kind : SailingBoatKind.values()) {
            SailingBoatEntity boat = boat(h, owner, kind);
            boat.setItem(0, new ItemStack(Items.DIAMOND, 7));
            boat.operations.putLong("KegUntil", 123_456L);
            Map<String, SailingPart> parts = boat.installedParts();
            UUID id = boat.getUUID();
            DwarfMulticannonEntity cannon = null;
            // Rafts get no cannon. For the other hulls a rune-tier cannon is mounted in slot 1, so
            // the test can later check that the same slot and tier come back.
            if (kind != SailingBoatKind.RAFT) {
                cannon = ModEntities.DWARF_MULTICANNON.get().create(h.getLevel());
                cannon.setOwner(owner);
                cannon.setSailingPart(SailingPart.byId("rune_boat_cannon"));
                cannon.mountOn(boat, 1);
                h.getLevel().addFreshEntity(cannon);
            }
            final DwarfMulticannonEntity mounted = cannon;
            // The search box is taken before the damage, while the boat still exists. It is
            // widened by 4 blocks to catch drops scattered around the wreck.
            AABB bounds = boat.getBoundingBox().inflate(4.0D);
            // Damage far above any hull health ensures the boat is destroyed through the damage
            // path.
            boat.hurt(h.getLevel().damageSources().generic(), 100_000.0F);
            h.assertTrue(boat.isRemoved(), "zero hull health destroys " + kind);
            BoatRecoverySavedData data = BoatRecoverySavedData.get(owner.server);
            h.assertTrue(data.find(id) != null, "owned boat saved without a teleport focus");
            if (mounted != null) h.assertTrue(mounted.isRemoved(), "mounted cannon stored with wreck");
            // Cargo is expected to drop as items: the 7 diamonds appear exactly once, while
            // fittings and the boat item do not drop, because those stay in the saved wreck.
            List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, bounds);
            h.assertValueEqual(drops.stream().filter(e -> e.getItem().is(Items.DIAMOND))
                    .mapToInt(e -> e.getItem().getCount()).sum(), 7, "ordinary cargo drops once");
            h.assertFalse(drops.stream().anyMatch(e -> e.getItem().getItem() instanceof SailingFacilityItem
                            || e.getItem().getItem() instanceof MetalBoatItem),
                    "attachments and boat are not duplicated as drops");
            // The saved data is serialized to NBT and read back. The copy is stored under the data
            // key so recovery reads the reloaded data, showing that wrecks survive a save.
            BoatRecoverySavedData reloaded = BoatRecoverySavedData.load(data.save(new CompoundTag(),
                    h.getLevel().registryAccess()), h.getLevel().registryAccess());
            owner.server.overworld().getDataStorage().set("anotherscape_boat_recovery", reloaded);
            long before = CoinPouchData.carried(owner);
            h.assertTrue(BoatRecovery.recover(owner, npc, id), "shipwright recovers " + kind);
            // Exactly one charge is expected. For example, with 30,000 carried and a price p, the
            // balance after recovery must be 30,000 minus p.
            h.assertValueEqual(CoinPouchData.carried(owner), before - BoatRecovery.price(kind), "exact kind price paid once");
            // Recovery is expected to respawn the boat under its original UUID, so it is found by
            // id rather than by searching.
            SailingBoatEntity recovered = (SailingBoatEntity) h.getLevel().getEntity(id);
            h.assertTrue(recovered != null && recovered.kind() == kind && recovered.boatOwner().equals(owner.getUUID()),
                    "identity and ownership retained");
            h.assertTrue(recovered.installedParts().equals(parts), "every installed station and material retained");
            h.assertTrue(recovered.moored() && recovered.hullHealth() == recovered.maxHullHealth(),
                    "full health and moored on recovery");
            // Cargo already dropped at destruction, so the recovered hold must be empty, or the
            // diamonds would exist twice.
            h.assertTrue(recovered.isEmpty(), "dropped cargo is not duplicated");
            h.assertValueEqual(recovered.operations.getLong("KegUntil"), 123_456L, "saved facility cooldown retained");
            // A second claim with the same id must fail because the first claim used up the saved
            // wreck.
            h.assertFalse(BoatRecovery.recover(owner, npc, id), "consumed wreck cannot be claimed twice");
            if (mounted != null) {
                var restored = (DwarfMulticannonEntity) h.getLevel().getEntity(mounted.getUUID());
                h.assertTrue(restored != null && restored.isMountedTo(recovered)
                                && restored.mountSlot() == 1 && restored.sailingPart().id().equals("rune_boat_cannon"),
                        "same cannon, tier and side restored");
                // Restored entities and this kind's drops are discarded so that the next kind's
                // drop count and entity lookups see only its own entities.
                restored.discard();
            }
            recovered.discard();
            drops.forEach(Entity::discard);
        }
        // Recovery prices are expected to rise strictly from raft to skiff to sloop.
        h.assertTrue(BoatRecovery.price(SailingBoatKind.RAFT) < BoatRecovery.price(SailingBoatKind.SKIFF)
                && BoatRecovery.price(SailingBoatKind.SKIFF) < BoatRecovery.price(SailingBoatKind.SLOOP),
                "larger hulls have higher recovery prices");
        npc.discard();
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void failedRecoveryPreservesWreckAndPayment(GameTestHelper h) {
        pool(h);
        ServerPlayer owner = owner(h);
        Mob npc = shipwright(h, owner);
        SailingBoatEntity boat = boat(h, owner, SailingBoatKind.SLOOP);
        UUID id = boat.getUUID();
        boat.hurt(h.getLevel().damageSources().generic(), 100_000.0F);
        // A second call to owner() makes a player with a different UUID, who does not own the
        // wreck.
        ServerPlayer stranger = owner(h);
        CoinPouchData.addCarried(stranger, 30_000L);
        h.assertFalse(BoatRecovery.recover(stranger, npc, id), "foreign wreck is rejected");
        // The real owner has not been given any coins yet, so this attempt fails on payment.
        h.assertFalse(BoatRecovery.recover(owner, npc, id), "insufficient carried GP is rejected");
        CoinPouchData.addCarried(owner, 30_000L);
        Vec3 at = npc.position();
        // The NPC is raised 60 blocks, well above the pool, and the owner moves with it. Distance
        // is therefore not the cause of this failure; the lack of nearby water is.
        npc.setPos(at.add(0.0D, 60.0D, 0.0D));
        owner.setPos(npc.position());
        h.assertFalse(BoatRecovery.recover(owner, npc, id), "no open water rejects launch");
        npc.setPos(at);
        // The NPC returns to its spot, but the owner now stands 20 blocks away.
        owner.setPos(at.add(20.0D, 0.0D, 0.0D));
        h.assertFalse(BoatRecovery.recover(owner, npc, id), "walking away invalidates recovery");
        // None of the three failed attempts may charge, so the balance stays at exactly the 30,000
        // added.
        h.assertValueEqual(CoinPouchData.carried(owner), 30_000L, "failed requests never charge");
        h.assertTrue(BoatRecoverySavedData.get(owner.server).find(id) != null, "failed requests retain wreck");
        // The wreck is forgotten because the saved data would otherwise carry it into other tests.
        BoatRecoverySavedData.get(owner.server).forget(id);
        npc.discard();
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void cancelledCannonSpawnRollsBackWholeRecovery(GameTestHelper h) {
        pool(h);
        ServerPlayer owner = owner(h);
        Mob npc = shipwright(h, owner);
        SailingBoatEntity boat = boat(h, owner, SailingBoatKind.SKIFF);
        // A cannon is mounted in slot 1 of the skiff, so recovering the skiff also has to respawn
        // it.
        DwarfMulticannonEntity cannon = ModEntities.DWARF_MULTICANNON.get().create(h.getLevel());
        cannon.mountOn(boat, 1);
        h.getLevel().addFreshEntity(cannon);
        UUID id = boat.getUUID();
        UUID cannonId = cannon.getUUID();
        boat.hurt(h.getLevel().damageSources().generic(), 100_000.0F);
        CoinPouchData.addCarried(owner, 10_000L);
        // The listener cancels only the cannon's join event, so the boat's own spawn can proceed.
        // This forces a failure partway through recovery, after the boat has spawned.
        Consumer<EntityJoinLevelEvent> cancel = event -> {
            if (event.getEntity().getUUID().equals(cannonId)) event.setCanceled(true);
        };
        // HIGHEST priority makes this cancellation run before other listeners handle the join.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, cancel);
        try {
            h.assertFalse(BoatRecovery.recover(owner, npc, id), "cancelled attachment prevents partial recovery");
            // Neither entity may remain. Recovery must roll back the boat it already spawned, not
            // only give up on the cannon.
            h.assertTrue(h.getLevel().getEntity(id) == null && h.getLevel().getEntity(cannonId) == null,
                    "no partial vessel or cannon left behind");
            h.assertValueEqual(CoinPouchData.carried(owner), 10_000L, "failed spawn refunded");
            h.assertTrue(BoatRecoverySavedData.get(owner.server).find(id) != null, "wreck still recoverable");
        } finally {
            // Unregistering in finally ensures the listener cannot cancel the retry below, even if
            // an assertion fails.
            NeoForge.EVENT_BUS.unregister(cancel);
        }
        // With the listener gone, the same wreck and the same 10,000 GP balance are expected to
        // cover the skiff and respawn both entities under their original ids.
        h.assertTrue(BoatRecovery.recover(owner, npc, id), "retry after cancellation succeeds");
        h.getLevel().getEntity(cannonId).discard();
        h.getLevel().getEntity(id).discard();
        npc.discard();
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void shipwrightMenuPagesShowsPricesAndGuardsClicks(GameTestHelper h) {
        ServerPlayer owner = owner(h);
        Mob npc = shipwright(h, owner);
        ArrayList<UUID> ids = new ArrayList<>();
        // Destroys 47 raft wrecks, more than one page holds, so the menu must page through them.
        for (int i = 0; i < 47; i++) {
            SailingBoatEntity boat = boat(h, owner, SailingBoatKind.RAFT);
            ids.add(boat.getUUID());
            boat.hurt(h.getLevel().damageSources().generic(), 100_000.0F);
        }
        // An interaction event is built by hand and passed to the handler directly. Cancelling the
        // event marks it as consumed by the recovery service.
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(owner, InteractionHand.MAIN_HAND, npc);
        BoatRecovery.interact(event);
        h.assertTrue(event.isCanceled(), "shipwright interaction opens recovery service");
        // A menu is built directly and set as the player's open container, so the clicks below go
        // through it.
        BoatRecoveryMenu menu = new BoatRecoveryMenu(1, owner, npc);
        owner.containerMenu = menu;
        // Slot 0 is a raft wreck, and its lore must already show the price with a thousands
        // separator ("1,000 GP") before anything is bought.
        h.assertTrue(((ItemLore) menu.getSlot(0).getItem().get(DataComponents.LORE)).lines().stream()
                .anyMatch(line -> line.getString().contains("1,000 GP")), "price visible before purchase");
        // A shift-click on an icon must not put anything on the cursor; the icons display entries
        // and are not items to take.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, owner);
        h.assertTrue(menu.getCarried().isEmpty(), "icons cannot be taken");
        // Slot 53, the last slot of a 54-slot layout, acts as the next-page control. The second
        // page is expected to fill slot 1 and leave slot 2 empty.
        menu.clicked(53, 0, ClickType.PICKUP, owner);
        h.assertTrue(menu.getSlot(1).hasItem() && !menu.getSlot(2).hasItem(), "second page contains remaining wrecks");
        // Moving 20 blocks away must make the menu invalid, matching the distance rule used for
        // recovery itself.
        owner.setPos(owner.position().add(20.0D, 0.0D, 0.0D));
        h.assertFalse(menu.stillValid(owner), "menu closes away from shipwright");
        // All 47 wrecks are forgotten so that the shared saved data stays empty for later tests.
        ids.forEach(BoatRecoverySavedData.get(owner.server)::forget);
        npc.discard();
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void killedBoatsRecoverButUnloadedAndDiscardedBoatsDoNot(GameTestHelper h) {
        ServerPlayer owner = owner(h);
        SailingBoatEntity killed = boat(h, owner, SailingBoatKind.RAFT);
        // kill() is expected to save a wreck just as lethal damage does.
        killed.kill();
        BoatRecoverySavedData data = BoatRecoverySavedData.get(owner.server);
        h.assertTrue(data.find(killed.getUUID()) != null, "kill path also saves fittings");
        SailingBoatEntity unloaded = boat(h, owner, SailingBoatKind.RAFT);
        // Removal for chunk unloading must not save a wreck, because the boat still exists in the
        // saved chunk and recovering it would duplicate it.
        unloaded.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        h.assertTrue(data.find(unloaded.getUUID()) == null, "chunk unload cannot create a duplicate wreck");
        SailingBoatEntity discarded = boat(h, owner, SailingBoatKind.RAFT);
        discarded.discard();
        h.assertTrue(data.find(discarded.getUUID()) == null, "discard is not a destroyed boat");
        SailingBoatEntity fallen = boat(h, owner, SailingBoatKind.RAFT);
        // Falling below the world removes the boat and is treated as a loss, so a wreck is saved.
        fallen.onBelowWorld();
        h.assertTrue(fallen.isRemoved() && data.find(fallen.getUUID()) != null, "void loss also saves attachments");
        // Only the killed and fallen boats created wrecks, so only they need forgetting.
        data.forget(killed.getUUID());
        data.forget(fallen.getUUID());
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 400)
    public static void realPortsHaveOneAccessibleShipwrightAndRoomForRecovery(GameTestHelper h) {
        // Runs in the OSRS map dimension, at three named ports, each expected to have a ledger
        // position.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        List<SailingPortTaskCatalog.Port> ports = List.of("port_sarim", "catherby", "rellekka").stream()
                .map(SailingPortTaskCatalog::port).toList();
        HashSet<ChunkPos> chunks = new HashSet<>();
        // Forcing is also released at the timeout tick, in case the port entities never load.
        h.runAtTickTime(400, () -> chunks.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false)));
        try {
        for (SailingPortTaskCatalog.Port port : ports) {
            h.assertTrue(port != null && port.ledger() != null, "test port has a ledger");
            // The two ledger values become a world position at a fixed height of 51.
            Vec3 at = OsrsSailingActivities.world(port.ledger()[0], port.ledger()[1], 51.0D);
            // A 7 by 7 block of chunks is forced and materialized around both the ledger point and
            // the port position. Either area may be where the shipwright is placed.
            for (Vec3 centerAt : List.of(at, port.position())) {
                ChunkPos center = new ChunkPos(BlockPos.containing(centerAt));
                for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                    ChunkPos chunk = new ChunkPos(center.x + x, center.z + z);
                    chunks.add(chunk);
                    level.setChunkForced(chunk.x, chunk.z, true);
                    OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunk);
                }
            }
        }
        } catch (RuntimeException e) {
            // If setup throws, the chunks forced so far are released before the error propagates.
            for (ChunkPos chunk : chunks) level.setChunkForced(chunk.x, chunk.z, false);
            throw e;
        }
        h.startSequence().thenWaitUntil(() -> {
            // The assertion is retried each tick until entities have loaded in every forced chunk,
            // or the test times out.
            for (ChunkPos chunk : chunks) h.assertTrue(level.areEntitiesLoaded(chunk.toLong()), "port entities loaded");
        }).thenExecute(() -> {
            try {
                // maintain runs twice, so the count below also shows that a repeated call does not
                // add a second shipwright.
                OsrsShipwrights.maintain(level);
                OsrsShipwrights.maintain(level);
                for (SailingPortTaskCatalog.Port port : ports) {
                    ArrayList<Entity> residents = new ArrayList<>();
                    for (Entity entity : level.getAllEntities()) {
                        // Residents are matched by the port id stored in their persistent data,
                        // and only living entities count.
                        if (entity.isAlive() && port.id().equals(
                                entity.getPersistentData().getString("AnotherscapeShipwrightPort"))) residents.add(entity);
                    }
                    h.assertValueEqual(residents.size(), 1, "one shipwright at " + port.id());
                    Entity npc = residents.getFirst();
                    h.assertTrue(BoatRecovery.isShipwright(npc), "port NPC offers recovery");
                    // The NPC must stand clear of liquid and blocks, so a player can reach it.
                    h.assertTrue(!level.containsAnyLiquid(npc.getBoundingBox()) && level.noCollision(npc),
                            "shipwright is dry and accessible");
                    // The sloop is created but never added to the level. It is only passed to
                    // findWater, which is called with a limit of 96, to check launch water near
                    // the port's shipwright.
                    SailingBoatEntity boat = ModEntities.SLOOP.get().create(level);
                    h.assertTrue(BoatCall.findWater(level, npc.position(), boat, 96) != null,
                            "sloop launch water near " + port.id());
                }
            } finally {
                // Chunks are unforced in finally, so they are released even when an assertion
                // fails.
                for (ChunkPos chunk : chunks) level.setChunkForced(chunk.x, chunk.z, false);
            }
        }).thenSucceed();
    }
}
