/*
 * Game tests for calling an owned boat that has a teleport focus. They check the saved-data index
 * and its paged menu, recalls within a dimension, across dimensions and from an unloaded chunk,
 * the standing helm and hull size, and the storm and focus recipes. The helpers build the
 * fixtures: `owner` makes distinct fake players, `equipped` makes focus-fitted boats and `pool`
 * makes a shallow water basin. Each test that spawns entities discards them in a `finally` block
 * or its last step, so stray boats do not leak into the shared index used by other tests.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * `PrefixGameTestTemplate(false)` keeps template names unprefixed, so every test resolves the bare
 * structure "pvm_empty" rather than one named after this class.
 */
@GameTestHolder("anotherscape_boat_call")
@PrefixGameTestTemplate(false)
public final class BoatCallGameTests {
    /**
     * Each call makes a new fake player with a random UUID, so two calls give two unrelated
     * owners; the tests rely on this to get a non-owner.
     */
    private static ServerPlayer owner(ServerLevel level) {
        return new FakePlayer(level, new GameProfile(UUID.randomUUID(), "boat-caller"));
    }

    /**
     * Builds a boat of the given kind, fits a teleport focus in utility slot 0 and a helm, places
     * it and claims it for the player. The boat is not added to the level here; callers that need
     * it in the world call addFreshEntity themselves.
     */
    private static SailingBoatEntity equipped(ServerLevel level, ServerPlayer player, SailingBoatKind kind, Vec3 at) {
        DeferredHolder<EntityType<?>, EntityType<SailingBoatEntity>> type = switch (kind) {
            case RAFT -> ModEntities.RAFT;
            case SKIFF -> ModEntities.SKIFF;
            case SLOOP -> ModEntities.SLOOP;
        };
        SailingBoatEntity boat = type.get().create(level);
        // Parts are fitted by a save, edit, load round trip. The edits go into the compound
        // returned by getCompound, so they only take effect if the saved tag already contains a
        // "SailingParts" compound.
        CompoundTag saved = boat.saveWithoutId(new CompoundTag());
        saved.getCompound("SailingParts").putString("utility_0", "boat_teleport_focus");
        saved.getCompound("SailingParts").putString("HELM", "boat_helm");
        boat.load(saved);
        boat.setPos(at);
        boat.claimOwner(player);
        return boat;
    }

    private static void pool(GameTestHelper h) {
        // Fills relative x and z 3..29 (a 27×27 area centred on 16) with water at y 5–6 and air at
        // y 7–12. Tests stand the player at y 8, just above the surface. Flag 2 sends the change
        // to clients without neighbour updates.
        for (int x = 3; x <= 29; x++) for (int z = 3; z <= 29; z++) for (int y = 5; y <= 12; y++) h.getLevel().setBlock(h.absolutePos(new BlockPos(x, y, z)), (y <= 6 ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 2);
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void registryPersistsAllOwnedBoatsAndPages(GameTestHelper h) {
        // Makes 48 rafts for one owner and a sloop for another. 48 is more than the menu's 45-slot
        // page, so a second page with 3 entries must appear.
        ServerPlayer player = owner(h.getLevel()); ServerPlayer other = owner(h.getLevel()); ArrayList<SailingBoatEntity> boats = new ArrayList<>();
        try {
            for (int i = 0; i < 48; i++) boats.add(equipped(h.getLevel(), player, SailingBoatKind.RAFT, h.absoluteVec(new Vec3(16.0, 20.0, 16.0))));
            boats.add(equipped(h.getLevel(), other, SailingBoatKind.SLOOP, h.absoluteVec(new Vec3(16.0, 20.0, 16.0))));
            BoatCallSavedData index = BoatCallSavedData.get(h.getLevel().getServer());
            // Round-trips the index through save and load, so the count below is checked on
            // reloaded data rather than on the live instance.
            BoatCallSavedData loaded = BoatCallSavedData.load(index.save(new CompoundTag(), h.getLevel().registryAccess()), h.getLevel().registryAccess());
            h.assertTrue(loaded.owned(player.getUUID()).size() == 48, "all boats survive saved-data reload; other owners excluded");
            // Slot 44 is the last boat slot of page one (45 boats) and slot 53 is the next-page
            // arrow.
            BoatCallMenu menu = new BoatCallMenu(1, player); player.containerMenu = menu; h.assertTrue(menu.getSlot(44).hasItem() && menu.getSlot(53).hasItem(), "first page has 45 boats and next page");
            // After paging, 48 − 45 = 3 boats fill slots 0–2 and slot 3 is empty. The
            // previous-page arrow now sits in slot 45.
            menu.clicked(53, 0, ClickType.PICKUP, player); h.assertTrue(menu.getSlot(2).hasItem() && !menu.getSlot(3).hasItem() && menu.getSlot(45).hasItem(), "remaining boats accessible on page two");
            // A shift-click is ignored by the menu's click guard, so nothing ends up on the
            // cursor.
            menu.clicked(0, 0, ClickType.QUICK_MOVE, player); h.assertTrue(menu.getCarried().isEmpty(), "display icons cannot be extracted");
            SailingBoatEntity removed = boats.getFirst(); removed.discard(); h.assertTrue(index.find(removed.getUUID()) == null, "destroyed vessel disappears from index");
            // Removes the focus through the same NBT round trip used to fit it, then re-tracks the
            // boat. The index is expected to drop it.
            SailingBoatEntity unfitted = boats.get(1); CompoundTag nbt = unfitted.saveWithoutId(new CompoundTag()); nbt.getCompound("SailingParts").remove("utility_0"); unfitted.load(nbt); BoatCallSavedData.track(unfitted); h.assertTrue(index.find(unfitted.getUUID()) == null, "removing focus removes eligibility");
            // Requests by UUID must also reject a player who does not own the boat.
            h.assertFalse(BoatCall.request(other, boats.get(2).getUUID()), "foreign UUID cannot request another owner's boat");
            h.succeed();
        } finally { boats.forEach(Entity::discard); }
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void recallPreservesVesselCargoCannonsAndRejectsUnsafeCalls(GameTestHelper h) {
        // Puts the player just above the pool's water in survival mode, so the later successful
        // call has open water within reach.
        pool(h); ServerPlayer player = owner(h.getLevel()); player.setPos(h.absoluteVec(new Vec3(16.0, 8.0, 16.0))); player.setGameMode(GameType.SURVIVAL);
        // Seeds an initialised but empty skill record, so the Magic experience read next is a
        // known baseline for the XP checks.
        CompoundTag skills = new CompoundTag(); skills.putBoolean("Initialized", true); skills.put("Experience", new CompoundTag()); player.getPersistentData().put("AnotherscapeSkillProgress", skills);
        long magicXp = SkillProgress.experience(player, "magic");
        // The sloop starts at relative y 25, well above the water. A successful recall is then
        // visible as a drop of more than 10 blocks.
        SailingBoatEntity boat = equipped(h.getLevel(), player, SailingBoatKind.SLOOP, h.absoluteVec(new Vec3(16.0, 25.0, 16.0))); DwarfMulticannonEntity cannon = ModEntities.DWARF_MULTICANNON.get().create(h.getLevel()); Player passenger = h.makeMockPlayer(GameType.SURVIVAL);
        try {
            // Gives the boat distinct cargo (7 diamonds), hull health 42 and a cannon on station
            // 2, so the checks after the move can tell the original state was carried over.
            h.getLevel().addFreshEntity(boat); boat.setItem(0, new ItemStack(Items.DIAMOND, 7)); boat.setHullHealth(42.0F); cannon.mountOn(boat, 2); h.getLevel().addFreshEntity(cannon); UUID id = boat.getUUID(); Vec3 original = boat.position();
            // Three rejected calls in order: a stranger, a boat with a rider, and an owner at y 60
            // with no water in range. None of them may move the boat.
            h.assertFalse(BoatCall.recall(owner(h.getLevel()), boat), "ownership enforced at execution"); passenger.startRiding(boat, true); h.assertFalse(BoatCall.recall(player, boat), "occupied boat cannot be called"); passenger.stopRiding(); player.setPos(h.absoluteVec(new Vec3(16.0, 60.0, 16.0))); h.assertFalse(BoatCall.recall(player, boat), "no water within range leaves boat in place"); h.assertTrue(boat.position().equals(original), "failed calls preserve original position");
            h.assertValueEqual(SkillProgress.experience(player, "magic"), magicXp, "Rejected boat calls award no Magic XP");
            // The same owner back at y 8 beside the water succeeds. This shows the earlier failure
            // came from the player's position, not the boat.
            player.setPos(h.absoluteVec(new Vec3(16.0, 8.0, 16.0))); h.assertTrue(BoatCall.recall(player, boat), "clear water accepts enlarged sloop");
            h.assertValueEqual(SkillProgress.experience(player, "magic") - magicXp, 5L, "Successfully calling the boat awards exactly 5 Magic XP");
            // The checks use the same entity identity and UUID, so the recall must move the vessel
            // rather than spawn a copy. The cannon must sit within 0.001 of station 2's mount
            // point.
            h.assertTrue(h.getLevel().getEntity(id) == boat && boat.getY() < original.y - 10.0, "same original vessel is moved"); h.assertTrue(boat.getItem(0).is(Items.DIAMOND) && boat.getItem(0).getCount() == 7 && boat.hullHealth() == 42.0F, "cargo and hull health conserved"); h.assertTrue(boat.has(SailingFacility.TELEPORT) && boat.moored(), "focus remains installed and called boat stays put"); h.assertTrue(cannon.isMountedTo(boat) && cannon.mountSlot() == 2 && cannon.position().distanceTo(boat.cannonMountPosition(2)) < 0.001, "original mounted cannon follows its selected station"); h.succeed();
        } finally { passenger.stopRiding(); cannon.discard(); boat.discard(); }
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void recallAcrossDimensionsPreservesIdentity(GameTestHelper h) {
        // Forces nether chunk (8, 8), which contains block x/z 136 (136 / 16 = 8.5, floored to 8),
        // so the source boat stays loaded.
        pool(h); ServerPlayer player = owner(h.getLevel()); player.setPos(h.absoluteVec(new Vec3(16.0, 8.0, 16.0))); var source = h.getLevel().getServer().getLevel(Level.NETHER); h.assertTrue(source != null, "nether fixture exists"); source.setChunkForced(8, 8, true);
        SailingBoatEntity boat = equipped(source, player, SailingBoatKind.SKIFF, new Vec3(136.0, 100.0, 136.0)); source.getChunkAt(boat.blockPosition()); source.addFreshEntity(boat); boat.setItem(0, new ItemStack(Items.GOLD_INGOT, 11)); boat.setHullHealth(27.0F);
        DwarfMulticannonEntity cannon = ModEntities.DWARF_MULTICANNON.get().create(source); cannon.mountOn(boat, 1); source.addFreshEntity(cannon); UUID id = boat.getUUID(); UUID cannonId = cannon.getUUID();
        // Waits until the source position is entity-ticking before recalling; until then the boat
        // is not yet visible to entity lookups.
        h.startSequence().thenWaitUntil(() -> h.assertTrue(source.isPositionEntityTicking(boat.blockPosition()), "source chunk visible to entity queries")).thenExecute(() -> {
        // After the recall, boat and cannon must each exist only in the destination, under their
        // old UUIDs. Cleanup un-forces the chunk and discards any leftovers from both levels.
        try { h.assertTrue(BoatCall.recall(player, boat), "boat can be called from another world"); SailingBoatEntity moved = (SailingBoatEntity) h.getLevel().getEntity(id); DwarfMulticannonEntity movedCannon = (DwarfMulticannonEntity) h.getLevel().getEntity(cannonId); h.assertTrue(source.getEntity(id) == null && moved != null, "boat UUID exists only in destination"); h.assertTrue(moved.getItem(0).getCount() == 11 && moved.hullHealth() == 27.0F && player.getUUID().equals(moved.boatOwner()), "owner, cargo, health survive transition"); h.assertTrue(movedCannon != null, "cannon arrives in destination"); h.assertTrue(source.getEntity(cannonId) == null && movedCannon.isMountedTo(moved), "cannon UUID transfers without duplication"); h.assertTrue(BoatCallSavedData.get(player.server).find(id).dimension().equals(h.getLevel().dimension().location()), "index points at new world");
        } finally { source.setChunkForced(8, 8, false); for (var level : new ServerLevel[] { source, h.getLevel() }) { if (level.getEntity(cannonId) != null) level.getEntity(cannonId).discard(); if (level.getEntity(id) != null) level.getEntity(id).discard(); } } }).thenSucceed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 600)
    public static void callsBoatFromUnloadedChunk(GameTestHelper h) {
        // x/z 4104 falls in chunk 256. The chunk is forced only long enough to register the boat,
        // then released. The player has no gravity so it stays above the water while the test
        // waits.
        pool(h); ServerPlayer player = owner(h.getLevel()); Vec3 at = h.absoluteVec(new Vec3(16.0, 8.0, 16.0)); player.setPos(at); player.setNoGravity(true); var source = h.getLevel().getServer().getLevel(Level.NETHER); Vec3 origin = new Vec3(4104.0, 100.0, 4104.0); ChunkPos chunk = new ChunkPos(BlockPos.containing(origin)); source.setChunkForced(chunk.x, chunk.z, true);
        // The boat is moored and weightless, and holds 13 emeralds with a cannon on station 0, so
        // its state after being read back from disk can be checked.
        SailingBoatEntity boat = equipped(source, player, SailingBoatKind.SLOOP, origin); boat.setNoGravity(true); boat.moor(player); boat.setItem(0, new ItemStack(Items.EMERALD, 13)); DwarfMulticannonEntity cannon = ModEntities.DWARF_MULTICANNON.get().create(source); cannon.mountOn(boat, 0); UUID id = boat.getUUID(); UUID cannonId = cannon.getUUID();
        // The steps run in order: wait for entity loading, register boat and cannon, release the
        // chunk, and wait for the boat to unload. It must unload with reason UNLOADED_TO_CHUNK,
        // not be destroyed, and stay indexed. The call is then made by UUID alone, because the
        // entity object is no longer live.
        h.startSequence().thenWaitUntil(() -> h.assertTrue(source.areEntitiesLoaded(chunk.toLong()), "source entities loaded")).thenExecute(() -> { h.assertTrue(source.addFreshEntity(boat) && source.addFreshEntity(cannon), "remote vessel and cannon registered"); source.setChunkForced(chunk.x, chunk.z, false); }).thenWaitUntil(() -> h.assertTrue(source.getEntity(id) == null, "source boat really unloads")).thenExecute(() -> { h.assertTrue(boat.getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK, "vessel was saved to disk, not destroyed"); h.assertTrue(BoatCallSavedData.get(player.server).find(id) != null, "unload retains indexed location"); h.assertTrue(BoatCall.request(player, id), "unloaded vessel call accepted"); })
                .thenWaitUntil(() -> h.assertTrue(h.getLevel().getEntity(id) instanceof SailingBoatEntity, "original boat loaded and called"))
                .thenExecute(() -> { SailingBoatEntity recalled = (SailingBoatEntity) h.getLevel().getEntity(id); h.assertTrue(recalled.getItem(0).is(Items.EMERALD) && recalled.getItem(0).getCount() == 13, "disk cargo survives call"); Entity cannonEntity = h.getLevel().getEntity(cannonId); h.assertTrue(cannonEntity instanceof DwarfMulticannonEntity c && c.isMountedTo(recalled), "disk cannon follows boat"); h.getLevel().getEntity(cannonId).discard(); recalled.discard(); player.discard(); }).thenSucceed();
    }

    /**
     * Runs for every boat kind. The rider is checked at headings 0, 45, 90, 180 and 270, so rider
     * placement holds under rotation, not just at yaw 0.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void standingHelmAndScaledFootprint(GameTestHelper h) {
        ServerPlayer owner = owner(h.getLevel()); Player player = h.makeMockPlayer(GameType.SURVIVAL);
        for (SailingBoatKind kind : SailingBoatKind.values()) {
            SailingBoatEntity boat = equipped(h.getLevel(), owner, kind, h.absoluteVec(new Vec3(16.0, 15.0, 16.0)));
            // The feet must land 0.04 above deckY and the eyes more than 0.3 above the hull's top.
            // The collision box's z size must equal the kind's length within 0.001.
            try { h.assertFalse(boat.shouldRiderSit(), "pilot uses standing animation"); h.assertTrue(Math.abs(boat.getBoundingBox().getZsize() - kind.length) < 0.001, "collision length matches enlarged hull"); player.startRiding(boat, true); for (int yaw : new int[] { 0, 45, 90, 180, 270 }) { boat.setYRot(yaw); boat.positionRider(player); h.assertTrue(Math.abs(player.getY() - boat.getY() - boat.deckY() - 0.04) < 0.001, "standing feet rest on deck at every heading"); h.assertTrue(player.getEyeY() > boat.getBoundingBox().maxY + 0.3, "eyes clear gunwale"); } }
            finally { player.stopRiding(); boat.discard(); }
        } h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void stormAndFocusRecipes(GameTestHelper h) {
        List<ItemStack> ingredients = List.of(new ItemStack(Items.GLASS_BOTTLE), new ItemStack(Items.WIND_CHARGE), new ItemStack(ModItems.AIR_RUNE.get()), new ItemStack(ModItems.WATER_RUNE.get()));
        // A 2×2 grid of bottle, wind charge, air rune and water rune must craft a bottled storm.
        var storm = h.getLevel().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(2, 2, ingredients), h.getLevel()); h.assertTrue(storm.isPresent() && storm.get().value().getResultItem(h.getLevel().registryAccess()).is(ModItems.BOTTLED_STORM.get()), "bottled storm is obtainable by crafting");
        // Looks up the focus recipe by id and only checks that some ingredient accepts a bottled
        // storm; the recipe shape is not checked.
        RecipeHolder<?> focus = h.getLevel().getRecipeManager().byKey(ResourceLocation.fromNamespaceAndPath("anotherscape", "boat_teleport_focus")).orElseThrow(); h.assertTrue(focus.value().getIngredients().stream().anyMatch(i -> i.test(new ItemStack(ModItems.BOTTLED_STORM.get()))), "focus recipe requires a bottled storm"); h.succeed();
    }

    /**
     * Runs the buoyancy and deck-layout tests from their own classes again under this holder with
     * the same template.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void enlargedHullsFloat(GameTestHelper h) { SailingBuoyancyGameTests.allHullsFloatAndRecover(h); }
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void enlargedDecksKeepMountedAssets(GameTestHelper h) throws Exception { SailingLayoutGameTests.cacheDecksAndWaterMasks(h); }
}
