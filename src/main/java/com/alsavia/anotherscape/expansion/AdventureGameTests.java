/*
 * Game tests for the adventure expansion, run by the game-test framework inside a running server.
 * They cover the Pest Control round, void armour bonuses, reward and recipe registration, the
 * foundry forging cycle, bonus XP, item ownership, portable storage, and map floors for arrival
 * points. Most tests build a throwaway TestPlayer and discard it in a finally block, so a failed
 * assertion still removes it. The map tests convert OSRS tile coordinates to blocks through
 * OsrsMapData, and the at helper uses the same conversion.
 */
package com.alsavia.anotherscape.expansion;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.item.ClueTier;
import com.alsavia.anotherscape.item.PortableStorageMenu;
import com.alsavia.anotherscape.item.PortableStorageType;
import com.alsavia.anotherscape.skill.SkillCapeAccessEvents;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, each template name such as "pvm_empty" is used as written instead of
 * being prefixed with the class name.
 */
@GameTestHolder("anotherscape_adventures")
@PrefixGameTestTemplate(false)
public final class AdventureGameTests {
    /**
     * Runs a whole Pest Control round in the OSRS dimension. It covers portal placement, shields,
     * which damage types land, wave timing, the pest roster, knight healing, rescaling when
     * players leave, and cleanup.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 600) public static void pestControlPortalsWavesCombatAndCleanup(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL); h.assertTrue(level != null, "OSRS level");
        TestPlayer p = new TestPlayer(level); long now = level.getServer().overworld().getGameTime();
        // The round's start time is set 301 ticks before the overworld's current game time, and
        // the test player is registered with a contribution of zero.
        PestControlActivity.Game game = new PestControlActivity.Game(level, now - 301L); game.players.put(p.getUUID(), 0);
        // The game goes into the shared per-server GAMES map, so PestControlActivity's static
        // methods can find it; stop in the finally block takes it out again.
        PestControlActivity.GAMES.put(level.getServer(), game);
        try {
            // initialize must run before the player is moved, because it is what spawns the knight
            // used as the player's position.
            PestControlActivity.initialize(game); p.absMoveTo(game.knight.getX(), game.knight.getY(), game.knight.getZ(), 0, 0); h.assertTrue(PestControlActivity.isParticipant(p), "round player is inside the island");
            // For each of the four portals, the test checks that the entity type path matches
            // PORTAL_IDS and that the block position, converted back to OSRS tiles, equals the
            // PORTALS table entry.
            for (int i = 0; i < 4; i++) { OsrsNpcEntity portal = game.portals[i]; h.assertTrue(portal != null && portal.isAlive() && !portal.isInvisible(), "visible living portal " + i); h.assertValueEqual(BuiltInRegistries.ENTITY_TYPE.getKey(portal.getType()).getPath(), PestControlActivity.PORTAL_IDS[i], "correct portal mesh identity"); h.assertValueEqual(OsrsMapData.osrsX(portal.blockPosition().getX()), PestControlActivity.PORTALS[i][0], "exact portal X"); h.assertValueEqual(OsrsMapData.osrsY(portal.blockPosition().getZ()), PestControlActivity.PORTALS[i][1], "exact portal Y"); }
            // Portal 1 is expected to start shielded and portal 0 open; a rejected hit must leave
            // health at maximum.
            OsrsNpcEntity west = game.portals[0], east = game.portals[1]; h.assertTrue(!east.hurt(level.damageSources().playerAttack(p), 10), "shield rejects melee"); h.assertValueEqual(east.getHealth(), east.getMaxHealth(), "shield does not lose health");
            // invulnerableTime is reset before each hit because a recently hurt living entity
            // otherwise ignores further damage of the same size, which would make the arrow and
            // spell hits fail.
            h.assertTrue(west.hurt(level.damageSources().playerAttack(p), 10), "open portal accepts melee"); Arrow arrow = new Arrow(level, p, new ItemStack(Items.ARROW), new ItemStack(Items.BOW)); west.invulnerableTime = 0; h.assertTrue(west.hurt(level.damageSources().arrow(arrow, p), 10), "open portal accepts arrows"); MagicProjectile spell = new MagicProjectile(ModEntities.MAGIC_PROJECTILE.get(), p, level, new ItemStack(Items.FIRE_CHARGE)); west.invulnerableTime = 0; h.assertTrue(west.hurt(level.damageSources().mobProjectile(spell, p), 10), "open portal accepts spells"); h.assertTrue(game.players.get(p.getUUID()) > 0, "portal damage earns contribution");
            h.assertTrue(!game.knight.hurt(level.damageSources().playerAttack(p), 10), "players cannot hurt the knight");
            // With nextWave at 137 and the wave called at tick 140, a solo player should get
            // exactly one pest.
            game.nextWave = 137; PestControlActivity.spawnWave(game, 140, new boolean[]{true, true, true, true}); h.assertValueEqual(game.pests.size(), 1, "solo wave contains one pest after off-phase deadline");
            // A second call at tick 150 must not add a pest, so the count stays at 1.
            PestControlActivity.spawnWave(game, 150, new boolean[]{true, true, true, true}); h.assertValueEqual(game.pests.size(), 1, "wave does not repeat before deadline");
            // spawnPest is called once per id in PESTS at portal index 0, so every pest type
            // appears at least once in game.pests.
            for (String id : PestControlRules.PESTS) PestControlActivity.spawnPest(game, 0, id);
            HashSet<String> actualTypes = new HashSet<>();
            for (OsrsNpcEntity pest : game.pests) actualTypes.add(BuiltInRegistries.ENTITY_TYPE.getKey(pest.getType()).getPath());
            h.assertTrue(actualTypes.containsAll(PestControlRules.PESTS), "all seven real pest NPCs spawn");
            // The knight is set to 100 first so the heal can be measured: a 10,000 hit kills the
            // open portal and should lift the knight to 130.
            game.knight.setHealth(100); west.invulnerableTime = 0; west.hurt(level.damageSources().playerAttack(p), 10_000); h.assertTrue(!west.isAlive(), "portal can be destroyed"); h.assertValueEqual(game.knight.getHealth(), 130F, "destroying a portal heals the knight");
            // Starting from a team size of 4 with one player registered, rescale should drop the
            // size to 1. The east portal at 100/200 health becomes 40/80, keeping the half-damaged
            // fraction, and pests are trimmed to at most six.
            game.teamSize = 4; east.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200); east.setHealth(100); PestControlActivity.rescale(game); h.assertValueEqual(game.teamSize, 1, "departures reduce team difficulty"); h.assertValueEqual(east.getMaxHealth(), 80F, "remaining solo portal health"); h.assertValueEqual(east.getHealth(), 40F, "scaling preserves the damage fraction"); h.assertTrue(game.pests.size() <= 6, "departures trim excess pests to the solo cap");
        } finally { PestControlActivity.stop(level.getServer()); p.discard(); }
        // This check runs after the finally block, so it confirms that stop removed every entity
        // the round tracked.
        h.assertTrue(game.entities.stream().allMatch(net.minecraft.world.entity.Entity::isRemoved), "round cleanup removes all NPCs"); h.succeed();
    }

    /**
     * Checks that the void bonus needs top, robe, gloves and the helm for the style being used.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100) public static void voidSetRequiresGlovesAndCorrectAttackStyle(GameTestHelper h) {
        TestPlayer p = new TestPlayer(h.getLevel());
        try {
            // Leather boots fill the feet slot, so the only item missing at first is the gloves;
            // this shows boots do not count in their place.
            p.setItemSlot(EquipmentSlot.CHEST, ExpansionData.stack("void_knight_top", 1)); p.setItemSlot(EquipmentSlot.LEGS, ExpansionData.stack("void_knight_robe", 1)); p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
            for (RunicEnchantingLogic.CombatStyle style : RunicEnchantingLogic.CombatStyle.values()) {
                String helm = switch (style) { case MELEE -> "void_melee_helm"; case RANGED -> "void_ranger_helm"; case MAGIC -> "void_mage_helm"; };
                // The off hand is cleared before each style's check, so the gloves from the
                // previous pass cannot carry over.
                p.setItemSlot(EquipmentSlot.HEAD, ExpansionData.stack(helm, 1)); p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY); h.assertValueEqual(ExpansionEquipment.voidMultiplier(p, style), 1F, "boots cannot replace gloves");
                p.setItemInHand(InteractionHand.OFF_HAND, ExpansionData.stack("void_knight_gloves", 1)); h.assertTrue(ExpansionEquipment.voidMultiplier(p, style) > 1F, "matching helm activates bonus");
                // For every style, each of the other styles must still give a multiplier of 1
                // while the matching helm is worn.
                for (RunicEnchantingLogic.CombatStyle other : RunicEnchantingLogic.CombatStyle.values()) if (other != style) h.assertValueEqual(ExpansionEquipment.voidMultiplier(p, other), 1F, "wrong style has no bonus");
            }
            // The last pass leaves the mage helm and gloves on, so removing only the robe isolates
            // that piece.
            p.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY); h.assertValueEqual(ExpansionEquipment.voidMultiplier(p, RunicEnchantingLogic.CombatStyle.MAGIC), 1F, "missing robe disables bonus");
        } finally { p.discard(); } h.succeed();
    }

    /**
     * Checks that data-driven content resolves: every reward id and clue unique becomes a
     * non-empty stack, and two recipes exist.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 400) public static void rewardsAndRecipesAreRegistered(GameTestHelper h) {
        for (ExpansionRules.Reward reward : ExpansionRules.REWARDS) h.assertTrue(!ExpansionData.stack(reward.id(), 1).isEmpty(), reward.id() + " reward must resolve");
        // Clue uniques from every tier's pool are checked the same way as rewards.
        for (ClueTier tier : ClueTier.values()) for (String id : TreasureExpansion.pool(tier)) h.assertTrue(!ExpansionData.stack(id, 1).isEmpty(), "clue unique " + id);
        h.assertTrue(h.getLevel().getRecipeManager().byKey(ResourceLocation.parse("anotherscape:archaeologists_brush")).isPresent(), "starter brush recipe");
        h.assertTrue(h.getLevel().getRecipeManager().byKey(ResourceLocation.parse("anotherscape:hammer")).isPresent(), "contract hammer recipe");
        // The log basket check confirms that a storage container does not accept another container
        // item.
        h.assertTrue(!SkillCapeAccessEvents.canTransfer(ExpansionData.stack("smithing_tome", 1)), "tomes cannot be traded"); h.assertTrue(PortableStorageType.GEM_BAG.accepts(new ItemStack(Items.DIAMOND)), "gem storage accepts diamonds"); h.assertTrue(!PortableStorageType.GEM_BAG.accepts(new ItemStack(Items.DIRT)), "gem storage rejects dirt"); h.assertTrue(!PortableStorageType.LOG_BASKET.accepts(ExpansionData.stack("log_basket", 1)), "containers cannot nest");
        // Both points are OSRS tile coordinates, and the first is the foundry tile used later by
        // at(p, 3367, 11491).
        OsrsMapData map = OsrsMapData.forServer(h.getLevel().getServer()); for (int[] point : new int[][]{{3367,11491},{2656,2605}}) h.assertTrue(map.hasPlayableMapTile(point[0], point[1]), "exported activity map at " + point[0] + "," + point[1]);
        // Sepulchre routes are checked on plane 2; a tile must exist and have ground.
        for (int[][] route : SepulchreActivity.ROUTES) for (int[] point : route) { var tile = map.tileAt(2, point[0], point[1]); h.assertTrue(tile.isPresent() && map.hasGround(tile.get()), "Sepulchre floor at " + point[0] + "," + point[1]); }
        h.succeed();
    }

    /**
     * Runs a full forging job and then checks that a second "finish" changes neither reputation
     * nor smithing XP.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 400) public static void foundryConsumesMetalAndRewardsOnlyOnce(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL); h.assertTrue(level != null, "OSRS level"); TestPlayer p = new TestPlayer(level);
        try {
            // Eight bronze bars in the hand are expected to be used up completely. "heat" is sent
            // at once to check that the stored NextAction cooldown stays the same.
            at(p, 3367, 11491); p.setItemInHand(InteractionHand.MAIN_HAND, ExpansionData.stack("bronze_bar", 8)); FoundryActivity.act(p, "smelt"); h.assertTrue(p.getMainHandItem().isEmpty(), "smelt consumes eight bars"); var s = FoundryActivity.state(p); h.assertTrue(s.getBoolean("Working"), "workpiece starts"); long next = s.getLong("NextAction"); FoundryActivity.act(p, "heat"); h.assertValueEqual(s.getLong("NextAction"), next, "spam cannot change cooldown");
            // Nine phases are played. For each one, the player stands at the station tile for that
            // phase's tool, the temperature is set 15 above the phase's lower bound, and the
            // action is sent four times with NextAction cleared each time so the cooldown never
            // blocks it.
            for (int phase = 0; phase < 9; phase++) { String action = ExpansionRules.forgeTool(phase); at(p, action.equals("hammer") ? 3363 : action.equals("grind") ? 3361 : 3362, action.equals("hammer") ? 11496 : action.equals("grind") ? 11491 : 11484); s.putInt("Temperature", ExpansionRules.forgeLow(phase) + 15); for (int step = 0; step < 4; step++) { s.putLong("NextAction", 0); FoundryActivity.act(p, action); } }
            // The balance and XP are saved before the extra finish so the two can be compared for
            // equality afterwards.
            h.assertTrue(!s.getBoolean("Working"), "completed workpiece closes"); int earned = ExpansionData.balance(p, "foundry"); long xp = SkillProgress.experience(p, "smithing"); h.assertTrue(earned > 0 && xp > 0, "completion awards reputation and XP"); FoundryActivity.act(p, "finish"); h.assertValueEqual(ExpansionData.balance(p, "foundry"), earned, "repeated finish cannot duplicate rewards"); h.assertValueEqual(SkillProgress.experience(p, "smithing"), xp, "repeated finish cannot duplicate XP");
        } finally { p.discard(); } h.succeed();
    }

    /**
     * Covers the bonus-XP cap, binding a tome to its owner, and a plank sack that counts as the
     * player's material stock.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 400) public static void trainingAndStoragePreserveOwnershipAndBalances(GameTestHelper h) {
        TestPlayer p = new TestPlayer(h.getLevel()); TestPlayer other = new TestPlayer(h.getLevel());
        try {
            // Mining XP is put 100 below the level-99 amount, with 100 bonus XP in the bank, by
            // writing the player's persistent data directly.
            CompoundTag bank = new CompoundTag(); bank.putLong("mining", 100); ExpansionData.of(p).put("BonusXp", bank); long max = SkillsBookData.experienceForLevel(99); CompoundTag skills = p.getPersistentData().getCompound("AnotherscapeSkillProgress"); CompoundTag xp = skills.getCompound("Experience"); xp.putLong("mining", max - 100); skills.put("Experience", xp); p.getPersistentData().put("AnotherscapeSkillProgress", skills);
            // Earning 90 should spend 10 bonus: 90 + 10 reaches the cap exactly, and the bank
            // drops from 100 to 90.
            SkillProgress.addExperience(p, "mining", 90); h.assertValueEqual(SkillProgress.experience(p, "mining"), max, "XP cap"); h.assertValueEqual(ExpansionData.of(p).getCompound("BonusXp").getLong("mining"), 90L, "only ten bonus XP spent");
            ItemStack tome = ExpansionData.stack("smithing_tome", 1); CustomData.update(DataComponents.CUSTOM_DATA, tome, t -> t.putUUID("AdventureOwner", p.getUUID())); h.assertTrue(TrainingRewardItem.ownedBy(tome, p) && !TrainingRewardItem.ownedBy(tome, other), "training owner binding");
            // Using the sack opens its menu through the TestPlayer override. Eight planks go into
            // slot 0; spending 3 leaves 5, and a failed spend of 6 must leave all 5.
            ItemStack sack = ExpansionData.stack("plank_sack", 1); p.setItemInHand(InteractionHand.MAIN_HAND, sack); sack.getItem().use(p.level(), p, InteractionHand.MAIN_HAND); h.assertTrue(p.containerMenu instanceof PortableStorageMenu, "new bag opens its menu"); p.containerMenu.getSlot(0).set(ExpansionData.stack("oak_plank", 8)); h.assertValueEqual(ExpansionData.count(p, "oak_plank"), 8, "contracts count stored planks"); h.assertTrue(ExpansionData.consume(p, "oak_plank", 3), "consume stored planks"); h.assertValueEqual(ExpansionData.count(p, "oak_plank"), 5, "stored plank balance persists"); h.assertTrue(!ExpansionData.consume(p, "oak_plank", 6), "insufficient material is atomic"); h.assertValueEqual(ExpansionData.count(p, "oak_plank"), 5, "failed spend keeps planks");
        } finally { p.closeContainer(); p.discard(); other.discard(); } h.succeed();
    }

    /**
     * Puts the player on an OSRS tile in the overworld map, one block above the map's plane-0
     * surface height.
     */
    private static void at(TestPlayer p, int x, int y) {
        p.absMoveTo(OsrsMapData.minecraftCenterX(x) + 0.5, OsrsMapData.forServer(p.server).surfaceY(0, x, y) + 1, OsrsMapData.minecraftCenterZ(y) + 0.5);
    }

    /**
     * Checks that arrival points in the OSRS dimension have real floors to stand on.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 1200) public static void adventureArrivalsHavePhysicalFloors(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        // prepareCoordinate must land within 4 tiles of the route point on each axis, on a
        // walkable block, and findFloor must also find a floor for that point.
        for (int[][] route : SepulchreActivity.ROUTES) for (int[] point : route) { var feet = OsrsMapTraversal.prepareCoordinate(level, point[0], point[1], 2); h.assertTrue(Math.abs(OsrsMapData.osrsX(feet.getX()) - point[0]) <= 4 && Math.abs(OsrsMapData.osrsY(feet.getZ()) - point[1]) <= 4, "Sepulchre arrival stayed in course " + point[0] + "," + point[1]); h.assertTrue(AdventureLocations.walkable(level, feet), "Sepulchre arrival has real floor"); h.assertTrue(AdventureLocations.findFloor(level, point[0], point[1], 2).isPresent(), "Sepulchre checkpoint accessible at " + point[0] + "," + point[1]); }
        // Both Mimic points are checked on plane 0 with modelFloor rather than findFloor.
        h.assertTrue(AdventureLocations.modelFloor(level, 2716, 4314, 0).isPresent(), "Mimic player arrival has model floor"); h.assertTrue(AdventureLocations.modelFloor(level, 2718, 4318, 0).isPresent(), "Mimic boss arrival has model floor");
        h.succeed();
    }

    /**
     * A fake player that behaves like a survival player and records opened menus without needing a
     * client.
     */
    private static final class TestPlayer extends FakePlayer {
        /**
         * A random UUID per instance keeps tests that use two players from sharing an identity.
         * Quest data is seeded with tutorial_island as completed.
         */
        TestPlayer(ServerLevel level) { super(level, new GameProfile(UUID.randomUUID(), "AdventureTest")); CompoundTag q = new CompoundTag(); q.putString("Completed", "tutorial_island"); getPersistentData().put("AnotherscapeQuests", q); }
        @Override public boolean isCreative() { return false; } @Override public boolean isSpectator() { return false; }
        /**
         * The menu is built and installed directly with window id 1, with no client exchange, so
         * tests can reach containerMenu right away.
         */
        @Override public java.util.OptionalInt openMenu(MenuProvider provider) { containerMenu = provider.createMenu(1, getInventory(), this); return java.util.OptionalInt.of(1); }
        /**
         * A teleport to another level fails the test; a teleport within the same level just moves
         * the player.
         */
        @Override public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) { if (level != serverLevel()) throw new AssertionError("unexpected cross-world test teleport"); absMoveTo(x, y, z, yaw, pitch); }
    }
}
