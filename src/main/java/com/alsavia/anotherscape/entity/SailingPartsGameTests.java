/*
 * Runs in-world game tests for sailing boat parts: every part must have a crafting recipe that
 * gives back that same part, cannons and trawling nets mounted on a boat must keep their sides and
 * survive save and load, and nets must catch fish only while the boat moves. The two boat tests
 * place parts through install. That helper puts the part item in a fake creative player's hand and
 * calls the boat's interactAt, so each placement follows the same path as a player click. Both
 * boat tests discard the boat and the fake player in a finally block, so a failed assertion does
 * not leave them in the level.
 */
package com.alsavia.anotherscape.entity;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Scripts real assembly, reloading, and utility ticks. */
@GameTestHolder("anotherscape")
@PrefixGameTestTemplate(false)
public final class SailingPartsGameTests {

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void allPartsHaveDistinctCraftableRecipes(GameTestHelper h) {
        // WHY this proves every part can be crafted and that its ingredients produce
        // that exact part instead of matching another shaped recipe.
        RecipeManager recipes = h.getLevel().getRecipeManager();
        // The recipe id is the part id in the anotherscape namespace. A part with no such recipe
        // makes byKey empty, and the IllegalStateException fails the test.
        for (SailingPart part : SailingPart.all()) {
            ResourceLocation id = ResourceLocation.parse("anotherscape:" + part.id());
            RecipeHolder<?> holder = recipes.byKey(id).orElseThrow(
                    () -> new IllegalStateException("Missing recipe " + id));
            // This cast expects every part recipe to be a crafting recipe.
            CraftingRecipe recipe = (CraftingRecipe) holder.value();
            List<ItemStack> grid = new ArrayList<>();
            // The grid is built from the first stack each ingredient accepts, at count one. Empty
            // ingredients become empty slots, so the positions of a shaped pattern are kept.
            for (Ingredient ingredient : recipe.getIngredients()) {
                grid.add(ingredient.isEmpty() ? ItemStack.EMPTY : ingredient.getItems()[0].copyWithCount(1));
            }
            // Non-shaped recipes are treated as 3x3, and the grid is padded to width*height. For
            // example, four shapeless ingredients get five empty stacks added to fill nine slots.
            int width = recipe instanceof ShapedRecipe shape ? shape.getWidth() : 3;
            int height = recipe instanceof ShapedRecipe shape ? shape.getHeight() : 3;
            while (grid.size() < width * height) grid.add(ItemStack.EMPTY);
            CraftingInput input = CraftingInput.of(width, height, grid);
            // The manager picks whichever recipe matches this input. If another recipe wins, the
            // assembled item differs and the message names that recipe's id.
            RecipeHolder<CraftingRecipe> actual = recipes
                    .getRecipeFor(RecipeType.CRAFTING, input, h.getLevel()).orElseThrow();
            h.assertTrue(actual.value().assemble(input, h.getLevel().registryAccess())
                            .is(ModItems.sailingPart(part)),
                    "Unambiguous recipe for " + id + ", got " + actual.id());
            // WHY verifies the part item did not resolve to the AIR placeholder.
            h.assertTrue(ModItems.sailingPart(part) != Items.AIR,
                    "Registered " + part.id());
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void sidesStayFixedAndCargoVariantsSurvive(GameTestHelper h) {
        // WHY symmetric port and starboard stations must receive their intended side.
        // Turn the sloop through several yaws and prove guns keep exact
        // perpendicular arcs without scanning, rotating, or cross-side aim.
        ServerLevel level = h.getLevel();
        // The fake player stands in for a player clicking the boat.
        FakePlayer player = new FakePlayer(level, new GameProfile(
                UUID.randomUUID(), "Shipwright"));
        player.setGameMode(GameType.CREATIVE);
        SailingBoatEntity boat = ModEntities.SLOOP.get().create(level);
        // Game-test coordinates are relative to the test structure, so absoluteVec places the boat
        // inside it.
        boat.setPos(h.absoluteVec(new Vec3(16, 6, 16)));
        level.addFreshEntity(boat);
        try {
            // The two hit positions mirror each other across the boat's centre line. The size
            // check below expects them to land on opposite stations.
            install(boat, player, "rune_boat_cannon", new Vec3(1.2, 1, 1.6));
            install(boat, player, "iron_boat_cannon", new Vec3(-1.2, 1, 1.6));
            // A cannon is found as a separate entity, within five blocks of the boat, that reports
            // being mounted to this boat.
            var cannons = level.getEntitiesOfClass(DwarfMulticannonEntity.class,
                    boat.getBoundingBox().inflate(5), c -> c.isMountedTo(boat));
            h.assertValueEqual(cannons.size(), 2, "one cannon on either side");

            // At each hull yaw, every cannon ticks 40 times and must then face the broadside yaw
            // for its slot to within 0.001 degrees. wrapDegrees stops a result such as 359.9995
            // against -0.0005 from counting as a 360-degree gap.
            for (int yaw : new int[] {0, 45, 90, 180, 270}) {
                boat.setYRot(yaw);
                for (DwarfMulticannonEntity cannon : cannons) {
                    for (int tick = 0; tick < 40; tick++) cannon.tick();
                    h.assertTrue(Math.abs(Mth.wrapDegrees(
                                    cannon.getYRot() - SailingBoatLayout.broadsideYaw(yaw, cannon.mountSlot()))) < 0.001,
                            "broadside never scans or spins");
                    // The zombie stands 8 blocks along the cannon's facing. Vec3(0,0,8) is rotated
                    // by the negated yaw, so at yaw 90 the offset is (-8,0,0). It then moves to
                    // the mirrored point behind the cannon, which must fall outside the arc.
                    Zombie outside = EntityType.ZOMBIE.create(level);
                    outside.setPos(cannon.position().add(new Vec3(0, 0, 8).yRot(
                            -(float) Math.toRadians(cannon.getYRot()))));
                    h.assertTrue(cannon.insideDirectionArc(outside, cannon.getYRot()),
                            "outboard target is in firing arc");
                    outside.setPos(cannon.position().subtract(new Vec3(0, 0, 8).yRot(
                            -(float) Math.toRadians(cannon.getYRot()))));
                    h.assertFalse(cannon.insideDirectionArc(outside, cannon.getYRot()),
                            "cannot target through the opposite side");
                    // The zombie was never added to the level and serves only as a target
                    // position.
                    outside.discard();
                }
            }

            // WHY utilities occupy independent side stations, not a shared slot:
            // one ship carries a port and starboard net too.
            boat.setYRot(0);
            // The nets use the same x offsets as the cannons but sit further aft, so four stations
            // are filled.
            install(boat, player, "cotton_boat_trawling_net", new Vec3(1.2, 1, -0.7));
            install(boat, player, "hemp_boat_trawling_net", new Vec3(-1.2, 1, -0.7));
            h.assertValueEqual(boat.installedUtilities(), 4,
                    "two cannons and two nets use four distinct stations");
            // WHY removing a hull upgrade cannot regenerate pre-existing damage.
            install(boat, player, "rosewood_boat_hull", Vec3.ZERO);
            // Health is set to half of the upgraded maximum before the removal.
            boat.setHullHealth(boat.maxHullHealth() / 2);
            // With sneak held, the second use of the same hull item is expected to take the
            // upgrade off.
            player.setShiftKeyDown(true);
            install(boat, player, "rosewood_boat_hull", Vec3.ZERO);
            player.setShiftKeyDown(false);
            h.assertValueEqual(boat.hullHealth(), boat.maxHullHealth() / 2,
                    "removing a hull upgrade cannot repair damage");

            // WHY a filled large cargo hold cannot be downgraded; the 54-slot state
            // and independent part variants must survive save.
            install(boat, player, "rosewood_boat_cargo_hold", Vec3.ZERO);
            // Slot 53 is the last of 54 and exists only with the large hold. Filling it makes the
            // hold non-empty, which the downgrade attempt below must respect.
            boat.setItem(53, new ItemStack(Items.DIAMOND, 19));
            install(boat, player, "oak_boat_cargo_hold", Vec3.ZERO);
            h.assertTrue(boat.part(SailingFacility.CARGO).id().equals("rosewood_boat_cargo_hold"),
                    "full cargo cannot be downgraded");
            // The copy is built through an NBT round trip and is never added to the level. It only
            // shows what saving keeps.
            SailingBoatEntity loaded = ModEntities.SLOOP.get().create(level);
            loaded.load(boat.saveWithoutId(new CompoundTag()));
            h.assertValueEqual(loaded.getContainerSize(), 54, "large cargo capacity persists");
            h.assertValueEqual(loaded.getItem(53).getCount(), 19, "last cargo slot persists");
            // The nets are expected at utility_2 and utility_3, since the cannons took the earlier
            // stations.
            h.assertTrue(loaded.partAt("utility_2").id().equals("cotton_boat_trawling_net")
                    && loaded.partAt("utility_3").id().equals("hemp_boat_trawling_net"),
                    "independent net tiers and sides persist");

            // Each cannon is round-tripped through NBT and then discarded here. The spawned
            // cannons are not covered by the finally block.
            for (DwarfMulticannonEntity cannon : cannons) {
                DwarfMulticannonEntity restored = ModEntities.DWARF_MULTICANNON.get().create(level);
                restored.load(cannon.saveWithoutId(new CompoundTag()));
                h.assertTrue(restored.sailingPart().id().equals(cannon.sailingPart().id())
                        && restored.mountSlot() == cannon.mountSlot(), "cannon tier and side persist");
                cannon.discard();
                restored.discard();
            }
            loaded.discard();
            h.succeed();
        } finally {
            boat.discard();
            player.discard();
        }
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void trawlingNeedsMovementAndStoresFish(GameTestHelper h) {
        // WHY trawling is a continuous consequence of real movement through water.
        // The captain deploys the nets, a stationary boat catches nothing, a moving
        // boat stores fish, and raised nets stop collection.
        ServerLevel level = h.getLevel();
        // Fills a 17x17 area, seven blocks deep, with water so the boat at y 8.5 sits in it. Flag
        // 2 sends the change to clients without neighbour updates.
        for (int x = 8; x <= 24; x++) for (int z = 8; z <= 24; z++)
            for (int y = 3; y <= 9; y++)
                level.setBlock(h.absolutePos(new BlockPos(x, y, z)), Blocks.WATER.defaultBlockState(), 2);
        FakePlayer player = new FakePlayer(level, new GameProfile(
                UUID.randomUUID(), "Trawler"));
        player.setGameMode(GameType.CREATIVE);
        // The override makes the fake player the captain without mounting it. Net toggling and
        // helm control treat it as the controlling passenger.
        SailingBoatEntity boat = new SailingBoatEntity(ModEntities.SKIFF.get(), level, SailingBoatKind.SKIFF) {
            @Override public LivingEntity getControllingPassenger() { return player; }
        };
        // The boat is never added to the level; the test drives it by calling tick directly.
        boat.setPos(h.absoluteVec(new Vec3(16, 8.5, 16)));
        try {
            install(boat, player, "boat_helm", Vec3.ZERO);
            install(boat, player, "boat_cargo_hold", Vec3.ZERO);
            install(boat, player, "boat_trawling_net", new Vec3(0.8, 0.7, 0.8));
            h.assertTrue(boat.getControllingPassenger() == player, "captain controls the net fixture");

            boat.tick();
            boat.toggleNets(player);
            h.assertTrue(boat.netsDeployed(), "nets deployed by captain");
            // With zero velocity, 200 facility ticks must leave every cargo slot empty.
            boat.setDeltaMovement(Vec3.ZERO);
            for (int i = 0; i < 200; i++) SailingFacilityOperations.tick(boat);
            h.assertTrue(boat.isEmpty(), "no stationary catches");

            // A speed of 0.1 blocks per tick along z counts as movement.
            boat.setDeltaMovement(0, 0, 0.1);
            for (int i = 0; i < 200; i++) SailingFacilityOperations.tick(boat);
            h.assertFalse(boat.isEmpty(), "moving boat catches fish in cargo");
            // The count in slot 0 is recorded, then the second toggle raises the nets; the count
            // must stay fixed over a further 200 ticks.
            int before = boat.getItem(0).getCount();
            boat.toggleNets(player);
            for (int i = 0; i < 200; i++) SailingFacilityOperations.tick(boat);
            h.assertValueEqual(boat.getItem(0).getCount(), before, "raised nets stop catching");
            h.succeed();
        } finally {
            player.stopRiding();
            boat.discard();
            player.discard();
        }
    }

    /**
     * Each call replaces the main-hand stack with one fresh part item, so nothing left from an
     * earlier install carries over.
     */
    private static void install(SailingBoatEntity boat, Player player, String id, Vec3 local) {
        // WHY use the real item interaction; direct field mutation would skip every
        // compatibility, side, capacity, and facility-locking rule being tested.
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.sailingPart(SailingPart.byId(id))));
        // The local vector is the hit point relative to the boat. Vec3.ZERO is used for parts that
        // have no side.
        boat.interactAt(player, local, InteractionHand.MAIN_HAND);
    }
}
